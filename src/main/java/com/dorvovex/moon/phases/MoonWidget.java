/*
 * Keeps the home-screen widget showing today's Moon phase and opens the app when tapped. Both
 * onUpdate and an ACTION_UPDATE broadcast call updateWidget, which gets an image URI from
 * getImageUri and pushes it to every instance of this provider through RemoteViews. getImageUri
 * reads the hemisphere preference and the last stored latitude, then builds a content URI from the
 * current phase frame and a rotation flag. A tap sends ACTION_CLICK back to this same receiver,
 * which starts MoonPhases with ACTION_NOW.
 */
package com.dorvovex.moon.phases;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.GregorianCalendar;

public class MoonWidget extends AppWidgetProvider {
	
	public static String ACTION_CLICK = "MoonWidgetClickAction"; 
	public static String ACTION_UPDATE = "MoonWidgetUpdateAction"; 
	
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 
    	super.onUpdate(context, appWidgetManager, appWidgetIds); 
    	
    	updateWidget(context);
 	} 

    private Uri getImageUri(Context context) {
    	boolean rotate = false;

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences locPrefs = context.getSharedPreferences("last_location", Context.MODE_PRIVATE);

		String hemisphere = prefs.getString(Settings.KEY_HEMISPHERE_PREFERENCE, "auto");
		float latitude = locPrefs.getFloat("latitude", 0f);
		// With "auto", a negative stored latitude selects the rotated image, and the 0 default
		// leaves it unrotated when no location is stored; any other setting rotates only when it
		// is "south".
		if (hemisphere.equals("auto"))
			rotate = (latitude < 0);
		else
			rotate = hemisphere.equals("south");
		
		GregorianCalendar cal = new GregorianCalendar();
		Mooninfo info = Mooninfo.getPhaseInfo(cal, 0, 0);
		// Gives a 1-based frame, as the assets are named moon_1 onward; for example, rawPhase 0.5
		// gives floor(160 * 0.5) = 80, then 81.
		int frame = MoonView.getProgressFrame(info.rawPhase) + 1;
		
    	return Uri.parse("content://com.dorvovex.moon.phases.ImageProvider" + "/image/" + frame + "/" + (rotate ? "1" : "0"));
    }
    
    private void updateWidget(Context context) {
    	
    	// get Uri of image that represents current Moon phase
    	Uri imageUri = getImageUri(context);
		
		// set the image on the widget from the Uri
	    ComponentName watchWidget = new ComponentName(context, MoonWidget.class);
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	    remoteViews.setUri(R.id.widget_moon_image, "setImageURI", imageUri);

		Intent intentClick = new Intent(context, MoonWidget.class);
		intentClick.setAction(ACTION_CLICK);
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, intentClick, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntentClick);
		
    	AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, remoteViews);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    	if (intent.getAction().equals(ACTION_CLICK)) {
    		Intent i = new Intent(context, MoonPhases.class);
    		i.setAction(MoonPhases.ACTION_NOW);
    		// NEW_TASK is needed because a broadcast receiver's context is not an activity.
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		context.startActivity(i);
    	} else if (intent.getAction().equals(ACTION_UPDATE)) {
    		updateWidget(context);
    	}
    }
}
