/*
 * Runs the status screen of the companion app and starts ServerService as a foreground service
 * when the activity is created. Status reports arrive as local broadcasts with action
 * "update-ui-intent"; the receiver turns each one into a message, shows or hides buttons, and
 * rebuilds a list of paired devices from three parallel string lists. Tapping a device row, or the
 * closing "remove all" row, sends a "remove-device" broadcast, and onResume sends one carrying a
 * "none" flag. The brand field is written by the receiver and read by the Play Store button
 * handler. The click handler and onBackPressed swap between the main content panel, the
 * open-source panel and the QR panel, and return focus to the close button whenever the main panel
 * comes back.
 */
package com.mellevel.smartremotecompanion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Main Activity
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private TextView tvService;
    private TextView mainMessage;
    private Button openSourceButton;
    private Button iosButton;
    private Button androidButton;
    private Button psButton;
    private Button closeButton;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private LinearLayout openSourceLayout;
    private LinearLayout qrLayout;
    private LinearLayout deviceLayout;
    private LinearLayout deviceList;
    private ImageView qrImage;
    private TextView qrAppName;

    /**
     * Last "brand" extra received in a status broadcast; null until one arrives. It picks the
     * wrong-brand message and forms the end of the Play Store package id, so a later status
     * broadcast without "brand" keeps the earlier value.
     */
    private String brand = null;

    /**
     * Broadcast receiver of MainActivity
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no "status" extra are ignored completely, and the progress bar stays
            // visible for them.
            if(intent != null && intent.hasExtra("status")){
                if (intent.hasExtra("brand")) {
                    brand = intent.getStringExtra("brand");
                }
                // The spinner is hidden on the first status broadcast whatever its value,
                // including values that none of the switch cases handle.
                progressBar.setVisibility(View.GONE);
                final String status = intent.getStringExtra("status");
                // The service label shown in messages depends on the brand string resource;
                // onCreate applies the same test to the tvService label.
                String phoneService = getString(R.string.tv_service);
                if(getString(R.string.brand).equals("Arçelik")) {
                    phoneService = getString(R.string.tv_sunucusu);
                }
                String message = null;
                // A status value that no case handles leaves the current message and buttons
                // unchanged.
                switch (status) {
                    case "service-ok":
                        Log.d("SmartRemoteCompanion", "Everything is ok.");
                        message = getString(R.string.running, getString(R.string.phone_app_name),
                                phoneService) + "\n" +
                                getString(R.string.working_correctly_qr,
                                        getString(R.string.phone_app_name));
                        mainMessage.setText(message);
                        // The two QR buttons are only made visible here, and nothing in this class
                        // hides them again.
                        iosButton.setVisibility(View.VISIBLE);
                        androidButton.setVisibility(View.VISIBLE);
                        break;
                    case "wrong-device":
                        Log.d("SmartRemoteCompanion", "Not an Arçelik device.");
                        message =
                                getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                        phoneService) + "\n" +
                                getString(R.string.not_mellevel);
                        mainMessage.setText(message);
                        break;
                    case "wrong-brand":
                        Log.d("SmartRemoteCompanion", "Brand doesn't match.");
                        // The brand-specific text is used only when a brand was received; without
                        // one, a generic wrong-brand message is shown and the Play Store button
                        // stays as it was.
                        if (brand != null) {
                            switch (brand) {
                                case "mellevel":
                                    message = getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                    phoneService) + "\n" +
                                    getString(R.string.wrong_brand, getString(R.string.mellevel_app),
                                                getString(R.string.tv_sunucusu)) + " " +
                                    getString(R.string.go_to_app, getString(R.string.go_to_ps));
                                    break;
                                case "grundig":
                                    message = getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                    phoneService) + "\n" +
                                    getString(R.string.wrong_brand, getString(R.string.grundig_app),
                                                getString(R.string.tv_service)) + " " +
                                    getString(R.string.go_to_app, getString(R.string.go_to_ps));
                                    break;
                                case "beko":
                                    message = getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                            phoneService) + "\n" +
                                            getString(R.string.wrong_brand, getString(R.string.beko_app),
                                                    getString(R.string.tv_service)) + " " +
                                            getString(R.string.go_to_app, getString(R.string.go_to_ps));
                                    break;
                            }
                            // Shown for any non-null brand, because its click handler builds the
                            // store link from that value.
                            psButton.setVisibility(View.VISIBLE);
                        } else {
                            message = getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                    phoneService) + "\n" +
                                    getString(R.string.wrong_brand_nobrand);
                        }
                        mainMessage.setText(message);
                        break;
                    case "old-version":
                        Log.d("SmartRemoteCompanion", "Intent couldn't be sent. Version is old.");
                        message = getString(R.string.cannot_start, getString(R.string.phone_app_name),
                                phoneService) + "\n" + getString(R.string.no_service_found,
                                        getString(R.string.brand));
                        mainMessage.setText(message);
                        break;
                    case "update-device-list":
                        // A device-list update needs all three list extras; if one is missing, the
                        // current list is left untouched.
                        if (intent.hasExtra("uuidList") && intent.hasExtra("nameList") &&
                                intent.hasExtra("dateList")) {
                            // Focus is read before removeAllViews, because removing the focused
                            // child takes focus away; it is restored at the end only if the list
                            // had it.
                            boolean hasFocus = deviceList.hasFocus();
                            // There is a change in device list - Update
                            deviceList.removeAllViews();
                            LayoutInflater inflater = (LayoutInflater)MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            ArrayList<String> uuids = intent.getStringArrayListExtra("uuidList");
                            ArrayList<String> names = intent.getStringArrayListExtra("nameList");
                            ArrayList<String> dates = intent.getStringArrayListExtra("dateList");
                            // Entries are paired by index, so the three lists must have equal
                            // length. For example 2 names, 2 uuids and 1 date gives no rows and
                            // hides the whole device panel, as does an empty names list.
                            if (names.size() > 0 && names.size() == uuids.size()
                                    && names.size() == dates.size()) {
                                for (int i = 0; i < names.size(); i++) {
                                    String name = names.get(i);
                                    String uuid = uuids.get(i);
                                    String date = dates.get(i);
                                    LinearLayout dummy_device = (LinearLayout)inflater.inflate(R.layout.dummy_device, null);
                                    final TextView deviceName = dummy_device.findViewById(R.id.deviceName);
                                    final TextView deviceDate = dummy_device.findViewById(R.id.deviceDate);
                                    final TextView deviceAddress = dummy_device.findViewById(R.id.deviceAddress);
                                    // A null or empty name falls back to the unknown-device text.
                                    if (name != null && name.length() > 0) {
                                        deviceName.setText(name);
                                    } else {
                                        deviceName.setText(getString(R.string.unknown_device));
                                    }
                                    // With a date the line reads "<pairing date label>: <date>"; a
                                    // null date hides the line instead of showing an empty value.
                                    if (date != null) {
                                        deviceDate.setText(String.format("%s: %s",
                                                getString(R.string.pairing_date), date));
                                    } else {
                                        deviceDate.setVisibility(View.GONE);
                                    }
                                    // The uuid is kept in a hidden text view inside the row, so
                                    // the click handler reads it from the clicked view rather than
                                    // from a captured loop variable.
                                    deviceAddress.setText(uuid);
                                    deviceAddress.setVisibility(View.GONE);
                                    dummy_device.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            final TextView deviceAddress = v.findViewById(R.id.deviceAddress);
                                            Intent intent = new Intent();
                                            intent.setAction("remove-device");
                                            // getText returns a CharSequence, so the "device"
                                            // extra is stored as a CharSequence.
                                            intent.putExtra("device", deviceAddress.getText());
                                            LocalBroadcastManager.getInstance(v.getContext()).
                                                    sendBroadcast(intent);
                                        }
                                    });
                                    deviceList.addView(dummy_device);
                                }
                                // After the device rows, one extra row reuses the same layout as a
                                // "remove all" entry, with its date, address and remove icon
                                // hidden; its broadcast sends "all" set to true instead of a
                                // device id.
                                LinearLayout dummy_device = (LinearLayout)inflater.inflate(R.layout.dummy_device, null);
                                final TextView deviceName = dummy_device.findViewById(R.id.deviceName);
                                final TextView deviceDate = dummy_device.findViewById(R.id.deviceDate);
                                final TextView deviceAddress = dummy_device.findViewById(R.id.deviceAddress);
                                ImageView removeImage = dummy_device.findViewById(R.id.removeImage);
                                deviceName.setText(getString(R.string.remove_all));
                                deviceDate.setVisibility(View.GONE);
                                deviceAddress.setVisibility(View.GONE);
                                removeImage.setVisibility(View.GONE);
                                dummy_device.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setAction("remove-device");
                                        intent.putExtra("all", true);
                                        LocalBroadcastManager.getInstance(v.getContext()).
                                                sendBroadcast(intent);
                                    }
                                });
                                // Pointing down-focus at itself stops D-pad navigation at this
                                // last row.
                                dummy_device.setNextFocusDownId(dummy_device.getId());
                                deviceList.addView(dummy_device);
                                // The panel is made visible only on this path, that is, when there
                                // is at least one device row.
                                deviceLayout.setVisibility(View.VISIBLE);
                                if (hasFocus) {
                                    deviceList.requestFocus();
                                }
                            } else {
                                deviceLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Main", "Brand is: " + getString(R.string.brand));

        setContentView(R.layout.activity_main);

        tvService = findViewById(R.id.tv_service);
        mainMessage = findViewById(R.id.mainMessage);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.closeButton);
        openSourceButton = findViewById(R.id.openSource);
        iosButton = findViewById(R.id.ios);
        androidButton = findViewById(R.id.android);
        psButton = findViewById(R.id.playStore);
        contentLayout = findViewById(R.id.contentLayout);
        openSourceLayout = findViewById(R.id.openSourceLayout);
        qrLayout = findViewById(R.id.qrLayout);
        deviceLayout = findViewById(R.id.deviceLayout);
        deviceList = findViewById(R.id.deviceList);
        qrAppName = findViewById(R.id.qrAppName);
        qrImage = findViewById(R.id.qrImage);
        final Button ossBackButton = findViewById(R.id.ossBackButton);
        final Button qrBackButton = findViewById(R.id.qrBackButton);

        openSourceButton.setOnClickListener(this);
        iosButton.setOnClickListener(this);
        androidButton.setOnClickListener(this);
        psButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        ossBackButton.setOnClickListener(this);
        qrBackButton.setOnClickListener(this);

        // Same brand test as in the receiver, so the static label and the messages use the same
        // service name.
        if (getString(R.string.brand).equals("Arçelik")) {
            tvService.setText(R.string.tv_sunucusu);
        }

        // Assign all buttons node up to their self for not to able to navigate visually
        // with arrow keys
        LinearLayout buttonLayout = findViewById(R.id.buttonLayout);
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            View childView = buttonLayout.getChildAt(i);
            childView.setNextFocusUpId(childView.getId());
        }
        // Gives the close button initial focus for D-pad navigation.
        closeButton.requestFocus();

        IntentFilter intentFilter = new IntentFilter("update-ui-intent");
        // Registration happens before ServerService is started, and the receiver stays registered
        // until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        Log.d("LOL", "Starting service");
        // Android requires a service started this way to call startForeground shortly after it
        // starts.
        startForegroundService(new Intent(this, ServerService.class));
    }

    @Override
    public void onBackPressed() {
        // While the open-source or QR panel is showing, Back closes it and restores the main panel
        // instead of leaving the activity.
        if (contentLayout.getVisibility() != View.VISIBLE) {
            openSourceLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            openSourceButton.setVisibility(View.VISIBLE);
            closeButton.requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the seven buttons registered in onCreate, matched by view id.
        int id = v.getId();
        if (id == R.id.openSource) {
            contentLayout.setVisibility(View.GONE);
            openSourceLayout.setVisibility(View.VISIBLE);
            openSourceButton.setVisibility(View.GONE);
        } else if (id == R.id.closeButton) {
            finish();
        } else if (id == R.id.ios) {
            // The QR image is chosen from the brand resource; a brand string that matches no case
            // leaves the image it had before.
            switch (getString(R.string.brand)) {
                case "Grundig":
                    qrImage.setImageResource(R.drawable.qr_grundig_ios);
                    break;
                case "Beko":
                    qrImage.setImageResource(R.drawable.qr_beko_ios);
                    break;
                case "Arçelik":
                    qrImage.setImageResource(R.drawable.qr_mellevel_ios);
                    break;
            }
            // The caption shows the phone app name followed by the platform, for example "<app> -
            // <ios label>".
            qrAppName.setText(getString(R.string.phone_app_name) + " - " +
                    getString(R.string.ios));
            contentLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.VISIBLE);
            openSourceButton.setVisibility(View.GONE);
        } else if (id == R.id.android) {
            switch (getString(R.string.brand)) {
                case "Grundig":
                    qrImage.setImageResource(R.drawable.qr_grundig_android);
                    break;
                case "Beko":
                    qrImage.setImageResource(R.drawable.qr_beko_android);
                    break;
                case "Arçelik":
                    qrImage.setImageResource(R.drawable.qr_mellevel_android);
                    break;
            }
            qrAppName.setText(getString(R.string.phone_app_name) + " - " +
                    getString(R.string.android));
            contentLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.VISIBLE);
            openSourceButton.setVisibility(View.GONE);
        } else if (id == R.id.playStore) {
            // Nothing happens until a brand has been received. For example, brand "beko" opens
            // id=com.mellevel.smartremotecompanion.beko, and setPackage routes the intent to the
            // Play Store app only.
            if (brand != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?"
                 + "id=com.mellevel.smartremotecompanion." + brand));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            }
        } else if (id == R.id.ossBackButton) {
            // The two back buttons do the same as onBackPressed for their own panel.
            contentLayout.setVisibility(View.VISIBLE);
            openSourceLayout.setVisibility(View.GONE);
            openSourceButton.setVisibility(View.VISIBLE);
            closeButton.requestFocus();
        } else if (id == R.id.qrBackButton) {
            contentLayout.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
            openSourceButton.setVisibility(View.VISIBLE);
            closeButton.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Send initial intent to trigger the message receivers.
        Intent intent = new Intent();
        // Carries "none" instead of the "device" or "all" extras that the row handlers set, and it
        // is sent on every resume, not only the first.
        intent.setAction("remove-device");
        intent.putExtra("none", true);
        // getInstance is keyed on the application context, so the view's context reaches the same
        // manager the receiver is registered with.
        LocalBroadcastManager.getInstance(deviceLayout.getContext()).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops status broadcasts from reaching views that are being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
