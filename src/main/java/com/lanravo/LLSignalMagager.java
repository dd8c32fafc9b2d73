/*
 * Runs Signal-protocol key setup and encryption for local users held in memory, plus a standalone
 * AES-GCM seal and open pair. loadLocalKeys or loadLocalData creates or restores a user and makes
 * it the current local user. createSession and decryptGroupMessae act as that local user, while
 * the single-message calls and encryptGroupMessae look their user up by id. A single message is
 * sealed with AES-GCM under the caller's key, and that key string travels Signal-encrypted beside
 * it; group messages use Signal sender keys directly. Keys must be loaded before prekeys, sessions
 * or messages, and resetKeys drops every user.
 */
package com.lanravo;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.groups.GroupCipher;
import org.whispersystems.libsignal.groups.GroupSessionBuilder;
import org.whispersystems.libsignal.groups.SenderKeyName;
import org.whispersystems.libsignal.groups.state.SenderKeyRecord;
import org.whispersystems.libsignal.groups.state.SenderKeyStore;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SenderKeyDistributionMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption on the Signal protocol. Each local user's state is kept in memory by user id; keys and
 * ciphertexts cross to JS as base64, structured results as JSON text.
 */
public class LLSignalMagager {
    /**
     * Sessions built by createSession and every group sender address use device 1; only the
     * single-message methods take a device id from the caller, so they must pass "1" to reach
     * sessions made here.
     */
    private static final int DEVICE_ID = 1;
    /**
     * Each user has one signed prekey, stored and looked up under this id.
     */
    private static final int SIGNED_PREKEY_ID = 1;
    /**
     * Prekeys per loadLocalPrekeys call; the random start id is drawn below Medium.MAX_VALUE minus
     * this count, so the batch's consecutive ids stay under Medium.MAX_VALUE.
     */
    private static final int PREKEY_BATCH = 100;
    /**
     * GCM tag size in bytes; aes() passes it as 128 bits, and aesEncryptMessage cuts this many
     * bytes off the end of the sealed output.
     */
    private static final int TAG_LENGTH = 16;

    /**
     * One instance per process; the Context passed to getInstance is not kept.
     */
    private static LLSignalMagager instance;

    /**
     * User id to Signal state, kept only in memory, so keys come back after a reset only through
     * loadLocalData.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * User set by the latest loadLocalKeys or loadLocalData; createSession and decryptGroupMessae
     * act as this user, and it is null after resetKeys.
     */
    private User local;

    /** One user's Signal state, with sender keys in a map: the library has no in-memory sender-key store. */
    private static class User extends InMemorySignalProtocolStore implements SenderKeyStore {
        /**
         * Sender-key state per group and sender address; a name never stored loads as a new empty
         * record, so loadSenderKey never returns null.
         */
        private final Map<SenderKeyName, SenderKeyRecord> senderKeys = new HashMap<>();

        User(IdentityKeyPair identityKeyPair, int registrationId) {
            super(identityKeyPair, registrationId);
        }

        @Override
        public void storeSenderKey(SenderKeyName name, SenderKeyRecord record) {
            // A later record for the same name replaces the earlier one.
            senderKeys.put(name, record);
        }

        @Override
        public SenderKeyRecord loadSenderKey(SenderKeyName name) {
            SenderKeyRecord record = senderKeys.get(name);
            return record != null ? record : new SenderKeyRecord();
        }
    }

    /**
     * Creates the instance lazily; synchronized so two first calls cannot create two instances.
     */
    public static synchronized LLSignalMagager getInstance(Context context) {
        if (instance == null) {
            instance = new LLSignalMagager();
        }
        return instance;
    }

    /**
     * The first call for a userId makes a fresh identity key pair, registration id and signed
     * prekey; later calls keep those keys. Either way the user becomes local, and its public and
     * private material is returned as JSON whose record fields and identityKeyPair are what
     * loadLocalData reads back.
     */
    public String loadLocalKeys(String userId) throws Exception {
        User user = users.get(userId);
        if (user == null) {
            user = new User(KeyHelper.generateIdentityKeyPair(), KeyHelper.generateRegistrationId(false));
            user.storeSignedPreKey(SIGNED_PREKEY_ID,
                    KeyHelper.generateSignedPreKey(user.getIdentityKeyPair(), SIGNED_PREKEY_ID));
            users.put(userId, user);
        }
        local = user;
        SignedPreKeyRecord signedPreKey = user.loadSignedPreKey(SIGNED_PREKEY_ID);
        return new JSONObject()
                .put("userId", userId)
                .put("registrationId", user.getLocalRegistrationId())
                .put("identityKey", encode(user.getIdentityKeyPair().getPublicKey().serialize()))
                .put("identityKeyPair", encode(user.getIdentityKeyPair().serialize()))
                .put("signedPreKey", new JSONObject()
                        .put("keyId", signedPreKey.getId())
                        .put("publicKey", encode(signedPreKey.getKeyPair().getPublicKey().serialize()))
                        .put("signature", encode(signedPreKey.getSignature()))
                        .put("record", encode(signedPreKey.serialize())))
                .toString();
    }

