/*
 * Static helpers put test data into the local Parse server and read it back over REST. call sends
 * a request with the application id and master-key headers and parses the JSON reply; create, find
 * and clear are built on it. await lets the tests wait for asynchronous Parse work by running the
 * main looper between checks.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The local Parse Server (parse-server/start.sh) through its REST API with the master key: test
 * data in, results out. Also waits for Parse's callbacks, which come on the main looper.
 */
public final class ParseServer {
    /**
     * The base ends with a slash, so the paths passed in have none.
     */
    private static final String URL = "http://127.0.0.1:1337/parse/";

    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "moon-phases");
        connection.setRequestProperty("X-Parse-Master-Key", "moon-master");
        connection.setRequestProperty("Content-Type", "application/json");
        // Only requests with a body write one; GET and DELETE pass null. setDoOutput must come
        // before getOutputStream.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above the error stream is read, so that Parse's error JSON is
        // returned instead of getInputStream throwing; in either case the body must be a JSON
        // object to parse.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String create(String className, JSONObject fields) throws Exception {
        return call("POST", "classes/" + className, fields).getString("objectId");
    }

    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where constraint is URL-encoded JSON; the empty object used by clear puts no
        // constraint on the rows returned.
        return call("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    public static void clear(String... classNames) throws Exception {
        for (String className : classNames) {
            JSONArray rows = find(className, new JSONObject());
            for (int i = 0; i < rows.length(); i++) {
                call("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
            }
        }
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 20 ms give the 20 s limit; the looper is idled before each check so that
        // posted callbacks have run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
