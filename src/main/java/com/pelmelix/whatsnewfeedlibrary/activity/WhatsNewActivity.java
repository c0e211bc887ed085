/*
 * Hosts the what's-new feed. It sets the layout and configures the support action bar with an up
 * button, an optional colour from the shared WhatsNewModel singleton and a title. On first
 * creation it puts a WhatsNewFragment into the content_fragment container. When the model holds no
 * items it starts the what's-new and survey checks through WhatsNewUtility. Every creation also
 * clears the new-items-available preference flag and asks WhatsNewContentBuilderUtility for the
 * first-launch popup. The home item closes the activity.
 */
package com.pelmelix.whatsnewfeedlibrary.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelix.whatsnewfeedlibrary.R;
import com.pelmelix.whatsnewfeedlibrary.fragment.WhatsNewFragment;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewContentBuilderUtility;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewUtility;

public class WhatsNewActivity extends AppCompatActivity {

    public static final String BUNDLE_FLAG_FROM_NOTIFI_NEW_ITEMS = "new_items";
    public static final String BUNDLE_FLAG_FROM_NOTIF_FIRST_TIME = "first_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewModel model = WhatsNewModel.getInstance();

        setContentView(R.layout.activity_whats_new);

        if (getIntent().getExtras() != null && !getIntent().getExtras().getBoolean(BUNDLE_FLAG_FROM_NOTIF_FIRST_TIME, false)) {
            boolean bFromNewItemsNotification = getIntent().getExtras().getBoolean(BUNDLE_FLAG_FROM_NOTIFI_NEW_ITEMS, false);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // A value of 0 keeps the theme's bar background; any other value is used directly as a
            // colour int, not looked up as a resource.
            if (model.actionBarColorId != 0)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(model.actionBarColorId));
            getSupportActionBar().setTitle(getResources().getString(R.string.whats_new));
        }

        // After a recreation the fragment manager restores the existing fragment itself, so it is
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            // Add the whatsNewFragment to our activity using a FragmentTransaction through the fragment manager
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            WhatsNewFragment whatsNewFragment = new WhatsNewFragment();
            ft.replace(R.id.content_fragment, whatsNewFragment);
            ft.commit();
        }

        // Checks are started only when the model is empty, so a reopened screen with loaded items
        // reuses them.
        if (WhatsNewModel.getInstance().getWhatsNewItems().size() == 0) {
            WhatsNewUtility.startActionCheckWhatsNew(this);
            WhatsNewUtility.startActionCheckForSurveys(this);
        }

        // The items are being viewed, so clear the new items flag
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes in the background; the flag is cleared on each creation because the user
        // is now looking at the items.
        sp.edit().putBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, false).apply();

        // Show the first launch popup
        WhatsNewContentBuilderUtility.showWhatsNewFirstTimePopUp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the (empty) options menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // This is the up button enabled on the action bar in onCreate; it just finishes rather
            // than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
