package com.raldeno.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.raldeno.app.screenguard.ScreenGuardPlugin;
import com.raldeno.app.share.ShareIntentPlugin;
import com.raldeno.app.updater.UpdaterPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Hosts the Capacitor bridge: screenshots are blocked from creation, and the WebView client is
 * swapped on every resume.
 */
public class MainActivity extends BridgeActivity {

    /**
     * True kalau URL menunjuk ke file .apk (dicek dari path atau segmen
     * terakhirnya).
     */
    private static boolean isApkDownloadUrl(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path != null && path.toLowerCase().endsWith(".apk")) return true;
        String last = uri.getLastPathSegment();
        return last != null && last.toLowerCase().endsWith(".apk");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin native lokal didaftarkan manual sebelum super.onCreate().
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(ScreenGuardPlugin.class);
        registerPlugin(ShareIntentPlugin.class);
        // Plugins must be registered before super.onCreate() builds the bridge; ones added later
        // would not be loaded.
        super.onCreate(savedInstanceState);
        // Blokir screenshot & isi thumbnail "Recent Apps" dengan layar hitam
        // selama app ini tampil (FLAG_SECURE).
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pasang BridgeWebViewClient yang membatalkan navigasi http(s) ke URL
        // .apk; URL non-http(s) tetap ditangani super(...).
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        // With no bridge or WebView yet, the current client is left as it is.
        if (webView == null) return;
        // Extends BridgeWebViewClient so Capacitor's own request handling stays in place. A fresh
        // client replaces the old one on every resume.
        webView.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme() != null ? uri.getScheme() : "";
                if ((scheme.equals("http") || scheme.equals("https")) && isApkDownloadUrl(uri)) {
                    // Jangan buka di dalam WebView: handled, tidak ada navigasi default.
                    return true;
                }
                // Other http(s) URLs return false, so the WebView loads them itself without going
                // through super.
                return (scheme.equals("http") || scheme.equals("https"))
                    ? false
                    : super.shouldOverrideUrlLoading(view, request);
            }

            // Varian lama berbasis String URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same rules for the String overload, but here the scheme prefix check is
                // case-sensitive.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return isApkDownloadUrl(Uri.parse(url));
            }
        });
    }
}
