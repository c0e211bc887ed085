/*
 * Shows the survey-finished screen with a custom action bar, scaling both the content and the
 * action bar layout from a 720 by 1280 design to the device screen. The back row in the action bar
 * and the system back key both leave with a fade. The continue button finishes with a slide-in and
 * flip-out animation instead.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.utilities.ScaleLayoutContent;
import com.pelmelix.utilities.ScreenDimensionsUtil;

public class TNSSurveyDone extends AppCompatActivity {
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.tns_survey_done_activity);
        View v = findViewById(R.id.container);
        scaleView(v);
        setUpActionBar();

        RelativeLayout continueApp = (RelativeLayout)findViewById(R.id.continue_app_quest);
        continueApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TNSSurveyDone.this.finish();
                TNSSurveyDone.this.overridePendingTransition(R.anim.right_slide_in, R.anim.flipout);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super, which finishes the activity, so it replaces the default exit
        // transition of that finish.
        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.tns_action_bar);
        actionBar.setBackgroundDrawable(null);
        actionBar.setElevation(0);


        // The custom view's parent is the toolbar; zeroing its insets and padding lets the custom
        // bar span the full width.
        Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0,0,0,0);

        // Found through the activity because the custom action bar view belongs to its window.
        LinearLayout buttonSet = (LinearLayout) findViewById(R.id.back_button_layout);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView actionBarText = (TextView)findViewById(R.id.actionBarText);
        actionBarText.setText(this.getResources().getString(R.string.survey));

        ImageButton menuButton = (ImageButton)findViewById(R.id.menuButton);
        menuButton.setVisibility(View.GONE);

        // Scaled here, after the custom view is set, so the action bar's own views are resized
        // too.
        View v = findViewById(R.id.fragment_actionbar_holder);
        scaleView(v);
    }

    private void scaleView(View v) {
        // Skips silently when the layout lacks the requested view.
        if (v != null) {
            ScaleLayoutContent.scaleContents(v, ScreenDimensionsUtil.getScreenDimensions(this),
                    new Point(720, 1280));
        }
    }
}