    /**
     * Generates and stores a fresh batch of 100 one-time prekeys each call. userId must have been
     * loaded first: an unknown id leaves user null and storePreKey fails. Each array entry is what
     * createSession takes as its prekey argument.
     */
    public String loadLocalPrekeys(String userId) throws Exception {
        User user = users.get(userId);
        JSONArray prekeys = new JSONArray();
        for (PreKeyRecord prekey : KeyHelper.generatePreKeys(
                KeyHelper.getRandomSequence(Medium.MAX_VALUE - PREKEY_BATCH), PREKEY_BATCH)) {
            user.storePreKey(prekey.getId(), prekey);
            prekeys.put(new JSONObject()
                    .put("keyId", prekey.getId())
                    .put("publicKey", encode(prekey.getKeyPair().getPublicKey().serialize()))
                    .put("record", encode(prekey.serialize())));
        }
        return prekeys.toString();
    }

    /** data: {keys: what loadLocalKeys returned, prekeys: what loadLocalPrekeys returned}. */
    public void loadLocalData(String data) throws Exception {
        // Rebuilds the user only from the identityKeyPair, registrationId and record fields, not
        // from the public ones. It replaces any user of that id, sessions included, and becomes
        // local.
        JSONObject json = new JSONObject(data);
        JSONObject keys = json.getJSONObject("keys");
        User user = new User(new IdentityKeyPair(decode(keys.getString("identityKeyPair"))),
                keys.getInt("registrationId"));
        SignedPreKeyRecord signedPreKey = new SignedPreKeyRecord(
                decode(keys.getJSONObject("signedPreKey").getString("record")));
        user.storeSignedPreKey(signedPreKey.getId(), signedPreKey);
        // optJSONArray yields null when prekeys is absent, and the loop condition then runs no
        // iteration.
        JSONArray prekeys = json.optJSONArray("prekeys");
        for (int i = 0; prekeys != null && i < prekeys.length(); i++) {
            PreKeyRecord prekey = new PreKeyRecord(decode(prekeys.getJSONObject(i).getString("record")));
            user.storePreKey(prekey.getId(), prekey);
        }
        users.put(keys.getString("userId"), user);
        local = user;
    }

    /**
     * Drops every user with its sessions and sender keys; loading an id afterwards creates new
     * keys.
     */
    public void resetKeys() {
        users.clear();
        local = null;
    }

    /**
     * Builds an outgoing session from the local user to userId at device 1 from the other's
     * published keys; signedPreKey and prekey are JSON objects as loadLocalKeys and
     * loadLocalPrekeys emit them. process checks the signed prekey's signature against
     * identityKey, so a key that does not match or cannot be parsed throws, and no session is
     * stored.
     */
    public void createSession(String userId, String registrationId, String identityKey, String signedPreKey,
            String prekey) throws Exception {
        JSONObject signed = new JSONObject(signedPreKey);
        JSONObject oneTime = new JSONObject(prekey);
        PreKeyBundle bundle = new PreKeyBundle(Integer.parseInt(registrationId), DEVICE_ID,
                oneTime.getInt("keyId"), Curve.decodePoint(decode(oneTime.getString("publicKey")), 0),
                signed.getInt("keyId"), Curve.decodePoint(decode(signed.getString("publicKey")), 0),
                decode(signed.getString("signature")), new IdentityKey(decode(identityKey), 0));
        new SessionBuilder(local, new SignalProtocolAddress(userId, DEVICE_ID)).process(bundle);
    }

