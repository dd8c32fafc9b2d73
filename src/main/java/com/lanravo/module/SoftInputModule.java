/*
 * Lets JavaScript change how the current window reacts to the on-screen keyboard. getConstants
 * publishes Android's SOFT_INPUT adjust and state values under short names. setMode then takes one
 * of them, or an adjust value OR'ed with a state value, and applies it to the activity window on
 * the UI thread.
 */
package com.lanravo.module;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SoftInputModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        return "SoftInputModeAndroid";
    }

    public SoftInputModule(ReactApplicationContext context) {
        super(context);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // The values are Android's own integers, so JavaScript can combine and return them
        // unchanged. Adjust and state values sit in separate bit fields, so adjustResize |
        // stateHidden is a valid mode.
        HashMap<String, Object> constants = new HashMap<>();

        constants.put("adjustPan", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        constants.put("adjustResize", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        constants.put("adjustNothing", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        constants.put("adjustUnspecified", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        constants.put("stateAlwaysHidden", WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        constants.put("stateAlwaysVisible", WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        constants.put("stateHidden", WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        constants.put("stateVisible", WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        constants.put("stateUnchanged", WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        constants.put("stateUnspecified", WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        return constants;
    }

    @ReactMethod
    public void setMode(final int mode) {
        final Activity activity = getCurrentActivity();

        // Without a current activity the mode is not applied, and no error is reported.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setSoftInputMode replaces the whole mode. Passing only adjustResize therefore
                // leaves the state field at its unspecified value, so both fields should be set in
                // one call.
                activity.getWindow().setSoftInputMode(mode);
            }
        });
    }
}
