/*
 * Fetches a JSON list of ads from a site's admin-ajax endpoint, picks one at random for display,
 * and reports clicks back by code. getAds passes the raw response string to an AdsHandler
 * callback, and that string can then go to getAdFromJson. getAdFromJson falls back to a bundled
 * default ad for non-English locales and for null, malformed or empty input.
 */
package com.dorvovex.moon.free;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {

    /**
     * Holds one ad: display text, a code that reportClick sends back, and a scale factor that
     * defaults to 1.0 when the JSON omits it.
     */
    public static class AdInfo {
        public String text;
        public String code;
        public float scale;

        public AdInfo(String _text, String _code, float _scale) {
            text = _text;
            code = _code;
            scale = _scale;
        }
    }

    public static AdInfo getAdFromJson(String json, Context context) {
        AdInfo defaultAd = new AdInfo(context.getString(R.string.ad_text), "default", 1.0f);
        // Served ads are only used for English locales
        String locale = Locale.getDefault().getISO3Language();
        // getISO3Language gives three-letter codes, so "eng" matches English whatever the country.
        if (!locale.equals("eng"))
            return defaultAd;

        if (json == null)
            return defaultAd;

        ArrayList<AdInfo> ads = new ArrayList<AdInfo>();

        // An entry missing "text" or "code" throws, which discards the whole list rather than
        // skipping that entry.
        try {
            JSONArray reader = new JSONArray(json);
            for (int i = 0; i < reader.length(); i++) {
                JSONObject obj = reader.getJSONObject(i);
                String text = obj.getString("text");
                String code = obj.getString("code");
                float scale = (float) obj.optDouble("scale", 1.0);
                ads.add(new AdInfo(text, code, scale));
            }
        }
        catch (JSONException ex) {
            return defaultAd;
        }

        if (ads.size() == 0)
            return defaultAd;

        // nextInt(n) returns 0 to n-1, so with three ads each has a one-in-three chance.
        int index = new Random().nextInt(ads.size());
        AdInfo ad = ads.get(index);
        return ad;
    }

    public static void reportClick(String code) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "ma_app_click");
        params.put("code", code);

        String url = "http://www.lunar-site.example/wp-admin/admin-ajax.php?" + params;
        // No response handler is given, so the reply is not processed.
        client.get(url, null);
    }

    public static void getAds(final AdsHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "ma_app_ads");

        String url = "http://www.lunar-site.example/wp-admin/admin-ajax.php?" + params;

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                handler.onUpdate(s);
            }
        });
    }

    public interface AdsHandler {
        void onUpdate(String json);
    }

    public static void log(String msg)
    {
        MoonUtil.log("AdUtil", msg);
    }
}
