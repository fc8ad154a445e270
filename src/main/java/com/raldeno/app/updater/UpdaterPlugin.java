/*
 * Downloads an update APK through the system DownloadManager into the app's Downloads folder and
 * opens the package installer when that download finishes. downloadAndInstall records the target
 * versionCode in SharedPreferences, deletes other update files, removes active downloads of the
 * same URL, enqueues the request and keeps its id and version in fields. A receiver is registered
 * once per plugin instance; it matches DOWNLOAD_COMPLETE broadcasts against the stored id and
 * hands them to openInstaller. handleOnDestroy unregisters it.
 */
package com.raldeno.app.updater;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    // Nama APK kalau versionCode tidak diketahui.
    private static final String APK_FILE = "RaldeNo-update.apk";
    // Prefix nama APK per versi: RaldeNo-update-<versionCode>.apk.
    private static final String APK_PREFIX = "RaldeNo-update";
    private static final String APK_EXT = ".apk";
    private static final String PREFS = "RaldeNoUpdater";
    /**
     * Key inside PREFS for the last recorded target versionCode; the default 0 means nothing is
     * recorded.
     */
    private static final String KEY_VER = "bg_version_code";

    /**
     * Null until the first successful download start; cleared in handleOnDestroy so that a later
     * attach registers it again.
     */
    private BroadcastReceiver downloadReceiver;

    // Id & versi unduhan terakhir yang diantri, buat dicocokkan dengan
    // broadcast DOWNLOAD_COMPLETE.
    private long pendingDownloadId = -1L;
    /**
     * Stays 0 when the caller sent no versionCode, which makes openInstaller look for the APK_FILE
     * name.
     */
    private int pendingVersionCode = 0;

    // --- nama file & lokasi ------------------------------------------------

    private String apkName(int versionCode) {
        // For example, versionCode 42 gives "RaldeNo-update-42.apk", while 0 or any negative value
        // gives APK_FILE.
        if (versionCode > 0) return APK_PREFIX + "-" + versionCode + APK_EXT;
        return APK_FILE; // fallback kalau versionCode ga ada
    }

    private String downloadsDir(Context ctx) {
        // getExternalFilesDir returns null when external storage is unavailable, so the code falls
        // back to the internal files dir, then to the cache dir.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = ctx.getFilesDir();
        return dir != null ? dir.getAbsolutePath() : ctx.getCacheDir().getAbsolutePath();
    }

    private String apkPath(Context ctx, int versionCode) {
        return downloadsDir(ctx) + "/" + apkName(versionCode);
    }

    /** Path APK buat versi yang dicatat bg_version_code di prefs; kalau belum
     *  ada catatan, pakai nama APK_FILE. */
    private String apkPath(Context ctx) {
        // A saved value of 0, or a failed prefs read, selects the unversioned APK_FILE path.
        int saved = savedVersion(ctx);
        if (saved > 0) return apkPath(ctx, saved);
        return downloadsDir(ctx) + "/" + APK_FILE;
    }

    private int savedVersion(Context ctx) {
        try {
            // Any exception while reading prefs is treated as "no saved version" (0).
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_VER, 0);
        } catch (Exception e) { return 0; }
    }

    private void saveVersion(Context ctx, int versionCode) {
        try {
            // apply() writes to disk in the background, but the in-memory value is updated at
            // once, so a read made right after sees it.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_VER, versionCode).apply();
        } catch (Exception ignored) { }
    }

    /** Hapus file unduhan lama SELAIN versi yang lagi di-download. */
    private void cleanupOldApks(Context ctx, int keepVersionCode) {
        try {
            File dir = new File(downloadsDir(ctx));
            File[] files = dir.listFiles();
            if (files == null) return;
            // With keepVersionCode 0 nothing is kept, so every file starting with APK_PREFIX is
            // deleted, including APK_FILE itself, which shares the prefix.
            String keep = keepVersionCode > 0 ? apkName(keepVersionCode) : null;
            for (File f : files) {
                String name = f.getName();
                if (!name.startsWith(APK_PREFIX)) continue; // bukan APK kita
                if (keep != null && name.equals(keep)) continue; // ini yang mau di-simpan
                // The boolean result of delete is ignored, so a file that can't be removed simply
                // stays.
                try { f.delete(); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }

    /** True kalau file APK versi target sudah ada di folder DAN besarnya
     *  lebih dari 1 MB. */
    private boolean apkReady(Context ctx, int versionCode) {
        try {
            File f = new File(apkPath(ctx, versionCode));
            // 1024 * 1024 is 1,048,576 bytes, so an empty or partly written file at the path
            // counts as not ready.
            return f.exists() && f.length() > 1024 * 1024; // > 1 MB
        } catch (Exception e) { return false; }
    }

    /** True kalau file APK versi yang dicatat di prefs (bg_version_code)
     *  sudah ada di folder dan lebih dari 1 MB. */
    private boolean apkReady(Context ctx) {
        try {
            File f = new File(apkPath(ctx));
            return f.exists() && f.length() > 1024 * 1024;
        } catch (Exception e) { return false; }
    }

    // --- start download ----------------------------------------------------

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String apkUrl = call.getString("url");
        String title = call.getString("title", "RaldeNo");
        // versionCode = versi APK target; dipake buat nama file & dicatat di prefs.
        int targetVersionCode = call.getInt("versionCode", 0);
        if (apkUrl == null || apkUrl.isEmpty()) { call.reject("URL APK tidak valid"); return; }
        Context ctx = getContext();
        long downloadId;
        try {
            // Catat versi target dulu, lalu hapus APK lain selain target.
            if (targetVersionCode > 0) {
                // These steps run only for a positive versionCode. With 0, the prefs keep any
                // earlier value, old files remain, and the download goes to APK_FILE.
                saveVersion(ctx, targetVersionCode);
                cleanupOldApks(ctx, targetVersionCode);
            }
            Uri uri = Uri.parse(apkUrl);
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setTitle(title);
            req.setDescription("Mengunduh pembaruan RaldeNo…");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            // The file name comes from apkName, so openInstaller can rebuild the same path from
            // the version alone.
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, apkName(targetVersionCode));

            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { call.reject("DownloadManager tidak tersedia"); return; }

            // Bersihkan unduhan lama dengan URL yang sama yang masih antri/jalan/pause.
            cleanupDuplicateDownloads(dm, apkUrl);

            // enqueue returns the id that the DOWNLOAD_COMPLETE broadcast later carries in
            // EXTRA_DOWNLOAD_ID.
            downloadId = dm.enqueue(req);
        } catch (Exception e) {
            call.reject("Gagal memulai unduhan: " + e.getMessage());
            return;
        }
        // The fields are set only after a successful enqueue. A newer call overwrites both, so
        // only the most recent download opens the installer.
        pendingDownloadId = downloadId;
        pendingVersionCode = targetVersionCode;
        try {
            // This does nothing if a receiver is already registered; the existing receiver reads
            // the pending fields when the broadcast arrives, so it serves the new id too.
            attachDownloadReceiver(ctx);
        } catch (Exception e) {
            // Receiver ga kepasang — unduhan tetap jalan (bukan fatal).
            Log.w("UpdaterPlugin", "receiver gagal dipasang: " + e.getMessage());
        }
        JSObject out = new JSObject();
        out.put("downloadId", downloadId);
        call.resolve(out);
    }

    // --- receiver: DOWNLOAD_COMPLETE ----------------------------------------

    private void attachDownloadReceiver(Context ctx) {
        if (downloadReceiver != null) return;
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // -1 is used when the extra is missing; it can match only while no download has
                // been enqueued, since pendingDownloadId also starts at -1.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Abaikan unduhan selain yang terakhir diantri.
                if (completedId != pendingDownloadId) return;
                openInstaller(c, completedId, pendingVersionCode);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether it is
        // exported. NOT_EXPORTED still receives this system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(downloadReceiver, filter);
        }
    }

    /** Hapus unduhan dengan URL sama yang masih pending/running/paused
     *  (dipanggil sebelum enqueue). */
    private void cleanupDuplicateDownloads(DownloadManager dm, String url) {
        try {
            // An empty Query returns every download this app can see, and each row's URI is
            // compared with url as an exact string.
            Cursor cursor = dm.query(new DownloadManager.Query());
            if (cursor == null) return;
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    String u = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
                            || status == DownloadManager.STATUS_PAUSED) {
                        // Finished or failed downloads are kept; only active ones with the
                        // identical URL are cancelled and removed.
                        if (u != null && u.equals(url)) dm.remove(id);
                    }
                }
            } finally {
                // The cursor is closed even when a column lookup throws.
                cursor.close();
            }
        } catch (Exception ignored) { }
    }

    private void openInstaller(Context ctx, long downloadId, int versionCode) {
        try {
            // Pakai file yang barusan di-download (APK_FILE kalau versionCode 0).
            File apk = new File(apkPath(ctx, versionCode));
            // If the file is not at the path built from apkName, the content URI reported by
            // DownloadManager for this id is used instead.
            if (!apk.exists()) {
                // File ga ada di path kita — minta URI-nya dari DownloadManager.
                DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm == null) return;
                Uri downloadedUri = dm.getUriForDownloadedFile(downloadId);
                if (downloadedUri == null) return;
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(downloadedUri, "application/vnd.android.package-archive");
                // NEW_TASK is needed because ctx may be the receiver's non-activity context, and
                // the read grant lets the installer open the URI.
                view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(view);
                return;
            }
            // The authority must match a FileProvider declared as "<package>.fileprovider" whose
            // paths cover this directory; otherwise getUriForFile throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(install);
        } catch (ActivityNotFoundException e) {
            // Ga ada aplikasi yang menangani VIEW APK — kasih tau user.
            Toast.makeText(ctx, "Unduhan selesai. Buka file APK untuk menginstall.",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (downloadReceiver != null) {
            // Any exception is ignored, including the one thrown when the receiver is not
            // registered on this context.
            try { getContext().unregisterReceiver(downloadReceiver); } catch (Exception ignored) { }
            downloadReceiver = null;
        }
    }
}
