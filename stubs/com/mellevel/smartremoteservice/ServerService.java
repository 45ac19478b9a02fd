// Stand-in for the TV's platform service, which cannot be had here (see README, stubs/).
package com.mellevel.smartremoteservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;

import com.mellevel.smartremotecompanion.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDisplay;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TV's platform service (a device program that cannot be had here). It answers
 * each command the companion app sends by starting the app's ServerService with "srrsp" and
 * "data", as the TV does. Channels and programmes come from stubs/tv-data.json.
 * Settings (system properties): tv.brand (default: this build's brand as a TV reports it),
 * tv.sw (default AN_V00.027, PINs on; AN_V00.026 turns them off), tv.display=on|off.
 */
public class ServerService extends Service {
    private JSONObject tvData;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            tvData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "tv-data.json")),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        if (System.getProperty("tv.display", "on").equals("off")) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject request = new JSONObject(intent.getStringExtra("srcmd"));
            String command = request.getString("command");
            JSONObject arguments = request.getJSONObject("arguments");
            JSONObject answer = new JSONObject().put("commandId", request.getInt("commandId"));
            String data;
            switch (command) {
                case "get-platform-info":
                    String brand = getString(R.string.brand);
                    answer.put("response", new JSONObject()
                            .put("br", System.getProperty("tv.brand", brand.equals("Arçelik") ? "Mellevel" : brand))
                            .put("sw", System.getProperty("tv.sw", "AN_V00.027")));
                    data = "plinfo";
                    break;
                case "get-channel-list":
                    answer.put("response", tvData.getJSONArray("channels"));
                    data = write(intent, answer, "chlist");
                    break;
                case "get-program-list":
                    answer.put("response", select("chId", arguments.optInt("chId")));
                    data = write(intent, answer, "proglist");
                    break;
                case "get-program-details":
                    JSONArray programs = select("evId", arguments.optInt("evId"));
                    answer.put("response", programs.length() > 0 ? programs.get(0) : JSONObject.NULL);
                    data = write(intent, answer, "progdet");
                    break;
                case "on-rc-input":
                    String key = arguments.getString("key");
                    System.out.println("TV key: " + key);
                    if (key.equals("RC_POWER")) {
                        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
                    }
                    data = "rcinput";
                    break;
                case "run-application":
                    startActivity(new Intent().setClassName(arguments.getString("packNam"), arguments.getString("actNam"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    data = "force-run-activity";
                    break;
                default:
                    answer.put("command", command).put("arguments", arguments);
                    data = command;
                    break;
            }
            startService(new Intent()
                    .setComponent(new ComponentName(intent.getStringExtra("package"),
                            "com.mellevel.smartremotecompanion.ServerService"))
                    .putExtra("srrsp", answer.toString())
                    .putExtra("data", data));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        return START_NOT_STICKY;
    }

    private JSONArray select(String name, int value) throws JSONException {
        JSONArray all = tvData.getJSONArray("programs");
        JSONArray selected = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt(name) == value) {
                selected.put(all.get(i));
            }
        }
        return selected;
    }

    /** Lists go back in the file that the app shared with the command. */
    private String write(Intent intent, JSONObject answer, String data) throws IOException {
        try (OutputStream out = getContentResolver().openOutputStream(intent.getData(), "wt")) {
            out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return data;
    }
}
