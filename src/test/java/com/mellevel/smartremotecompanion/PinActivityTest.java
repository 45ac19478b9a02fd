package com.mellevel.smartremotecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tvhost.TvHost;

/** The PIN screen: four digits told to the service, a bar that drains for 60 s, and its ways to close. */
@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    private final List<Intent> setPins = new ArrayList<>();
    private PinActivity pinScreen;

    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setPins.add(intent);
            }
        }, new IntentFilter("set-pin"));
        pinScreen = TvHost.launch(PinActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        TvHost.reset();
    }

    @Test
    public void showsFourDigitsAndDrainsForSixtySeconds() {
        String pin = ((TextView) pinScreen.findViewById(R.id.pinText)).getText().toString();
        assertTrue(pin.matches("[1-9][0-9]{3}"));
        assertEquals(pin, setPins.get(0).getStringExtra("pin"));
        ProgressBar bar = pinScreen.findViewById(R.id.pinProgressBar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() > 59000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(bar.getProgress() <= 30000);
        assertFalse(pinScreen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(pinScreen.isFinishing());
        TvHost.step();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, setPins.size());
        assertFalse(setPins.get(1).hasExtra("pin"));
    }

    @Test
    public void dismissPinAndBackCloseTheScreen() {
        LocalBroadcastManager.getInstance(pinScreen).sendBroadcast(new Intent("dismiss-pin"));
        TvHost.step();
        assertTrue(pinScreen.isDestroyed());
        assertFalse(LocalBroadcastManager.getInstance(pinScreen).sendBroadcast(new Intent("dismiss-pin")));

        pinScreen = TvHost.launch(PinActivity.class, new Intent());
        pinScreen.onBackPressed();
        assertTrue(pinScreen.isFinishing());
    }
}
