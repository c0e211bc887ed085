/*
 * Holds the string names of analytics events and Bundle parameter keys used across the app, plus a
 * nested singleton that callers use for events, crash reports and sharing preferences. The
 * constants are grouped by area: home screen and widgets, deep links, settings toggles, the menu,
 * and parameter keys. Callers get the singleton through getInstance and pass it an event name with
 * an optional Bundle keyed by the PARAM_ constants. In the code shown, every push and setter
 * method has an empty body and every boolean query returns false.
 */
package com.dorvovex.moon.utility;

import android.content.Context;
import android.os.Bundle;

/**
 * Works only as a holder for public static constants and one nested class, so callers refer to it
 * by class name.
 */
public class Analytics {

    /**
     * The string values, not the field names, are what get passed to pushEvent. Renaming a field
     * affects only the Java source, but changing a string changes the reported event name.
     */
    public static final String EVENT_HOME = "home_screen";
    public static final String EVENT_MOON_PHASES = "home_moon_phases";
    public static final String EVENT_HOME_NEW_MOON = "home_new_moon";
    public static final String EVENT_HOME_FULL_MOON = "home_full_moon";
    public static final String EVENT_HOME_CALENDER_VIEW = "home_calender_view";
    public static final String EVENT_HOME_TOS = "home_screen_tos_clicked";
    public static final String EVENT_HOME_PP = "home_screen_pp_clicked";
    public static final String EVENT_HOME_START = "home_screen_start";
    public static final String EVENT_VIEW_DATA_COLLECTION = "home_view_data_collection_message";
    public static final String EVENT_TOS_CHECK_YES = "event_tos_check_yes";
    public static final String EVENT_TOS_CHECK_NO = "event_tos_check_no";
    public static final String EVENT_TOS_CHECK_TOTAL = "event_tos_check_total";
    public static final String EVENT_ERROR_BILLING = "error_billing";
    public static final String EVENT_TERMS_ACCEPTED = "home_terms_accepted";
    public static final String EVENT_HOME_MOON_LOCATOR = "home_moon_locator";
    public static final String EVENT_HOME_MOON_MENU = "home_moon_menu";
    public static final String EVENT_HOME_OPENED = "app_opened";
    public static final String EVENT_HOME_CLOSED = "app_closed";
    public static final String EVENT_APP_CHECK_IN = "app_check_in";
    public static final String EVENT_SDK_CHECK_IN = "sdk_check_in";

    /**
     * Widget events come as added, deleted and clicked triples for each of the three widget kinds:
     * moon, rise and azimuth.
     */
    public static final String EVENT_WIDGET_MOON_ADDED = "widget_moon_added";
    public static final String EVENT_WIDGET_MOON_DELETED = "widget_moon_deleted";
    public static final String EVENT_WIDGET_MOON_CLICKED = "widget_moon_clicked";
    public static final String EVENT_WIDGET_RISE_ADDED = "widget_rise_added";
    public static final String EVENT_WIDGET_RISE_DELETED = "widget_rise_deleted";
    public static final String EVENT_WIDGET_RISE_CLICKED = "widget_rise_clicked";
    public static final String EVENT_WIDGET_AZIMUTH_ADDED = "widget_azimuth_added";
    public static final String EVENT_WIDGET_AZIMUTH_DELETED = "widget_azimuth_deleted";
    public static final String EVENT_WIDGET_AZIMUTH_CLICKED = "widget_azimuth_clicked";

    //Deep link event tracking
    public static final String EVENT_HOME_DEEPLINK = "event_home_deeplink";
    public static final String EVENT_SETTINGS_DEEPLINK = "event_settings_deeplink";
    public static final String EVENT_NEW_MOON_DEEPLINK = "event_new_moon_deeplink";
    public static final String EVENT_FULL_MOON_DEEPLINK = "event_full_moon_deeplink";
    public static final String EVENT_CALENDAR_DEEPLINK = "event_calendar_deeplink";
    public static final String EVENT_BATTERY_OPTIMIZATION_DEEPLINK = "event_battery_optimization_deeplink";
    public static final String EVENT_ALERTS_DEEPLINK = "event_alerts_deeplink";
    public static final String EVENT_MOON_ROTATION_DEEPLINK = "event_moon_rotation_deeplink";
    public static final String EVENT_MOON_LOCATOR_DEEPLINK = "event_moon_locator";
    public static final String EVENT_MENU_DEEPLINK = "event_menu_deeplink";
    public static final String EVENT_MENU_SHARE_APP_DEEPLINK = "event_menu_share_app_deeplink";

