/*
 * Does the same as the WeChat entry activity: hands its launch intent to WeChatModule.handleIntent
 * and finishes at once, so nothing is displayed.
 */
package com.lanravo.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatModule.handleIntent(getIntent());
        finish();
    }
}
