/*
 * Starts the What's New feed check when a broadcast carries the check action; any other action is
 * ignored.
 */
package com.pelmelix.whatsnewfeedlibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmelix.whatsnewfeedlibrary.service.WhatsNewIntentService;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewUtility;

/**
 * Receives the daily alarm that WhatsNewContentBuilderUtility.setCheckWhatsNewJob sets, and runs
 * the feed check.
 */
public class WhatsNewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing against the constant first avoids a null pointer when the intent has no
        // action.
        if (WhatsNewIntentService.ACTION_CHECK_WHATS_NEW.equals(intent.getAction())) {
            WhatsNewUtility.startActionCheckWhatsNew(context);
        }
    }
}
