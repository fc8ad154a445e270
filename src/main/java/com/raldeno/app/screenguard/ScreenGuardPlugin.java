/*
 * Lets the web layer switch the window's FLAG_SECURE on or off at runtime and read it back.
 * setSecure changes the flag on the UI thread and echoes the value it applied, while isSecure
 * reads the flag straight from the current window attributes.
 */
package com.raldeno.app.screenguard;

import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin buat matiin/nyalain FLAG_SECURE di window activity secara RUNTIME
 * (addFlags/clearFlags).
 */
@CapacitorPlugin(name = "ScreenGuard")
public class ScreenGuardPlugin extends Plugin {

    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing "secure" argument defaults to true, so a call with no options turns protection
        // on.
        boolean secure = call.getBoolean("secure", true);
        // Window flags must be changed on the UI thread, and the call is resolved or rejected
        // inside the posted runnable, so the JS promise settles only after the change was tried.
        getActivity().runOnUiThread(() -> {
            try {
                if (secure) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                JSObject out = new JSObject();
                out.put("secure", secure);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Gagal ubah mode layar: " + e.getMessage());
            }
        });
    }

    /** Cek state FLAG_SECURE saat ini. */
    @PluginMethod
    public void isSecure(PluginCall call) {
        // FLAG_SECURE is a single bit, so masking the flags and testing for non-zero tells whether
        // it is set.
        boolean secure = (getActivity().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        JSObject out = new JSObject();
        out.put("secure", secure);
        call.resolve(out);
    }
}
