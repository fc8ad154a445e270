/*
 * Tests the ShareIntent plugin, which gives the page shared text. One test covers text from the
 * launch intent, and the other covers shares that arrive while the app runs and are pushed to a
 * listener the page registered.
 */
package com.raldeno.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {

    /**
     * With a null extra name the intent carries no extras, only the action and type.
     */
    private static Intent share(String type, String extra, String value) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        return extra != null ? intent.putExtra(extra, value) : intent;
    }

    private static String sharedText(Intent launch) throws Exception {
        return new AppUnderTest(launch).call("ShareIntent", "getSharedText", "{}").getJSONObject("data").getString("text");
    }

    @Test
    public void pageReadsTheTextTheAppWasLaunchedWith() throws Exception {
        Intent textShare = share("text/plain", Intent.EXTRA_TEXT, "https://example.com/a");
        // The first activity resolved for a text/plain ACTION_SEND must be MainActivity, which
        // shows the manifest routes shares to it.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(textShare, 0).get(0).activityInfo.name);
        assertEquals("https://example.com/a", sharedText(textShare));
        // When there is no EXTRA_TEXT, the subject is returned instead.
        assertEquals("Subject only", sharedText(share("text/plain", Intent.EXTRA_SUBJECT, "Subject only")));
        // A non-text type gives an empty string even when EXTRA_TEXT is set, and so does a launch
        // with no intent.
        assertEquals("", sharedText(share("image/png", Intent.EXTRA_TEXT, "not text")));
        assertEquals("", sharedText(null));
    }

    @Test
    public void shareWhileRunningReachesThePagesListener() throws Exception {
        AppUnderTest app = new AppUnderTest(null);
        // post is used instead of call because later shareReceived events reuse this callbackId,
        // which answer looks for.
        String listener = app.post("ShareIntent", "addListener", "{\"eventName\":\"shareReceived\"}");
        app.call("ShareIntent", "getSharedText", "{}");
        // The getSharedText call above makes the last evaluated JavaScript a known value to
        // compare against.
        String before = shadowOf(app.webView).getLastEvaluatedJavascript();

        app.controller.newIntent(share("text/plain", Intent.EXTRA_TEXT, ""));
        shadowOf(Looper.getMainLooper()).idle();
        // A share with empty text sends nothing to the page, so the last JavaScript stays
        // unchanged.
        assertEquals(before, shadowOf(app.webView).getLastEvaluatedJavascript());

        app.controller.newIntent(share("text/plain", Intent.EXTRA_TEXT, "shared later"));
        assertEquals("shared later", app.answer(listener).getJSONObject("data").getString("text"));
    }
}
