/*
 * Shows a full-screen web page fetched by an HTTP POST whose form body carries a completed-survey
 * id, with the target URL and id read from the launching intent's extras under EXTRA_URL and
 * EXTRA_COMPLETED_SURVEY_ID, so the intent must carry extras. Links followed inside the page are
 * posted again with the same body. The back key steps through the page's history before leaving
 * the activity.
 */
package com.pelmelix.whatsnewfeedlibrary.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RewardActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_COMPLETED_SURVEY_ID = "completedSurveyId";
    private WebView mWebView;

    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(this);
        String url = extras.getString(EXTRA_URL);
        // Builds the form body, e.g. an id of "42" gives "completedSurveyId=42"; these are the
        // bytes posted.
        String postData = "completedSurveyId=" + extras.getString(EXTRA_COMPLETED_SURVEY_ID);
        try {
            URLEncoder.encode(postData,"UTF-8").getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Returning true makes the client handle every in-page navigation, re-posting the survey
        // id instead of letting the WebView do a plain load.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String newData = "completedSurveyId=" + extras.getString(EXTRA_COMPLETED_SURVEY_ID);
                view.postUrl(url, newData.getBytes());
                return true;
            }
        });

        setContentView(mWebView);
        mWebView.postUrl(url, postData.getBytes());
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // When the WebView has no history, the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



}
