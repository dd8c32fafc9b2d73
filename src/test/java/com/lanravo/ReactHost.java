package com.lanravo;

import android.app.Activity;
import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays React Native's part: a ReactApplicationContext around the app with a resumed activity,
 * the modules that AppPackage creates, found by their getName(), and promises as JS holds them.
 */
public class ReactHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context;
    public final ActivityController<Activity> controller;
    public final Activity activity;
    private final Map<String, NativeModule> modules = new HashMap<>();

    public ReactHost() {
        // utilcode keeps its Application statically between tests.
        Utils.init(app);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        for (NativeModule module : new AppPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /** utilcode counts started activities statically: close what a test starts. */
    public void close() {
        controller.pause().stop().destroy();
    }

    /** What the call resolved; a rejection comes back as the Object[] of its arguments. */
    public static Object await(Consumer<Promise> call) {
        Object[] settled = new Object[1];
        call.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> settled[0] = method.getName().equals("resolve") ? args[0] : args));
        return settled[0];
    }
}
