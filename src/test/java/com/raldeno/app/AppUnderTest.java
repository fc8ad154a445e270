package com.raldeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity in Robolectric and talks to its bridge the way the page's JavaScript does. */
final class AppUnderTest {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /**
     * Counts up per instance, so every callbackId posted through one AppUnderTest is distinct and
     * answer() can match on it.
     */
    private int callbackCount;

    AppUnderTest(Intent intent) {
        // The device's WebView package: host state that Capacitor's version check reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The WebView package has to be set before setup(), since setup() runs the activity start
        // that builds the bridge.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** A main-frame GET request, as the WebView hands its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Posts a plugin call through the androidBridge interface, as the page does; returns its callbackId. */
    String post(String pluginId, String methodName, String options) throws Exception {
        // Pre-increment: the first call gets "cb1".
        String callbackId = "cb" + (++callbackCount);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options string must itself be a JSON object, or new JSONObject(options) throws
        // before anything is posted.
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Posts a plugin call and returns the answer that Capacitor sends back to the page. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** The next answer to callbackId that Capacitor sends to the page. */
    JSONObject answer(String callbackId) throws Exception {
        // The closing quote is part of the needle, so "cb1" does not match a script for "cb10".
        String js = awaitJavascript("\"callbackId\":\"" + callbackId + "\"");
        // Takes everything between the first '(' and the last ')'. For example,
        // x({"callbackId":"cb1"}) gives {"callbackId":"cb1"}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Idles the main looper until the page is sent JavaScript holding {@code needle}. */
    String awaitJavascript(String needle) throws InterruptedException {
        // At most 1000 passes with a 10 ms sleep each, so about ten seconds plus idling before
        // giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent script is checked on each pass.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(needle)) return js;
            // Gives work on other threads time to post its result to the main looper.
            Thread.sleep(10);
        }
        throw new AssertionError("the page got no JavaScript with " + needle);
    }
}
