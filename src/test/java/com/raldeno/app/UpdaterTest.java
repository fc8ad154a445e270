/*
 * Tests the Updater plugin end to end. A downloadAndInstall call queues a DownloadManager request,
 * deletes older update files and records the version code. A completion broadcast for that
 * download id opens the installer on a FileProvider URI, and when no installer resolves, a Toast
 * is shown. completeDownload plays the system's part by sending the broadcast and returning
 * whatever activity was started. A separate test checks that a call without a url is rejected.
 */
package com.raldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * The standard APK MIME type, checked both on the download request and on the install intent.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The system's part: DownloadManager broadcasts that a download completed. */
    private static Intent completeDownload(AppUnderTest app, long id) {
        // setPackage makes the broadcast explicit to this app. Idling the looper lets the receiver
        // run before the started activity is read, which is null if none started.
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(app.activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void downloadIsQueuedAndItsCompletionOpensTheInstaller() throws Exception {
        AppUnderTest app = new AppUnderTest(null);
        // The manifest must request REQUEST_INSTALL_PACKAGES, or the installer intent could not
        // install anything.
        assertTrue(Arrays.asList(app.activity.getPackageManager().getPackageInfo(app.activity.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        File dir = app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // This file matches the update file naming, so queueing a new download deletes it. The
        // unrelated notes.txt is kept, as checked after the call.
        File older = new File(dir, "RaldeNo-update-5.apk");
        File other = new File(dir, "notes.txt");
        assertTrue(older.createNewFile() && other.createNewFile());

        JSONObject answer = app.call("Updater", "downloadAndInstall",
            "{\"url\":\"https://example.com/RaldeNo.apk\",\"title\":\"RaldeNo 7\",\"versionCode\":7}");
        // The downloadId in the reply is the DownloadManager id, used here to look up the shadow
        // request.
        long id = answer.getJSONObject("data").getLong("downloadId");
        ShadowDownloadManager.ShadowRequest request =
            shadowOf(shadowOf(app.activity.getSystemService(DownloadManager.class)).getRequest(id));
        assertEquals("https://example.com/RaldeNo.apk", request.getUri().toString());
        assertEquals("RaldeNo 7", request.getTitle().toString());
        assertEquals(APK_TYPE, request.getMimeType().toString());
        // The version code goes into the file name: versionCode 7 gives the "-update-7.apk"
        // destination.
        assertEquals(new File(dir, "RaldeNo-update-7.apk").getPath(), request.getDestination().getPath());
        // The version code is also stored under bg_version_code in the updater's preferences.
        assertEquals(7, app.activity.getSharedPreferences("RaldeNoUpdater", 0).getInt("bg_version_code", 0));
        assertFalse(older.exists());
        assertTrue(other.exists());

        // The shadow DownloadManager writes no file, so the test creates the downloaded file
        // itself before reporting completion.
        Files.write(new File(dir, "RaldeNo-update-7.apk").toPath(), new byte[] {1});
        // id + 1 was never queued by the plugin, so its completion starts no installer.
        assertNull(completeDownload(app, id + 1));
        Intent install = completeDownload(app, id);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The APK is exposed through the app's FileProvider authority with read permission
        // granted, so the installer can open it.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.raldeno.app.fileprovider/"));
        assertTrue(install.getDataString(), install.getDataString().endsWith("/RaldeNo-update-7.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A later download without a versionCode opens its own file, not the recorded version's.
        long plain = app.call("Updater", "downloadAndInstall", "{\"url\":\"https://example.com/new.apk\"}")
            .getJSONObject("data").getLong("downloadId");
        // Without a versionCode the destination has no number suffix, and this file, not the
        // recorded version's, is the one opened.
        Files.write(new File(dir, "RaldeNo-update.apk").toPath(), new byte[] {2});
        install = completeDownload(app, plain);
        assertTrue(install.getDataString(), install.getDataString().endsWith("/RaldeNo-update.apk"));

        // No installer on the device: the completed download is announced with a Toast.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertNull(completeDownload(app, plain));
        assertEquals("Unduhan selesai. Buka file APK untuk menginstall.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callWithoutUrlIsRejected() throws Exception {
        // A call without a url fails with success false and an error message, and no download is
        // queued.
        JSONObject answer = new AppUnderTest(null).call("Updater", "downloadAndInstall", "{\"title\":\"RaldeNo\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("URL APK tidak valid", answer.getJSONObject("error").getString("message"));
    }
}
