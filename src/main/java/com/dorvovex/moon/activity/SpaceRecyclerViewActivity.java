/*
 * Shows a titled list of names over an animated OpenGL background and, when a row is tapped,
 * finishes with the caller's value at the same index as the result. The caller supplies a title,
 * the displayed names and a parallel value list, and onCreate closes the screen if any of them is
 * missing. Row taps arrive through RecyclerViewTouchListener rather than the adapter, which only
 * fills in text. onResume and onPause start and stop the renderer's animation together with a loop
 * that requests redraws.
 */
package com.dorvovex.moon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.utilities.ScaleLayoutContent;
import com.dorvovex.moon.free.BackgroundRenderer;
import com.dorvovex.moon.free.R;
import com.dorvovex.moon.phases.Settings;
import com.dorvovex.moon.listener.RecyclerViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class SpaceRecyclerViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys; the result extra holds the entry of the value list at the tapped
     * position.
     */
    public static final String BUNDLE_STRING_RESULT = "result_string";
    public static final String BUNDLE_EXTRA_TITLE = "title";
    public static final String BUNDLE_EXTRA_LIST_NAMES = "string_list_names";
    public static final String BUNDLE_EXTRA_LIST = "string_list";
    private RecyclerView recyclerView;
    private SpaceRecyclerViewAdapter mAdapter;
    private List<String> listNames = new ArrayList<>();
    private List<String> list = new ArrayList<>();
    private String title;

    SharedPreferences prefs;

    private TextView titleTv;
    private BackgroundRenderer backgroundRenderer;
    GLSurfaceView glSurface;
    private FrameLayout rootLayout;


    Handler mHandler = new Handler();
    // Requests a background redraw every 50 ms while the renderer is animating
    private Runnable backgroundUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (backgroundRenderer!=null && backgroundRenderer.isAnimating())
            {
                glSurface.requestRender();
            }
            mHandler.postDelayed(backgroundUpdater, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing inside onCreate skips onResume and onPause, so they never touch the renderer
        // that this early return leaves null.
        title = getIntent().getStringExtra(BUNDLE_EXTRA_TITLE);
        if (title == null) {
            finish();
            return;
        }

        // listNames fills the rows and list gives the results: a tap at position p returns
        // list.get(p), so list must be at least as long as listNames.
        listNames = getIntent().getStringArrayListExtra(BUNDLE_EXTRA_LIST_NAMES);
        if (listNames == null) {
            finish();
            return;
        }

        list = getIntent().getStringArrayListExtra(BUNDLE_EXTRA_LIST);
        if (list == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_space_recyclerview_layout);

        ScaleLayoutContent.scaleContentWithDefault(this, findViewById(R.id.root));

        recyclerView = findViewById(R.id.recycler_view);

        mAdapter = new SpaceRecyclerViewAdapter(listNames);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The touch listener reports taps with their adapter position; onLongClick is empty, so
        // long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(getApplicationContext(), recyclerView, new RecyclerViewTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                Intent result = new Intent();
                result.putExtra(BUNDLE_STRING_RESULT, list.get(position));
                setResult(RESULT_OK, result);
                finish();

            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        recyclerView.setAdapter(mAdapter);

        rootLayout = findViewById(R.id.root);

        titleTv = findViewById(R.id.name);
        titleTv.setText(title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean background = prefs.getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, true);

        // The renderer is created in backgroundInit, so the preference flag (true when unset) can
        // only be applied after that call.
        backgroundInit();
        backgroundRenderer.displayBackground = background;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The animation is started only when it is not already running. The redraw loop is then
        // posted once, since onPause removed the previous one.
        if (!backgroundRenderer.isAnimating())
        {
            backgroundRenderer.animate(10, -1L);
        }
        mHandler.post(backgroundUpdater);
        glSurface.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the callback ends the self-reposting loop, and the GL surface is paused along
        // with it.
        backgroundRenderer.stopAnimation(null);
        mHandler.removeCallbacks(backgroundUpdater);
        glSurface.onPause();
    }

    private void backgroundInit()
    {
        glSurface = new GLSurfaceView(this);
        // The ES version is set before setRenderer. WHEN_DIRTY mode leaves frame drawing to the
        // loop's requestRender calls.
        glSurface.setEGLContextClientVersion(1);
        backgroundRenderer = new BackgroundRenderer();
        glSurface.setRenderer(backgroundRenderer);
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Inserted at index 0 so the surface draws beneath the title and the list.
        rootLayout.addView(glSurface, 0);
    }

    private class SpaceRecyclerViewAdapter extends RecyclerView.Adapter<SpaceRecyclerViewAdapter.SpaceViewHolder> {


        private List<String> titles;

        public class SpaceViewHolder extends RecyclerView.ViewHolder {
            public TextView title;

            public SpaceViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.textView);

                // Scaling is applied to each row's container once, when the holder is created, not
                // on every bind.
                ScaleLayoutContent.scaleContentWithDefault(SpaceRecyclerViewActivity.this, view.findViewById(R.id.container));
            }
        }

        public SpaceRecyclerViewAdapter(List<String> s) {
            this.titles = s;
        }

        public SpaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.space_list_row, parent, false);

            return new SpaceViewHolder(itemView);
        }

        /**
         * Only sets the name text; tap handling lives in the touch listener registered in
         * onCreate.
         */
        public void onBindViewHolder(SpaceViewHolder holder, final int position) {

            String item = titles.get(position);

            holder.title.setText(item);
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }
}
