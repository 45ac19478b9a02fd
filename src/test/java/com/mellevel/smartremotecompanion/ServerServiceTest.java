package com.mellevel.smartremotecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import tvhost.TvHost;

/** The service's jobs from the start: the TV's answers, HTTPS and the phone's WebSocket commands. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    private MainActivity main;

    @Before
    public void setUp() {
        System.setProperty("tv.sw", "AN_V00.026"); // PINs off, but where a test turns them on
    }

    @After
    public void tearDown() throws Exception {
        TvHost.reset();
        System.clearProperty("tv.sw");
        System.clearProperty("tv.display");
    }

    private Phone start() throws Exception {
        main = TvHost.launch(MainActivity.class, new Intent());
        assertTrue(TvHost.runUntil(() -> TvHost.service(ServerService.class) != null
                && TvHost.service(ServerService.class).server != null));
        return new Phone();
    }

    @Test
    public void startRunsInTheForegroundAndStartsTheServerOnTheTvsAnswer() throws Exception {
        start();
        ServerService service = TvHost.service(ServerService.class);
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("smartremote", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(service.server.isAlive());
    }

    @Test
    public void serverThatCannotTakeItsPortIsNotReportedAsRunning() throws Exception {
        try (ServerSocket taken = new ServerSocket(8080)) {
            main = TvHost.launch(MainActivity.class, new Intent());
            assertTrue(TvHost.runUntil(() -> TvHost.service(ServerService.class) != null));
            TvHost.run(500);
        }
        assertNull(TvHost.service(ServerService.class).server);
        assertEquals(View.GONE, main.findViewById(R.id.ios).getVisibility());
    }

    @Test
    public void destroyedServiceStopsTheServerAndItsReceivers() throws Exception {
        start();
        ServerService service = TvHost.service(ServerService.class);
        service.onDestroy();
        assertFalse(service.server.isAlive());
        assertFalse(LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("remove-device")));
    }

    @Test
    public void httpsAnswersPlatformInfoWithCompanionVersionAndJdoeElsewhere() throws Exception {
        Phone phone = start();
        JSONObject info = new JSONObject(phone.get("/get-platform-info")).getJSONObject("response");
        assertEquals("Grundig", info.getString("br"));
        assertEquals("1.13", info.getString("cmpSw"));
        assertEquals("JDOE", phone.get("/anything-else"));
    }

    @Test
    public void heartbeatIsAnswered() throws Exception {
        JSONObject answer = start().connect().ask(7, "heartbeat", new JSONObject());
        assertEquals("7", answer.getString("commandId"));
        assertTrue(answer.getBoolean("response"));
    }

    @Test
    public void applicationListsCarryBannersAndLeaveTwoActivitiesOut() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName excluded = new ComponentName(pkg, "com.mellevel.tvcarehub.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(excluded);
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(excluded, leanback);
        Phone phone = start().connect();

        JSONArray apps = phone.ask(1, "get-application-list", new JSONObject()).getJSONArray("response");
        assertEquals(1, apps.length());
        assertEquals(MainActivity.class.getName(), apps.getJSONObject(0).getString("actNam"));
        byte[] banner = Base64.decode(apps.getJSONObject(0).getString("ban"), Base64.DEFAULT);
        assertEquals(320, BitmapFactory.decodeByteArray(banner, 0, banner.length).getWidth());

        JSONArray plain = phone.ask(2, "get-application-list-without-banner", new JSONObject()).getJSONArray("response");
        assertEquals(2, plain.length());
        assertFalse(plain.getJSONObject(0).has("ban"));
    }

    @Test
    public void channelAndProgrammeListsComeBackThroughTheSharedFile() throws Exception {
        Phone phone = start().connect();
        JSONObject channels = phone.ask(3, "get-channel-list", new JSONObject());
        assertEquals(3, channels.getInt("commandId"));
        assertEquals("News 24", channels.getJSONArray("response").getJSONObject(0).getString("chNam"));
        JSONArray programmes = phone.ask(4, "get-program-list", new JSONObject().put("chId", 2)).getJSONArray("response");
        assertEquals("Match Day", programmes.getJSONObject(0).getString("evNam"));
        JSONObject details = phone.ask(5, "get-program-details", new JSONObject().put("evId", 12)).getJSONObject("response");
        assertEquals("The day in review.", details.getString("desc"));
    }

    @Test
    public void keyPressesAreNotAwaitedAndOtherCommandsReturnTheTvsAnswer() throws Exception {
        Phone phone = start().connect();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        phone.send(1, "on-rc-input", new JSONObject().put("key", "RC_POWER"));
        assertEquals("2", phone.ask(2, "heartbeat", new JSONObject()).getString("commandId"));
        assertTrue(TvHost.runUntil(() -> ShadowDisplay.getDefaultDisplay().getState() == Display.STATE_ON));

        JSONObject answer = phone.ask(3, "set-volume", new JSONObject().put("level", 5));
        assertEquals(3, answer.getInt("commandId"));
        assertEquals(5, answer.getJSONObject("arguments").getInt("level"));
    }

    @Test
    public void phoneConnectingWhileTheDisplayIsOffPowersTheTvOn() throws Exception {
        System.setProperty("tv.display", "off");
        Phone phone = start();
        assertEquals(Display.STATE_OFF, ShadowDisplay.getDefaultDisplay().getState());
        phone.connect();
        assertTrue(TvHost.runUntil(() -> ShadowDisplay.getDefaultDisplay().getState() == Display.STATE_ON));
    }

    @Test
    public void pinPairingAcceptsTheShownPinAndRefusesOthers() throws Exception {
        System.setProperty("tv.sw", "AN_V00.027");
        Phone phone = start().connect();
        JSONObject unknown = new JSONObject().put("uuid", "phone-1").put("pin", "0000").put("name", "Pixel");
        assertFalse(phone.ask(1, "check-pin", unknown).getBoolean("response"));
        assertTrue(TvHost.runUntil(phone.closed::isDone));
        assertTrue(TvHost.runUntil(() -> TvHost.foreground() instanceof PinActivity));
        PinActivity pinScreen = (PinActivity) TvHost.foreground();
        String pin = ((TextView) pinScreen.findViewById(R.id.pinText)).getText().toString();

        phone = new Phone().connect();
        assertFalse(phone.ask(2, "check-pin", unknown.put("pin", pin.equals("1000") ? "1001" : "1000"))
                .getBoolean("response"));
        assertTrue(TvHost.runUntil(phone.closed::isDone));
        phone = new Phone().connect();
        assertTrue(phone.ask(2, "check-pin", unknown.put("pin", pin)).getBoolean("response"));
        assertTrue(TvHost.runUntil(pinScreen::isDestroyed));
        assertTrue(phone.ask(3, "heartbeat", new JSONObject()).getBoolean("response"));
        LinearLayout rows = main.findViewById(R.id.deviceList);
        assertEquals("Pixel", ((TextView) rows.getChildAt(0).findViewById(R.id.deviceName)).getText());

        Phone unpaired = new Phone().connect();
        assertNull(unpaired.ask(5, "heartbeat", new JSONObject()));
        assertEquals(1008, (int) unpaired.closed.join());
    }
}
