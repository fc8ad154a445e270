package com.raldeno.app.share;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin native minimal: terima teks yang di-share dari app lain ke RaldeNo,
 * bisa diminta lewat getSharedText() dan dikirim sebagai event "shareReceived"
 * saat Intent baru masuk.
 */
@CapacitorPlugin(name = "ShareIntent")
public class ShareIntentPlugin extends Plugin {

    /**
     * Ngambil teks yang di-share ke app ini dari Intent activity saat ini
     * (string kosong kalau tidak ada).
     */
    @PluginMethod
    public void getSharedText(PluginCall call) {
        try {
            // Reads the Intent the activity currently holds. Shares arriving while the app runs
            // are delivered through handleOnNewIntent instead.
            Intent in = getActivity() != null ? getActivity().getIntent() : null;
            String text = extractText(in);
            JSObject out = new JSObject();
            // Always resolves with a string ("" when nothing was shared), so JS needs no null
            // check.
            out.put("text", text != null ? text : "");
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Gagal baca share: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        try {
            String action = intent != null ? intent.getAction() : null;
            // Only SEND/SENDTO emit an event, and only with non-empty text. Errors are swallowed
            // so a malformed Intent cannot break intent handling.
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
                String text = extractText(intent);
                if (text != null && !text.isEmpty()) {
                    JSObject out = new JSObject();
                    out.put("text", text);
                    notifyListeners("shareReceived", out);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Ngambil teks dari Intent: EXTRA_TEXT, lalu EXTRA_SUBJECT, lalu data
     * string-nya.
     */
    private String extractText(Intent intent) {
        if (intent == null) return null;
        String type = intent.getType();
        // Cuma terima konten teks (atau tanpa type).
        if (type != null && !type.startsWith("text/")) return null;

        // Ambil EXTRA_TEXT dulu, baru EXTRA_SUBJECT kalau kosong.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || text.isEmpty()) text = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (text == null || text.isEmpty()) {
            // Sebagian pengirim taruh URL sbg Uri (data), bukan ekstra text-nya.
            if (intent.getDataString() != null) text = intent.getDataString();
        }

        // Can still be null or empty when no source had text.
        return text;
    }
}
