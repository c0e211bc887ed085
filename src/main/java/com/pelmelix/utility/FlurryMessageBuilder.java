/*
 * Wraps FlurryAgent analytics calls behind one opt-in switch; when it is off, session start,
 * session end and event logging all do nothing. The switch is static, so the boolean constructor
 * changes it for every instance. The no-arg constructor leaves the current value, which starts as
 * true. startFlurrySession passes FLURRY_KEY as the session key, so it has to be assigned before
 * that call.
 */
package com.pelmelix.utility;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryMessageBuilder {

    public static String FLURRY_KEY = null;

    /**
     * Shared by all instances; the most recent boolean constructor call decides it for everyone.
     */
    static private boolean optInToFlurry = true;

    public FlurryMessageBuilder(){

    }

    public FlurryMessageBuilder(boolean optIn){
        optInToFlurry = optIn;
    }

    public void startFlurrySession(Context context){
        if(optInToFlurry) {
            // Turns off SDK log output and location reporting before the session starts.
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(context, FLURRY_KEY);
        }
    }

    public void endFlurrySession(Context context){
        if(optInToFlurry)
            FlurryAgent.onEndSession(context);
    }

    public void sendMessage(String msg){
        if(optInToFlurry) {
            FlurryAgent.logEvent(msg);
        }
    }

    /**
     * Each multi-pair overload puts its pairs into a new map in order, so a repeated key keeps the
     * later value.
     */
    public void sendMessage(String msg, String key, String value){
        HashMap<String, String> map;
        if(optInToFlurry){
            map = new HashMap<>();
            map.put(key, value);
            FlurryAgent.logEvent(msg, map);
        }
    }

    public void sendMessage(String msg, String key1, String value1, String key2, String value2){
        HashMap<String, String> map;
        if(optInToFlurry){
            map = new HashMap<>();
            map.put(key1, value1);
            map.put(key2, value2);
            FlurryAgent.logEvent(msg, map);
        }
    }

    public void sendMessage(String msg, String key1, String value1,
                            String key2, String value2,
                            String key3, String value3){
        HashMap<String, String> map;
        if(optInToFlurry){
            map = new HashMap<>();
            map.put(key1, value1);
            map.put(key2, value2);
            map.put(key3, value3);
            FlurryAgent.logEvent(msg, map);
        }
    }

    public void sendMessage(String msg, String[] key, String[] value){
        HashMap<String, String> map;
        // Arrays of unequal length log nothing rather than a partial map. When opted in, a null
        // array throws a NullPointerException here.
        if(optInToFlurry && key.length == value.length){
            map = new HashMap<>();
            // Pairs are matched by index: key[x] gets value[x].
            for (int x = 0; x < key.length; x++) {
                map.put(key[x], value[x]);
            }
            FlurryAgent.logEvent(msg, map);
        }
    }
}
