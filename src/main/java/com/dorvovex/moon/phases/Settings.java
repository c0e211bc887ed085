/*
 * Shows the settings screen from R.xml.settings and keeps each list preference's summary showing
 * its chosen entry. onCreate registers the activity as the change listener and then sets the
 * initial summaries. After that, onSharedPreferenceChanged refreshes them, and the hemisphere
 * entry goes through updateHemisphereSummary.
 */
package com.dorvovex.moon.phases;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	public static String KEY_BACKGROUND_PREFERENCE = "background";
	public static String KEY_MEASUREMENT_PREFERENCE = "measurement";
	public static String KEY_HEMISPHERE_PREFERENCE = "hemisphere";
	
	private ListPreference measurementPreference;
	private ListPreference hemispherePreference;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// On platforms without getActionBar, the NoSuchMethodError is swallowed and the screen
		// opens without the action-bar options.
		try{
		    ActionBar actionBar = getActionBar();
		    if(actionBar != null)
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
		    } catch(NoSuchMethodError e){ }

		
		addPreferencesFromResource(R.xml.settings);

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		measurementPreference = (ListPreference)getPreferenceScreen().findPreference(KEY_MEASUREMENT_PREFERENCE);
		hemispherePreference = (ListPreference)getPreferenceScreen().findPreference(KEY_HEMISPHERE_PREFERENCE);
		measurementPreference.setSummary(measurementPreference.getEntry());
		
		updateHemisphereSummary();
	}
	
	/**
	 * For the value "auto", appends the hemisphere derived from the latitude saved under
	 * "last_location": a latitude of 0 or above picks entry 1 of the settings_hemisphere array and
	 * a negative one picks entry 2, and a missing latitude reads as 0.
	 */
	private void updateHemisphereSummary(){
		String summary = hemispherePreference.getEntry().toString(); 
		
		if(hemispherePreference.getValue().equals("auto")){
			
	        SharedPreferences sharedpreferences = getSharedPreferences("last_location", Context.MODE_PRIVATE);
	        
	    	float latitude = sharedpreferences.getFloat("latitude", 0);
	    	
	    	String[] hemispheres = getResources().getStringArray(R.array.settings_hemisphere);
	    	
			summary += " (" + hemispheres[latitude >= 0 ? 1 : 2] + ")";
		}
		
		hemispherePreference.setSummary(summary);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		
		// Hemisphere is matched by key first because its summary needs the extra suffix;
		// preferences that are not list preferences keep their summary unchanged.
		if(key.equals(KEY_HEMISPHERE_PREFERENCE)){
			
			updateHemisphereSummary();
		} else if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
		
	}
}