    /**
     * Needs a session from senderId to the receiver's address. Only aesKey goes through Signal;
     * the message itself is sealed with AES-GCM under that key. The JSON result holds the sealed
     * message and, as a JSON string inside it, the Signal message type and base64 body.
     */
    public String encryptSingleMessae(String senderId, String senderDeviceId, String receiverId,
            String receiverDeviceId, String aesKey, String message) throws Exception {
        SignalProtocolAddress receiver = new SignalProtocolAddress(receiverId, Integer.parseInt(receiverDeviceId));
        CiphertextMessage key = new SessionCipher(users.get(senderId), receiver).encrypt(aesKey.getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("aesEncryptMessage", aesEncryptMessage(aesKey, 0, 0, message))
                .put("receipient", new JSONObject()
                        .put("type", key.getType())
                        .put("body", encode(key.serialize()))
                        .toString())
                .toString();
    }

    /** With no receipient, the sender reads its own copy and aesKey is the key. */
    public String decryptSingleMessae(String senderId, String senderDeviceId, String receiverId,
            String receiverDeviceId, String aesKey, String aesEncryptMessage, String receipient) throws Exception {
        // Without receipient, the caller's own key opens the message. Otherwise the AES key is
        // first recovered from the Signal message, so the aesKey argument is then ignored.
        String key = aesKey;
        if (receipient != null && !receipient.isEmpty()) {
            JSONObject signal = new JSONObject(receipient);
            byte[] body = decode(signal.getString("body"));
            SessionCipher cipher = new SessionCipher(users.get(receiverId),
                    new SignalProtocolAddress(senderId, Integer.parseInt(senderDeviceId)));
            // The type picks the parser: a prekey message sets up the receiver's session while it
            // decrypts, which lets the receiver reply without createSession; other types need that
            // session already.
            byte[] plain = signal.getInt("type") == CiphertextMessage.PREKEY_TYPE
                    ? cipher.decrypt(new PreKeySignalMessage(body))
                    : cipher.decrypt(new SignalMessage(body));
            key = new String(plain, StandardCharsets.UTF_8);
        }
        JSONObject aes = new JSONObject(aesEncryptMessage);
        return aesDecryptMessage(key, aes.getString("message"), 0, 0, aes.getString("tag"));
    }

    /**
     * Creates the sender's key for groupId on the first call and reuses it after, returning its
     * distribution message in d beside the ciphertext. A member processes d once, then reads later
     * messages from this sender without it. Despite the field name, this ciphertext comes from
     * GroupCipher, not from aesEncryptMessage.
     */
    public String encryptGroupMessae(String senderId, String groupId, String message) throws Exception {
        User sender = users.get(senderId);
        SenderKeyName name = new SenderKeyName(groupId, new SignalProtocolAddress(senderId, DEVICE_ID));
        SenderKeyDistributionMessage distribution = new GroupSessionBuilder(sender).create(name);
        byte[] ciphertext = new GroupCipher(sender, name).encrypt(message.getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("d", encode(distribution.serialize()))
                .put("aesEncryptMessage", encode(ciphertext))
                .toString();
    }

    public String decryptGroupMessae(String senderId, String groupId, String distribution, String aesEncryptMessage)
            throws Exception {
        // Decrypts as the local user, so the reading member's keys must be loaded last. A
        // non-empty distribution installs the sender's key state first.
        SenderKeyName name = new SenderKeyName(groupId, new SignalProtocolAddress(senderId, DEVICE_ID));
        if (distribution != null && !distribution.isEmpty()) {
            new GroupSessionBuilder(local).process(name, new SenderKeyDistributionMessage(decode(distribution)));
        }
        byte[] plain = new GroupCipher(local, name).decrypt(decode(aesEncryptMessage));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * The JCE GCM output is the ciphertext followed by the 16-byte tag. A 6-byte message gives 22
     * sealed bytes and split 6, so message holds bytes 0 to 5 and tag holds bytes 6 to 21.
     */
    public String aesEncryptMessage(String Key, int IV, int Counter, String message) throws Exception {
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, Key, IV, Counter).doFinal(message.getBytes(StandardCharsets.UTF_8));
        int split = sealed.length - TAG_LENGTH;
        return new JSONObject()
                .put("message", encode(Arrays.copyOf(sealed, split)))
                .put("tag", encode(Arrays.copyOfRange(sealed, split, sealed.length)))
                .toString();
    }

    public String aesDecryptMessage(String Key, String message, int IV, int Counter, String tag) throws Exception {
        // Feeds ciphertext then tag, rebuilding the concatenation that encryption produced. GCM
        // decryption holds its input until doFinal checks the tag, so the ignored update result
        // loses nothing, and a wrong tag, key, IV or counter throws.
        Cipher cipher = aes(Cipher.DECRYPT_MODE, Key, IV, Counter);
        cipher.update(decode(message));
        return new String(cipher.doFinal(decode(tag)), StandardCharsets.UTF_8);
    }

    /** AES-GCM under the base64 key; the 12-byte nonce is IV and Counter, big-endian, zero-padded. */
    private static Cipher aes(int mode, String key, int iv, int counter) throws Exception {
        // IV 7 and counter 1, for example, give nonce bytes 00 00 00 07 00 00 00 01 00 00 00 00.
        byte[] nonce = ByteBuffer.allocate(12).putInt(iv).putInt(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The decoded key must be 16, 24 or 32 bytes, or init throws.
        cipher.init(mode, new SecretKeySpec(decode(key), "AES"), new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        return cipher;
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP leaves no line breaks, so each value stays a single JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
