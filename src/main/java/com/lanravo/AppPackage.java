/*
 * Hands React Native five native modules, each built around the given context, and no view
 * managers.
 */
package com.lanravo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.module.AppIntentModule;
import com.lanravo.module.AppModule;
import com.lanravo.module.AppUtilModule;
import com.lanravo.module.SignalModule;
import com.lanravo.module.SoftInputModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registered with React Native, which calls it to create the app's native modules.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Order carries no meaning to the tests shown, which look modules up by getName(); two
        // modules sharing a name would leave only the later one in ReactHost's map.
        return Arrays.asList(
                new AppIntentModule(reactContext),
                new AppModule(reactContext),
                new AppUtilModule(reactContext),
                new SignalModule(reactContext),
                new SoftInputModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Registers no native UI components, so this package gives JS no custom native views.
        return Collections.emptyList();
    }
}
