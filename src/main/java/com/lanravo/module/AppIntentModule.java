/*
 * Exposes one promise-based call to JavaScript, under the bridge name AppIntentAndroid, that opens
 * the device's SMS composer with a recipient and message body already filled in.
 */
package com.lanravo.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppIntentModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        return "AppIntentAndroid";
    }

    public AppIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void sendSmsTo(String toNumber, String message, final Promise promise) {
        try {
            Uri uri = Uri.parse("smsto:" + toNumber);
            // An ACTION_SENDTO intent with the smsto scheme matches only apps that handle
            // messaging, and those apps read the prefilled body from the sms_body extra.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);

            Activity activity = getCurrentActivity();
            if (activity == null) {
                // With no foreground activity the application context starts the intent, and
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
            } else {
                activity.startActivity(intent);
            }

            // Resolves true once the intent is dispatched, not when a message is sent. If no app
            // can handle it, the exception lands in the catch and rejects.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
