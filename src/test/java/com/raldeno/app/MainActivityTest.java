/*
 * Robolectric tests that start MainActivity through AppUnderTest and check what the page and the
 * system see. They cover the registered plugins, the secure window flag, the page served at the
 * loaded URL, which links the WebViewClient keeps out of the WebView, and what the ScreenGuard
 * plugin answers. Each test builds its own app, and flagSecure reads the real window flags so they
 * can be compared with what the plugin reports.
 */
package com.raldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * FLAG_SECURE is one bit in the window's flags field, so the mask is nonzero only while that
     * bit is set.
     */
    private boolean flagSecure(AppUnderTest app) {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startRunsTheBridgeWithThePluginsOnTheAppsPage() {
        AppUnderTest app = new AppUnderTest(null);
        for (String plugin : new String[] {"Updater", "ScreenGuard", "ShareIntent"}) {
            assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
        }
        assertTrue(flagSecure(app));
        // The WebView is pointed at localhost, and the page there is served by the client
        // intercepting requests.
        String url = shadowOf(app.webView).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // The intercepted response's data stream is read whole: with the \A delimiter, next()
        // returns everything up to the end of input.
        String page = new Scanner(client.shouldInterceptRequest(app.webView, AppUnderTest.request(url + "/"))
            .getData()).useDelimiter("\\A").next();
        assertTrue(page, page.contains("<title>RaldeNo</title>"));
    }

    @Test
    public void apkLinksStayOutOfTheWebView() {
        AppUnderTest app = new AppUnderTest(null);
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // Both shouldOverrideUrlLoading overloads are checked. The match ignores case, as the .APK
        // case shows, and a path that merely ends in "apk" without a dot is not caught.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, AppUnderTest.request("https://example.com/dl/app.apk")));
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "http://example.com/App.APK"));
        assertFalse(client.shouldOverrideUrlLoading(app.webView, AppUnderTest.request("https://example.com/page")));
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://example.com/apk"));
        // Returning true for APK links starts no activity, so they are dropped rather than handed
        // to the system.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Other schemes go to Capacitor, which opens them with the system.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, AppUnderTest.request("tel:123")));
        // getNextStartedActivity removes the intent it returns, so the later mailto check sees
        // only its own intent.
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:123", opened.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "mailto:a@b.c"));
        assertEquals("mailto:a@b.c", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void screenGuardAnswersThePage() throws Exception {
        AppUnderTest app = new AppUnderTest(null);
        // call returns Capacitor's reply to the page: a success flag plus the plugin's data
        // object.
        JSONObject answer = app.call("ScreenGuard", "isSecure", "{}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("secure"));

        answer = app.call("ScreenGuard", "setSecure", "{\"secure\":false}");
        assertFalse(answer.getJSONObject("data").getBoolean("secure"));
        assertFalse(flagSecure(app));
        assertFalse(app.call("ScreenGuard", "isSecure", "{}").getJSONObject("data").getBoolean("secure"));

        // Calling setSecure without a "secure" key turns the flag back on, so the option defaults
        // to true.
        assertTrue(app.call("ScreenGuard", "setSecure", "{}").getJSONObject("data").getBoolean("secure"));
        assertTrue(flagSecure(app));
    }
}
