package com.theweflex.react;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WeChat's React Native module and SDK, a sign-in and payment service that is not
 * rebuilt here. It only keeps the intents handed to it, so a caller can see them.
 */
public class WeChatModule {
    public static final List<Intent> handledIntents = new ArrayList<>();

    public static void handleIntent(Intent intent) {
        handledIntents.add(intent);
    }
}
