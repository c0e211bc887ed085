package com.pelmelix.whatsnewfeedlibrary.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelmelix.whatsnewfeedlibrary.R;
import com.pelmelix.whatsnewfeedlibrary.activity.WhatsNewActivity;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewContentBuilderUtility;

/**
 * Example of the What's New library's caller: points the model at the feed that
 * R.string.whats_new_feed_url names (this machine's stand-in feed server), sets the daily check
 * and opens the What's New screen.
 */
public class WhatsNewExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WhatsNewModel model = WhatsNewModel.getInstance();
        model.appContext = getApplicationContext();
        model.whatsNewURL = getString(R.string.whats_new_feed_url);
        model.stageLevel = WhatsNewModel.STAGE_LEVEL_LIVE;
        model.whatsNewLanguage = "eng";

        WhatsNewContentBuilderUtility.setCheckWhatsNewJob(this);
        startActivity(new Intent(this, WhatsNewActivity.class));
        finish();
    }
}
