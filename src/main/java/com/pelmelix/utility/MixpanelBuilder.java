/*
 * Wraps a single MixpanelAPI handle behind a lazily created shared instance, and every track
 * overload sends nothing unless the handle is set and both opt-in flags are true. Callers get the
 * object through getInstance, then call initializeMixpanelBuilder with a context and token, and
 * enable both flags before events are recorded. Event properties are built into a JSONObject from
 * string key/value pairs. A separate private SharedPreferences file holds a new-user flag that
 * does not depend on tracking.
 */
package com.pelmelix.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/*
* This is to build Mixpanel builder and ensure that it's single and not initiated multiple times.
* A Singleton is used.
* */
public class MixpanelBuilder  {

  public static final String PREFS_NAME = "MIXPANEL";
  /**
   * Both flags start false, so track calls do nothing until each is set true.
   */
  private boolean optInToMixpanel = false;
  private boolean allowTrackingEvents = false;
  private MixpanelAPI mixpanel;
  private static MixpanelBuilder _instance;
  public static boolean isSessionANewUser = false;

  /**
   * The constructor stores itself in _instance, so the assignment below writes the same object
   * again.
   */
  public static MixpanelBuilder getInstance(){
    if(_instance == null){
      try {
        _instance = new MixpanelBuilder();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return _instance;
  }

  public void initializeMixpanelBuilder(Context mContext, String mToken){
    // Until this runs, mixpanel stays null and every track call is skipped.
    mixpanel = MixpanelAPI.getInstance(mContext, mToken);
  }

  /**
   * A second direct construction throws, because _instance is already set by the first.
   */
  public MixpanelBuilder() throws Exception{
    mixpanel = null;
    if(_instance != null){
      throw new Exception( "This is a singleton.  Only one instance should be created." );
    }else{
      _instance = this;
    }
  }

  public void optInToMixpanel(boolean optIn){
    optInToMixpanel = optIn;
  }

  public void allowTrackingEvents(boolean allowTracking){
    allowTrackingEvents = allowTracking;
  }

  public MixpanelAPI getMixpanelAPI(){
    return mixpanel;
  }

  /**
   * Needs initializeMixpanelBuilder to have run first, since the handle is used without a check.
   */
  public void flush() { mixpanel.flush(); }

  public void track(String eventName) {

    if (mixpanel != null && optInToMixpanel && allowTrackingEvents) {
      mixpanel.track(eventName);
    }
  }

  public void track(String eventName, String props1, String val1) {

    if (mixpanel != null && optInToMixpanel && allowTrackingEvents) {
      JSONObject props = new JSONObject();
      // A failing put is only logged, and the event is still sent with the properties added so
      // far; the overloads below do the same.
      try {
        props.put(props1, val1);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track(eventName, props);
    }
  }

  public void track(String eventName, String props1, String val1, String props2, String val2) {
    if (mixpanel != null && optInToMixpanel && allowTrackingEvents) {
      JSONObject props = new JSONObject();
      try {
        props.put(props1, val1);
        props.put(props2, val2);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track(eventName, props);
    }
  }

  public void track(String eventName, String props1, String val1, String props2, String val2, String props3, String val3) {
    if (mixpanel != null && optInToMixpanel && allowTrackingEvents) {
      JSONObject props = new JSONObject();
      try {
        props.put(props1, val1);
        props.put(props2, val2);
        props.put(props3, val3);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track(eventName, props);
    }
  }

  public void track(String eventName, String[] props, String[] val) {

    // Pairs are matched by index, and arrays of different lengths, such as two keys with one
    // value, drop the whole event.
    if (mixpanel != null && optInToMixpanel && allowTrackingEvents && props.length == val.length) {
      JSONObject properties = new JSONObject();
      try {
        for (int i=0 ; i< props.length ; i++) {
          properties.put(props[i], val[i]);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mixpanel.track(eventName, properties);
    }

  }

  public boolean isNewUser(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Defaults to true when the key was never written, so a fresh install reports a new user.
    return settings.getBoolean("new_user", true);
  }

  public void setNewUser(Context context, boolean val) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor settingsEditor = settings.edit();
    settingsEditor.putBoolean("new_user", val);
    // commit writes synchronously before returning.
    settingsEditor.commit();
  }
}