    //Settings
    public static final String EVENT_SETTINGS_RISE_SET_NOTIF_ON = "settings_rise_set_notif_on";
    /**
     * Most settings events come in pairs, one per state of a toggle. The hemisphere setting has
     * three events (south, auto, north), and the measurement system has two (si and im).
     */
    public static final String EVENT_SETTINGS_RISE_SET_NOTIF_OFF = "settings_rise_set_notif_off";
    public static final String EVENT_SETTINGS_MEASUREMENT_SYS_SI = "settings_measurement_sys_si";
    public static final String EVENT_SETTINGS_MEASUREMENT_SYS_IM = "settings_measurement_sys_im";
    public static final String EVENT_SETTINGS_WHATS_NEW_NOTIF_ON = "settings_whats_new_notif_on";
    public static final String EVENT_SETTINGS_WHATS_NEW_NOTIF_OFF = "settings_whats_new_notif_off";
    public static final String EVENT_SETTINGS_ZODIAC_SIGNS_ON = "settings_zodiac_signs_on";
    public static final String EVENT_SETTINGS_ZODIAC_SIGNS_OFF = "settings_zodiac_signs_off";
    public static final String EVENT_SETTINGS_24_HOUR_CLOCK_ON = "settings_24_hour_clock_on";
    public static final String EVENT_SETTINGS_24_HOUR_CLOCK_OFF = "settings_24_hour_clock_off";
    public static final String EVENT_SETTINGS_BACKGROUND_ON = "settings_background_on";
    public static final String EVENT_SETTINGS_BACKGROUND_OFF = "settings_background_off";
    public static final String EVENT_SETTINGS_HEMISPHERE_SOUTH = "settings_hemisphere_south";
    public static final String EVENT_SETTINGS_HEMISPHERE_AUTO = "settings_hemisphere_auto";
    public static final String EVENT_SETTINGS_HEMISPHERE_NORTH = "settings_hemisphere_north";
    public static final String EVENT_SETTINGS_LUNAR_ATLAS_OFF = "settings_lunar_atlas_off";
    public static final String EVENT_SETTINGS_LUNAR_ATLAS_ON = "settings_lunar_atlas_on";
    public static final String EVENT_SETTINGS_PRIVACY_POLICY = "settings_privacy_policy";
    public static final String EVENT_SETTINGS_TERMS_SERVICE = "settings_terms_service";
    public static final String EVENT_SETTINGS_M2_UUID = "settings_m2_uuid";
    public static final String EVENT_SETTINGS_RESET_MOON = "settings_reset_moon";

    //menu
    public static final String EVENT_MENU_open = "menu_open";
    public static final String EVENT_MENU_RATE = "menu_rate";
    public static final String EVENT_MENU_SHARE = "menu_share";
    public static final String EVENT_MENU_SETTINGS = "menu_settings";
    public static final String EVENT_MENU_PERMISSIONS = "menu_permissions";
    public static final String EVENT_MENU_PHASES_ALERT = "menu_phases_alert";
    public static final String EVENT_MENU_ABOUT = "menu_about";
    public static final String EVENT_MENU_WHATS_NEW = "menu_whats_new";
    public static final String EVENT_MENU_SHARE_APP = "menu_share_app";


    //paramter keys
    public static final String PARAM_WHATS_NEW_NOTIF_ON = "whats_new_notif_on";
    /**
     * These are Bundle keys, separate from the event names, so the same key can go with both the
     * on and the off event of a setting.
     */
    public static final String PARAM_RISE_SET_NOTIF_ON = "rise_set_notif_on";
    public static final String PARAM_MEASUREMENT_SYS_MODE = "measurement_is_international";
    public static final String PARAM_ZODIAC_SIGN_ON = "zodiac_sign_on";
    public static final String PARAM_24_HOUR_ON = "24_hour_on";
    public static final String PARAM_BACKGROUND_ON = "background_on";
    public static final String PARAM_HEMISPHERE_MODE = "hemisphere_mode";
    public static final String PARAM_LUNAR_ATLAS_ON = "lunar_atlas_on";
    public static final String PARAM_ACCEPTED_STATE = "accepted_state";


    /**
     * Static nested class, so it can be created without an Analytics instance. The private
     * constructor means getInstance is the only way to get one.
     */
    public static class MyAnalyticEventInterface {

        /**
         * The context argument is ignored and nothing is stored, so the instance does not depend
         * on which Context created it.
         */
        private MyAnalyticEventInterface(Context context) { }

        /**
         * Shared across all callers and left at null until the first getInstance call.
         */
        static MyAnalyticEventInterface _instance = null;
        public static MyAnalyticEventInterface getInstance(Context context) {
            // Creates the instance lazily on the first call. Later calls return that same object
            // whatever Context they pass.
            if (_instance == null) {
                _instance = new MyAnalyticEventInterface(context);
            }
            return _instance;
        }

        /**
         * The body is empty, so neither argument is read. A null Bundle or an unknown event name
         * has no effect here.
         */
        public void pushEvent (String event, Bundle params) { }

        public void pushSDKAnalyticEvent (String event, Bundle params) { }

        public void addSDKLoggingListener () { }

        /**
         * Each query returns the constant false and never reflects an earlier setter call. For
         * example, setAnalyticSharing(true) followed by isAnalyticSharingEnabled() still yields
         * false.
         */
        public boolean isCrashLogSharingEnabled () { return false; }

        public void setAnalyticSharing (boolean value) { }

        public boolean isAnalyticSharingEnabled () { return false; }

        public void setCrashLogSharing (boolean value) { }

        public void setExtraDebugLogs (boolean enable) { }

        public boolean isExtraDebugLogsEnabled () {
            return false;
        }

        /**
         * The exception and text are accepted but not read, so passing null for either has no
         * effect in this body.
         */
        public void pushCrashlytics (Exception e, String text) { }

        public void enableNetworkLocationGathering (boolean enable) { }

    }
}
