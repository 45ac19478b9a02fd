package com.mellevel.smartremotecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tvhost.TvHost;

/** The main screen's jobs, with the TV's answers from the start or as the service broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        TvHost.reset();
        System.clearProperty("tv.brand");
        System.clearProperty("tv.service");
    }

    private void start() {
        main = TvHost.launch(MainActivity.class, new Intent());
        assertTrue(TvHost.runUntil(() -> view(R.id.progressBar).getVisibility() == View.GONE));
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String message() {
        return ((TextView) view(R.id.mainMessage)).getText().toString();
    }

    private void status(Intent intent) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent.setAction("update-ui-intent"));
        TvHost.step();
    }

    @Test
    public void serviceOkShowsTheRunningTextAndQrButtons() {
        start();
        assertEquals("Smart Remote TV Service is running.\n"
                + "Everything works. Scan a QR code to get Smart Remote on your phone.", message());
        assertEquals(View.VISIBLE, view(R.id.ios).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.android).getVisibility());
        assertEquals(View.GONE, view(R.id.playStore).getVisibility());
    }

    @Test
    public void wrongBrandNamesTheAppForTheReportedBrand() {
        start();
        String[][] cases = {{"mellevel", "Mellevel TV Sunucusu"}, {"grundig", "Grundig TV Service"},
                {"beko", "Beko TV Service"}};
        for (String[] brandAndApp : cases) {
            status(new Intent().putExtra("status", "wrong-brand").putExtra("brand", brandAndApp[0]));
            assertEquals("Smart Remote TV Service cannot start.\nThis TV needs " + brandAndApp[1]
                    + ". Get it from Play Store.", message());
            assertEquals(View.VISIBLE, view(R.id.playStore).getVisibility());
        }
    }

    @Test
    public void wrongBrandFromTheTvOpensItsStoreLinkAndWithoutBrandStaysGeneric() throws Exception {
        start();
        status(new Intent().putExtra("status", "wrong-brand"));
        assertEquals("Smart Remote TV Service cannot start.\n"
                + "This app does not match the brand of this TV.", message());
        assertEquals(View.GONE, view(R.id.playStore).getVisibility());
        view(R.id.playStore).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        TvHost.reset();

        System.setProperty("tv.brand", "Beko");
        start();
        assertTrue(message().contains("Beko TV Service"));
        view(R.id.playStore).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.mellevel.smartremotecompanion.beko",
                store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void missingTvServiceAndRefusingTvServiceHaveTheirTexts() throws Exception {
        System.setProperty("tv.service", "absent");
        start();
        assertEquals("Smart Remote TV Service cannot start.\n"
                + "This TV has no platform service for the remote.", message());
        TvHost.reset();

        System.setProperty("tv.service", "refusing");
        start();
        assertEquals("Smart Remote TV Service cannot start.\n"
                + "The Grundig TV software is too old. Please update it.", message());
        assertEquals(View.GONE, view(R.id.ios).getVisibility());
    }

    @Test
    public void qrPagesShowTheBrandsImageAndReturnByButtonOrBack() {
        start();
        view(R.id.ios).performClick();
        assertEquals(View.VISIBLE, view(R.id.qrLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.contentLayout).getVisibility());
        assertEquals("Smart Remote - iOS", ((TextView) view(R.id.qrAppName)).getText().toString());
        assertEquals(R.drawable.qr_grundig_ios,
                shadowOf(((ImageView) view(R.id.qrImage)).getDrawable()).getCreatedFromResId());
        view(R.id.qrBackButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.contentLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.qrLayout).getVisibility());

        view(R.id.android).performClick();
        assertEquals("Smart Remote - Android", ((TextView) view(R.id.qrAppName)).getText().toString());
        assertEquals(R.drawable.qr_grundig_android,
                shadowOf(((ImageView) view(R.id.qrImage)).getDrawable()).getCreatedFromResId());
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.contentLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.qrLayout).getVisibility());
        assertTrue(view(R.id.closeButton).isFocused());
        assertFalse(main.isFinishing());
    }

    @Test
    public void openSourcePageReturnsAndCloseEndsTheScreen() {
        start();
        view(R.id.openSource).performClick();
        assertEquals(View.VISIBLE, view(R.id.openSourceLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.openSource).getVisibility());
        view(R.id.ossBackButton).performClick();
        assertEquals(View.GONE, view(R.id.openSourceLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.openSource).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.contentLayout).getVisibility());
        view(R.id.closeButton).performClick();
        assertTrue(main.isFinishing());
        TvHost.step();
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("update-ui-intent")));
    }

    @Test
    public void backFromTheMainContentLeaves() {
        start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pairedDevicesAreListedAndForgottenByTapping() {
        SharedPreferences paired = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mellevel.smartremoteservice.pinMapKey", Context.MODE_PRIVATE);
        paired.edit().putString("pinMap", "{\"u1\":{\"pin\":\"1234\",\"name\":\"Pixel\","
                + "\"date\":\"01/02/2026 10:00\"},\"u2\":{\"pin\":\"5678\"}}").commit();
        start();
        LinearLayout rows = view(R.id.deviceList);
        assertEquals(View.VISIBLE, view(R.id.deviceLayout).getVisibility());
        assertEquals(3, rows.getChildCount());
        View pixel = row(rows, "Pixel");
        assertEquals("Pairing date: 01/02/2026 10:00",
                ((TextView) pixel.findViewById(R.id.deviceDate)).getText().toString());
        View unknown = row(rows, "Unknown device");
        assertEquals(View.GONE, unknown.findViewById(R.id.deviceDate).getVisibility());
        assertEquals("Remove all devices", ((TextView) rows.getChildAt(2).findViewById(R.id.deviceName)).getText());

        pixel.performClick();
        TvHost.step();
        assertEquals(2, rows.getChildCount());
        assertFalse(paired.getString("pinMap", "").contains("u1"));

        rows.removeAllViews();
        main.onResume();
        TvHost.step();
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(1).performClick();
        TvHost.step();
        assertEquals(View.GONE, view(R.id.deviceLayout).getVisibility());
        assertEquals("{}", paired.getString("pinMap", ""));
    }

    @Test
    public void deviceListsOfUnequalLengthHideTheSection() {
        start();
        status(new Intent().putExtra("status", "update-device-list")
                .putExtra("uuidList", new ArrayList<>(Arrays.asList("u1", "u2")))
                .putExtra("nameList", new ArrayList<>(Arrays.asList("A", "B")))
                .putExtra("dateList", new ArrayList<>(Arrays.asList("d1", "d2"))));
        assertEquals(View.VISIBLE, view(R.id.deviceLayout).getVisibility());
        status(new Intent().putExtra("status", "update-device-list")
                .putExtra("uuidList", new ArrayList<>(Arrays.asList("u1", "u2")))
                .putExtra("nameList", new ArrayList<>(Arrays.asList("A")))
                .putExtra("dateList", new ArrayList<>(Arrays.asList("d1", "d2"))));
        assertEquals(View.GONE, view(R.id.deviceLayout).getVisibility());
    }

    private static View row(LinearLayout rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.deviceName)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
