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
    private static final String AES_KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    private ReactHost host;
    private SignalModule signal;

    @Before
    public void setUp() {
        host = new ReactHost();
        signal = host.module("SignalMagager");
        signal.resetKeys();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String keys(String userId) {
        return (String) await(p -> signal.loadLocalKeys(userId, p));
    }

    private String prekeys(String userId) {
        return (String) await(p -> signal.loadLocalPrekeys(userId, p));
    }

    /** The local user (named by the last loadLocalKeys) builds a session from the other's published values. */
    private void session(String keys, String prekeys, int prekey) throws Exception {
        JSONObject k = new JSONObject(keys);
        signal.createSession(k.getString("userId"), String.valueOf(k.getInt("registrationId")),
                k.getString("identityKey"), k.getJSONObject("signedPreKey").toString(),
                new JSONArray(prekeys).getJSONObject(prekey).toString());
    }

    private JSONObject send(String from, String to, String message) throws Exception {
        return new JSONObject((String) await(p -> signal.encryptSingleMessae(from, "1", to, "1", AES_KEY, message, p)));
    }

    private Object read(String from, String to, JSONObject sent) throws Exception {
        String message = sent.getString("aesEncryptMessage");
        String receipient = sent.getString("receipient");
        return await(p -> signal.decryptSingleMessae(from, "1", to, "1", "", message, receipient, p));
    }

    @Test
    public void singleMessagesGoBothWays() throws Exception {
        String b = keys("B");
        String bPrekeys = prekeys("B");
        String a = keys("A");
        session(b, bPrekeys, 0);

        JSONObject first = send("A", "B", "hello B");
        assertEquals("hello B", read("A", "B", first));
        String ownCopy = first.getString("aesEncryptMessage");
        assertEquals("hello B", await(p -> signal.decryptSingleMessae("A", "1", "B", "1", AES_KEY, ownCopy, null, p)));
        assertEquals("hi A", read("B", "A", send("B", "A", "hi A")));
        assertEquals("again B", read("A", "B", send("A", "B", "again B")));
        assertEquals("again A", read("B", "A", send("B", "A", "again A")));
    }

    @Test
    public void groupMessagesReachEveryMember() throws Exception {
        keys("B");
        keys("C");
        keys("A");
        JSONObject first = new JSONObject((String) await(p -> signal.encryptGroupMessae("A", "g1", "to all", p)));
        JSONObject second = new JSONObject((String) await(p -> signal.encryptGroupMessae("A", "g1", "once more", p)));

        String d = first.getString("d");
        String toAll = first.getString("aesEncryptMessage");
        String onceMore = second.getString("aesEncryptMessage");
        for (String member : new String[] {"B", "C"}) {
            keys(member);
            assertEquals("to all", await(p -> signal.decryptGroupMessae("A", "g1", d, toAll, p)));
            assertEquals("once more", await(p -> signal.decryptGroupMessae("A", "g1", null, onceMore, p)));
        }
    }

    @Test
    public void aesRoundTripFailsOnAChangedTag() throws Exception {
        JSONObject sealed = new JSONObject((String) await(p -> signal.aesEncryptMessage(AES_KEY, 7, 1, "secret", p)));
        String message = sealed.getString("message");
        String tag = sealed.getString("tag");
        assertEquals("secret", await(p -> signal.aesDecryptMessage(AES_KEY, message, 7, 1, tag, p)));

        String changed = (tag.charAt(0) == 'A' ? "B" : "A") + tag.substring(1);
        assertNull(await(p -> signal.aesDecryptMessage(AES_KEY, message, 7, 1, changed, p)));
        assertNull(await(p -> signal.aesDecryptMessage(AES_KEY, message, 7, 2, tag, p)));
    }

    @Test
    public void savedKeysComeBackAfterReset() throws Exception {
        String b = keys("B");
        String bPrekeys = prekeys("B");
        String a = keys("A");
        String aPrekeys = prekeys("A");

        signal.resetKeys();
        assertNotEquals(new JSONObject(b).getString("identityKey"), new JSONObject(keys("B")).getString("identityKey"));

        signal.loadLocalData(new JSONObject().put("keys", new JSONObject(b)).put("prekeys", new JSONArray(bPrekeys))
                .toString());
        signal.loadLocalData(new JSONObject().put("keys", new JSONObject(a)).put("prekeys", new JSONArray(aPrekeys))
                .toString());
        session(b, bPrekeys, 1);
        assertEquals("still you", read("A", "B", send("A", "B", "still you")));
    }

    @Test
    public void malformedIdentityBuildsNoSession() throws Exception {
        String b = keys("B");
        String bPrekeys = prekeys("B");
        keys("A");
        JSONObject k = new JSONObject(b);
        signal.createSession("B", String.valueOf(k.getInt("registrationId")), "bm90IGEga2V5",
                k.getJSONObject("signedPreKey").toString(), new JSONArray(bPrekeys).getJSONObject(0).toString());

        assertNull(await(p -> signal.encryptSingleMessae("A", "1", "B", "1", AES_KEY, "lost", p)));
    }
}
