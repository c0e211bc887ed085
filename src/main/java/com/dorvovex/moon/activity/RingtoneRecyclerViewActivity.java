/*
 * Shows a titled list of ringtone names over an animated OpenGL background and returns the entry
 * the user picks. The caller passes a title, the display names and a parallel list of ringtone URI
 * strings, and onCreate closes the screen if any of the three is missing. Each row's play button
 * previews the ringtone at its index. The activity keeps a single preview, so starting one stops
 * the last. onResume and onPause start and stop the renderer's animation and the redraw loop
 * together.
 */
package com.dorvovex.moon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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

import java.util.ArrayList;
import java.util.List;

public class RingtoneRecyclerViewActivity extends AppCompatActivity {

    /**
     * Intent keys for the title, the displayed names, the parallel values and the result extra,
     * which carries the value at the tapped row's index.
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

    /**
     * Preview state shared by all rows: the play button now showing pause, the Ringtone being
     * previewed, and that row's index, with -1 meaning nothing is playing.
     */
    ImageButton selected = null;
    Ringtone ringtone = null;
    int selectedPosition = -1;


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
            // Reposts itself whether or not a frame was requested, so the loop keeps running until
            // onPause removes the callback.
            mHandler.postDelayed(backgroundUpdater, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing inside onCreate skips onResume and onPause, so neither of them reaches the
        // renderer that this early return leaves null.
        title = getIntent().getStringExtra(BUNDLE_EXTRA_TITLE);
        if (title == null) {
            finish();
            return;
        }

        // listNames feeds the adapter while list supplies results and preview URIs by the same
        // position, so list must be at least as long as listNames or list.get throws for the extra
        // rows.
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
        recyclerView.setAdapter(mAdapter);

        rootLayout = findViewById(R.id.root);

        titleTv = findViewById(R.id.name);
        titleTv.setText(title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean background = prefs.getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, true);

        // The renderer only exists after backgroundInit, so the display flag read from preferences
        // (true when unset) is applied afterward.
        backgroundInit();
        backgroundRenderer.displayBackground = background;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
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

        // Removing the callback is what ends the self-reposting loop; without it, redraws would
        // keep being requested while the activity is paused.
        backgroundRenderer.stopAnimation(null);
        mHandler.removeCallbacks(backgroundUpdater);
        glSurface.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a preview that is still playing when the activity is destroyed without a row being
        // tapped, such as by going back.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    private void backgroundInit()
    {
        glSurface = new GLSurfaceView(this);
        // The ES version is set before setRenderer. WHEN_DIRTY mode then draws a frame only when
        // requestRender is called.
        glSurface.setEGLContextClientVersion(1);
        backgroundRenderer = new BackgroundRenderer();
        glSurface.setRenderer(backgroundRenderer);
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Index 0 places the surface first in the FrameLayout, so it draws behind the list and the
        // title.
        rootLayout.addView(glSurface, 0);
    }

    private class SpaceRecyclerViewAdapter extends RecyclerView.Adapter<SpaceRecyclerViewAdapter.SpaceViewHolder> {


        private List<String> titles;

        public class SpaceViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public RelativeLayout button;
            public ImageButton play;

            public SpaceViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.textView);
                button = view.findViewById(R.id.button);
                play = view.findViewById(R.id.imageButton);

                ScaleLayoutContent.scaleContentWithDefault(RingtoneRecyclerViewActivity.this, view.findViewById(R.id.button));
            }
        }

        public SpaceRecyclerViewAdapter(List<String> s) {
            this.titles = s;
        }

        public SpaceRecyclerViewAdapter.SpaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ringtone_list_row, parent, false);

            return new SpaceRecyclerViewAdapter.SpaceViewHolder(itemView);
        }

        public void onBindViewHolder(final SpaceRecyclerViewAdapter.SpaceViewHolder holder, final int position) {

            String item = titles.get(position);

            holder.title.setText(item);

            // The icon is reset to play first because a recycled holder may still show pause from
            // another row; only the row at selectedPosition gets pause.
            holder.play.setImageResource(R.drawable.ic_play);

            if (selectedPosition == position) {
                holder.play.setImageResource(R.drawable.ic_pause);
            }

            // Tapping the row returns the chosen ringtone to the caller
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ringtone != null) {
                        ringtone.stop();
                        ringtone = null;

                    }

                    Intent result = new Intent();
                    // Returns the entry of the value list, not the displayed name, at this row's
                    // index.
                    result.putExtra(BUNDLE_STRING_RESULT, list.get(position));
                    setResult(RESULT_OK, result);
                    finish();

                }
            });


            // The play button toggles a preview of this row's ringtone
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ringtone != null) {
                        ringtone.stop();
                    }
                        // Cleared whether or not a preview existed, so from here on ringtone can
                        // only refer to a newly started preview.
                        ringtone = null;

                    // Tapping the playing row again is a stop: with row 3 playing, a tap on row 3
                    // shows play and resets selectedPosition to -1 without starting anything.
                    if (selectedPosition == position) {

                        holder.play.setImageResource(R.drawable.ic_play);

                        selected = null;
                        selectedPosition = -1;

                        return;
                    }

                    // Switching rows: with row 3 playing and row 5 tapped, row 3's sound was
                    // already stopped above, and here its button goes back to play before row 5
                    // shows pause and starts.
                    if (selected != null) {
                        selected.setImageResource(R.drawable.ic_play);
                    }

                    holder.play.setImageResource(R.drawable.ic_pause);

                    selected = holder.play;
                    selectedPosition = position;

                    Uri uri = Uri.parse(list.get(position));
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                    ringtone.play();

                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }
}
