/*
 * Shows a random four-digit PIN with a progress bar that shrinks over 60 seconds, then closes
 * itself. On creation it registers for "dismiss-pin", which also closes it, and broadcasts the PIN
 * as "set-pin" with a "pin" extra. Whichever path ends the activity, onDestroy cancels the timer
 * and sends "set-pin" again with no "pin" extra.
 */
package com.mellevel.smartremotecompanion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.SecureRandom;

/**
 * Pin activity which shows a pin
 */
public class PinActivity extends Activity {
    /**
     * In milliseconds; used both as the timer length and as the progress maximum, so progress
     * equals the time left.
     */
    private static final int countDownTime = 60000;

    private CountDownTimer timer;

    /**
     * Broadcast receiver of PinActivity
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "dismiss-pin" broadcast closes the dialog, and its extras are not read.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismissing pin dialog message came
        IntentFilter intentFilter = new IntentFilter("dismiss-pin");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        setContentView(R.layout.activity_pin);

        final TextView pinText = findViewById(R.id.pinText);
        final ProgressBar pinProgressBar = findViewById(R.id.pinProgressBar);
        pinProgressBar.setProgress(0);
        pinProgressBar.setMax(countDownTime);
        // nextInt(9000) gives 0 to 8999, and adding 1000 makes 1000 to 9999, so the PIN has four
        // digits; a draw of 0 gives "1000".
        String pin = Integer.toString(new SecureRandom().nextInt(9000) + 1000);
        pinText.setText(pin);

        // Get resource by id of title divider and change its color
        View titleDivider = findViewById(getResources().getIdentifier("android:id/titleDivider",
                null, null));
        // The null check covers themes that have no title divider.
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getColor(R.color.button_normal));
        }

        // Broadcast the pin
        Intent intent = new Intent();
        intent.setAction("set-pin");
        intent.putExtra("pin", pin);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


        // Ticks every 50 ms; the first tick sets the bar to nearly full from the initial 0, and it
        // then shrinks toward 0 until onFinish closes the activity.
        timer = new CountDownTimer(countDownTime, 50) {
            public void onTick(long millisUntilFinished) {
                pinProgressBar.setProgress((int) millisUntilFinished);
            }
            public void onFinish() {
                finish();
            }
        }.start();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Needed when the dialog is closed early by Back or "dismiss-pin", so ticks do not keep
        // updating a destroyed view.
        timer.cancel();
        // Reset the initial value of the pin
        Intent intent = new Intent();
        // Has no "pin" extra, so receivers of "set-pin" find it absent after the dialog is gone.
        intent.setAction("set-pin");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        super.onDestroy();
    }

}
