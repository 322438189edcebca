/*
 * Shows a game wiring up the SDK: onCreate initialises it with the app id, registers one callback
 * each for login, time checks and payment, then starts login. Each callback only records what it
 * receives in a field.
 */
package com.obnedex.sdk;

import android.app.Activity;
import android.os.Bundle;

/** The example: a game's Activity that starts the SDK and keeps what it hands back. */
public class ExampleGameActivity extends Activity {
    static final int APP_ID = 1001;
    ObneDexMain sdk;
    LoginResult login;
    PayResult paid;
    int timeChecks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = ObneDexMain.init(APP_ID, this);
        sdk.onLogin(new GameCallback() {
            @Override
            public void success(LoginResult result) {
                login = result;
            }
        });
        sdk.onCheckTime(new GameCallback() {
            @Override
            public void success(LoginResult result) {
                timeChecks++;
            }
        });
        sdk.onPay(new GameCallback() {
            @Override
            public void success(PayResult msg) {
                paid = msg;
            }
        });
        sdk.toLogin();
    }

    /**
     * Adapter that gives every Callback method an empty body, so each anonymous callback above
     * overrides just the one method it needs. The time-check callback overrides the LoginResult
     * variant.
     */
    private abstract static class GameCallback implements Callback {
        @Override
        public void success(LoginResult result) {}

        @Override
        public void success(PayResult msg) {}

        @Override
        public void failed() {}
    }
}
