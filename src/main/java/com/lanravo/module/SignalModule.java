/*
 * Forwards key loading, session creation, and AES and message encryption calls from JavaScript to
 * the LLSignalMagager held in a field, under the bridge name SignalMagager. Void methods only log
 * failures. Promise methods resolve with the manager's result, or with null on any exception, so
 * JavaScript never sees a rejection and has to treat null as failure. Arguments always pass
 * through in the order received.
 */
package com.lanravo.module;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.LLSignalMagager;

public class SignalModule extends ReactContextBaseJavaModule {
    /**
     * Obtained once in the constructor from getInstance with the React context, and used by every
     * bridge call on this module.
     */
    LLSignalMagager signalMagager;

    @Override
    public String getName() {
        return "SignalMagager";
    }

    public SignalModule(ReactApplicationContext reactContext) {
        super(reactContext);
        signalMagager = LLSignalMagager.getInstance(reactContext);
    }

    @ReactMethod
    public void loadLocalData(String data) {
        try {
            // A failure to load is only printed, and JavaScript gets no result to check.
            signalMagager.loadLocalData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void resetKeys() {
        try {
            // Like the other void calls, errors here are logged and never reported back.
            signalMagager.resetKeys();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void loadLocalKeys(String userId, Promise promise) {
        try {
            promise.resolve(signalMagager.loadLocalKeys(userId));
        } catch (Exception e) {
            e.printStackTrace();
            // Resolving null instead of rejecting means an awaiting caller gets a value rather
            // than an exception, and must compare against null.
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void loadLocalPrekeys(String userId, Promise promise) {
        try {
            promise.resolve(signalMagager.loadLocalPrekeys(userId));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void createSession(String userId, String registrationId, String identityKey, String signedPreKey,
            String prekey) {
        try {
            signalMagager.createSession(userId, registrationId, identityKey, signedPreKey, prekey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void aesEncryptMessage(String Key, int IV, int Counter, String message, Promise promise) {
        try {
            // Key, IV, Counter and message reach the manager in that order, and the result comes
            // back as is.
            promise.resolve(signalMagager.aesEncryptMessage(Key, IV, Counter, message));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void aesDecryptMessage(String Key, String message, int IV, int Counter, String tag, Promise promise) {
        try {
            promise.resolve(signalMagager.aesDecryptMessage(Key, message, IV, Counter, tag));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void encryptSingleMessae(String senderId, String senderDeviceId, String receiverId, String receiverDeviceId,
            String aesKey, String message, Promise promise) {
        try {
            promise.resolve(signalMagager.encryptSingleMessae(senderId, senderDeviceId, receiverId, receiverDeviceId,
                    aesKey, message));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void decryptSingleMessae(String senderId, String senderDeviceId, String receiverId, String receiverDeviceId,
            String aesKey, String aesEncryptMessage, String receipient, Promise promise) {
        try {
            promise.resolve(signalMagager.decryptSingleMessae(senderId, senderDeviceId, receiverId, receiverDeviceId,
                    aesKey, aesEncryptMessage, receipient));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void encryptGroupMessae(String senderId, String groupId, String message, Promise promise) {
        try {
            promise.resolve(signalMagager.encryptGroupMessae(senderId, groupId, message));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void decryptGroupMessae(String senderId, String groupId, String distribution, String aesEncryptMessage,
            Promise promise) {
        try {
            promise.resolve(signalMagager.decryptGroupMessae(senderId, groupId, distribution, aesEncryptMessage));
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }
}
