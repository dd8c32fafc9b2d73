/*
 * Checks the Signal module end to end with several users held by one module, switching the local
 * user by loading its keys again. Helpers turn promise results back into JSON and relay a single
 * message from encryption to decryption. Tests cover sessions and replies, group sender keys, AES
 * tag checking, and restoring saved keys after a reset.
 */
package com.lanravo;

import static com.lanravo.ReactHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.lanravo.module.SignalModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalModuleTest {
    /**
     * A base64 AES key used as aesKey by the single-message and AES tests.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    private ReactHost host;
    private SignalModule signal;

    @Before
    public void setUp() {
        host = new ReactHost();
        signal = host.module("SignalMagager");
        // Clears any users left in the module's key state, so each test starts with none.
        signal.resetKeys();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private JSONObject keys(String userId) throws Exception {
        return new JSONObject((String) await(p -> signal.loadLocalKeys(userId, p)));
    }

    private JSONArray prekeys(String userId) throws Exception {
        return new JSONArray((String) await(p -> signal.loadLocalPrekeys(userId, p)));
    }

    /** The local user builds a session from the other's published keys and one of its prekeys. */
    private void session(JSONObject keys, String identityKey, JSONObject prekey) throws Exception {
        // getString turns the numeric registrationId and the nested signedPreKey object into the
        // text createSession expects.
        signal.createSession(keys.getString("userId"), keys.getString("registrationId"), identityKey,
                keys.getString("signedPreKey"), prekey.toString());
    }

    /** What the receiver reads of a message from the sender, or null. */
    private Object relay(String from, String to, String message) throws Exception {
        // Both steps use device "1", and the receiver gets an empty aesKey, so any text it reads
        // comes from the key carried in receipient.
        Object sent = await(p -> signal.encryptSingleMessae(from, "1", to, "1", KEY, message, p));
        if (sent == null)
            return null;
        JSONObject json = new JSONObject((String) sent);
        return await(p -> signal.decryptSingleMessae(from, "1", to, "1", "", json.optString("aesEncryptMessage"),
                json.optString("receipient"), p));
    }

    @Test
    public void singleMessagesGoBothWaysOnlyOverASession() throws Exception {
        JSONObject b = keys("B");
        JSONArray bPrekeys = prekeys("B");
        JSONObject c = keys("C");
        JSONArray cPrekeys = prekeys("C");
        keys("A");
        session(c, "bm90IGEga2V5", cPrekeys.getJSONObject(0));
        // C's session was offered an identity key that is not C's, so the relay is expected to
        // yield null.
        assertNull(relay("A", "C", "lost"));
        session(b, b.getString("identityKey"), bPrekeys.getJSONObject(0));
        // A's first message is a prekey message; decrypting it gives B a session back to A, so B
        // can reply without createSession.
        assertEquals("hello B", relay("A", "B", "hello B"));
        assertEquals("hi A", relay("B", "A", "hi A"));
        assertEquals("again B", relay("A", "B", "again B"));
        assertEquals("again A", relay("B", "A", "again A"));

        String sent = new JSONObject((String) await(p -> signal.encryptSingleMessae("A", "1", "B", "1", KEY, "mine", p)))
                .getString("aesEncryptMessage");
        // With receipient null, the sender opens its own copy directly with KEY.
        assertEquals("mine", await(p -> signal.decryptSingleMessae("A", "1", "B", "1", KEY, sent, null, p)));
    }

    @Test
    public void groupMessagesReachEveryMember() throws Exception {
        keys("B");
        keys("C");
        keys("A");
        // Members decrypt as the local user, so each member's keys are reloaded before its reads;
        // only the first message's d is passed, and the second is read with none.
        JSONObject first = new JSONObject((String) await(p -> signal.encryptGroupMessae("A", "g1", "to all", p)));
        JSONObject second = new JSONObject((String) await(p -> signal.encryptGroupMessae("A", "g1", "once more", p)));
        for (String member : new String[] {"B", "C"}) {
            keys(member);
            assertEquals("to all", await(p -> signal.decryptGroupMessae("A", "g1", first.optString("d"),
                    first.optString("aesEncryptMessage"), p)));
            assertEquals("once more", await(p -> signal.decryptGroupMessae("A", "g1", null,
                    second.optString("aesEncryptMessage"), p)));
        }
    }

    @Test
    public void aesRoundTripFailsOnAChangedTag() throws Exception {
        // IV 7 and counter 1 must be the same when sealing and opening.
        JSONObject sealed = new JSONObject((String) await(p -> signal.aesEncryptMessage(KEY, 7, 1, "secret", p)));
        String message = sealed.getString("message");
        String tag = sealed.getString("tag");
        assertEquals("secret", await(p -> signal.aesDecryptMessage(KEY, message, 7, 1, tag, p)));
        // Changing the first base64 character changes the tag's first byte, so GCM verification
        // fails and the result is expected to be null.
        String changed = (tag.startsWith("A") ? "B" : "A") + tag.substring(1);
        assertNull(await(p -> signal.aesDecryptMessage(KEY, message, 7, 1, changed, p)));
    }

    @Test
    public void savedKeysComeBackAfterReset() throws Exception {
        JSONObject b = keys("B");
        JSONArray bPrekeys = prekeys("B");
        JSONObject a = keys("A");
        signal.resetKeys();
        // After reset, loading B again yields a new identity key.
        assertNotEquals(b.getString("identityKey"), keys("B").getString("identityKey"));

        signal.loadLocalData(new JSONObject().put("keys", b).put("prekeys", bPrekeys).toString());
        // Restoring B with its prekeys, then A without any, leaves A local; A then uses B's second
        // saved prekey, which B's restored store still holds.
        signal.loadLocalData(new JSONObject().put("keys", a).toString());
        session(b, b.getString("identityKey"), bPrekeys.getJSONObject(1));
        assertEquals("still you", relay("A", "B", "still you"));
    }

}
