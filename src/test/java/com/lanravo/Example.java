/*
 * Calls one method on each of the five native modules through ReactHost, the way JS would, and
 * prints what each resolves or starts. It asserts nothing, so it only shows how the modules are
 * used.
 */
package com.lanravo;

import static com.lanravo.ReactHost.await;
import static org.robolectric.Shadows.shadowOf;

import com.lanravo.module.AppIntentModule;
import com.lanravo.module.AppModule;
import com.lanravo.module.AppUtilModule;
import com.lanravo.module.SignalModule;
import com.lanravo.module.SoftInputModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example, run only when named: each module found by its getName() and called as JS calls it. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        ReactHost host = new ReactHost();
        AppIntentModule intents = host.module("AppIntentAndroid");
        // sendSmsTo resolves its promise, and the composer intent is recorded as started from the
        // resumed activity.
        System.out.println("AppIntentAndroid.sendSmsTo: " + await(p -> intents.sendSmsTo("5550123", "hi", p)) + ", "
                + shadowOf(host.activity).getNextStartedActivity());
        AppModule app = host.module("AppModule");
        app.startForegroundService("Sync", "Running");
        // Robolectric only records the service intent; the service itself does not run here.
        System.out.println("AppModule.startForegroundService: " + shadowOf(host.app).getNextStartedService());
        AppUtilModule util = host.module("AppUtilModule");
        System.out.println("AppUtilModule: " + util.getConstants() + ", existGooglePlay " + await(util::existGooglePlay)
                + ", isNotificationEnabled " + await(util::isNotificationEnabled));
        SignalModule signal = host.module("SignalMagager");
        // loadLocalKeys makes alice known and local, which encryptGroupMessae on the next line
        // needs.
        System.out.println("SignalMagager.loadLocalKeys: " + await(p -> signal.loadLocalKeys("alice", p)));
        System.out.println("SignalMagager.encryptGroupMessae: " + await(p -> signal.encryptGroupMessae("alice", "g", "hi", p)));
        SoftInputModule softInput = host.module("SoftInputModeAndroid");
        // 0x12 is adjustResize combined with stateHidden, the same value ModulesTest builds from
        // the module's constants.
        softInput.setMode(0x12);
        System.out.println("SoftInputModeAndroid.setMode: " + host.activity.getWindow().getAttributes().softInputMode);
        // Closes the activity so the next test starts from a clean state.
        host.close();
    }
}
