/*
 * Runs as a foreground Android service that bridges remote-control clients to a separate TV-side
 * service, which it reaches only through explicit SEND intents. When an activity starts it, the
 * service sends a platform-info request. The reply comes back through onStartCommand, where
 * checkDevice uses the brand and software fields to decide whether to start the embedded TLS
 * WebSocket/HTTP server or stop. Client commands are mostly forwarded as intents that carry the
 * JSON and a FileProvider URI to one of four data files. Replies arrive again in onStartCommand
 * and are posted into the server's responseMap under their commandId, which the socket thread
 * polls. Paired clients live in clientPinMap, are persisted to SharedPreferences as JSON, and are
 * broadcast to the UI after each change; pinOnScreen, set by a local broadcast, controls when a
 * typed PIN can register a client.
 */
package com.mellevel.smartremotecompanion;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

public class ServerService extends Service {
    /**
     * Explicit component of the external service; every startService call in this class targets it
     * together with servicePackage.
     */
    private final static String serverService = "com.mellevel.smartremoteservice.ServerService";
    private final static String servicePackage = "com.mellevel.smartremoteservice";
    /**
     * Fixed platform-info command sent both at activity start and for HTTP /get-platform-info; its
     * reply is recognised by the data extra "plinfo" in onStartCommand.
     */
    private final static String platformInfoRequest = "{\"command\":\"get-platform-info\",\"arguments\":{},\"commandId\":999999}";
    /**
     * These four files are assigned in onCreate and stay null until then; they are static so the
     * inner server classes can build URIs from them.
     */
    private static File authFile;
    private static File chlistFile;
    private static File proglistFile;
    private static File progdetFile;
    /**
     * Only ever set to true (in checkDevice), so once a PIN-capable platform has been reported,
     * the PIN gate stays on for the rest of the process.
     */
    private static boolean isPinSupported = false;
    /**
     * Maps a client uuid to its details under the keys "pin", "name" and "date". It is replaced by
     * a ConcurrentHashMap in onCreate because both the main-thread receivers and the socket
     * threads read and modify it.
     */
    private static Map<String, Map<String,String>> clientPinMap;
    /**
     * PIN currently shown by the PIN dialog, or null when no dialog is up; a client's check-pin
     * only registers when its pin equals this value.
     */
    private static String pinOnScreen;
    /**
     * Name of the SharedPreferences file; the map itself is stored there under the key "pinMap".
     */
    private final static String pinMapKey = "com.mellevel.smartremoteservice.pinMapKey";
    /**
     * Day/month/year with a 24-hour hour:minute, used for the "date" entry when a client is
     * paired.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Stays null until checkDevice accepts the reported brand; the SmartServer constructor also
     * assigns itself here.
     */
    public SmartServer server;

    /**
     * Both are backed by the "keys" native library loaded in the static block; their
     * Base64-decoded results are concatenated to form the keystore password.
     */
    private native String getNativeKey1();
    private native String getNativeKey2();

    /**
     * Handles "remove-device" broadcasts; the extras are checked in order "device", "all", "none",
     * so only the first one present takes effect.
     */
    private final BroadcastReceiver deviceIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("device")) {
                    // Remove specific device from connected devices
                    String deviceToRemove = intent.getStringExtra("device");
                    // The map is changed first, then persisted, then broadcast, so the UI list
                    // always matches what was saved. Open sockets whose acceptedUUID was removed
                    // fail the next PIN-gate check.
                    clientPinMap.remove(deviceToRemove);
                    savePinMap(clientPinMap);
                    sendDeviceListUpdate();
                }
                else if (intent.hasExtra("all")) {
                    // Remove all connected devices
                    clientPinMap.clear();
                    savePinMap(clientPinMap);
                    sendDeviceListUpdate();
                }
                else if (intent.hasExtra("none")) {
                    // Only refresh the device list
                    sendDeviceListUpdate();
                }
            }
        }
    };

    /**
     * Handles "set-pin" broadcasts: a "pin" extra records the PIN on screen, and any broadcast
     * without it clears the record so showPinPopup may open a dialog again.
     */
    private final BroadcastReceiver pinDialogIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("pin")) {
                    // Pin dialog on screen at MainActivity, do not pop another one
                    pinOnScreen = intent.getStringExtra("pin");
                } else {
                    // Set that no pin dialog on MainActivity, pop one
                    pinOnScreen = null;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only used in started mode.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receivers are registered before the device list is first broadcast and before any socket
        // can exist, so no update-related broadcast is missed.
        IntentFilter filter = new IntentFilter("remove-device");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceIntentReceiver, filter);

        filter = new IntentFilter("set-pin");
        LocalBroadcastManager.getInstance(this).registerReceiver(pinDialogIntentReceiver, filter);

        // IMPORTANCE_NONE keeps the channel silent while still satisfying the foreground-service
        // notification requirement.
        NotificationChannel notificationChannel = new NotificationChannel("smartremote", "Smart Remote Service", NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(this, "smartremote").setOngoing(true)
                .setSmallIcon(R.mipmap.ic_banner)
                .setContentTitle("Smart Remote Service is ready")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From API level 34 a foreground service type must be passed; older levels use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else{
            startForeground(2, notification);
        }

        // The loaded HashMap is copied into a ConcurrentHashMap. This must happen before
        // sendDeviceListUpdate, which reads clientPinMap.
        clientPinMap = new ConcurrentHashMap<>(loadPinMap());
        sendDeviceListUpdate();

        // All four shared files live in a "data" subdirectory of the app's files directory, which
        // is created on first run.
        File dataDir = new File(getContext().getFilesDir(), "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        authFile = new File(dataDir, "auth.json");
        chlistFile = new File(dataDir, "chlist.json");
        proglistFile = new File(dataDir, "proglist.json");
        progdetFile = new File(dataDir, "progdet.json");
        // Each file is overwritten with the same small JSON object on every creation, so it exists
        // and holds valid JSON before its URI is shared. An IOException is rethrown unchecked and
        // aborts onCreate.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(authFile);
            String auth = "{\"auth\": \"auth\"}";
            fileOutputStream.write(auth.getBytes());
            fileOutputStream.close();

            fileOutputStream = new FileOutputStream(chlistFile);
            fileOutputStream.write(auth.getBytes());
            fileOutputStream.close();

            fileOutputStream = new FileOutputStream(proglistFile);
            fileOutputStream.write(auth.getBytes());
            fileOutputStream.close();

            fileOutputStream = new FileOutputStream(progdetFile);
            fileOutputStream.write(auth.getBytes());
            fileOutputStream.close();
        }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the service itself so the inner server and socket classes can reach its Context
     * through one accessor.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Returns true only when the reported brand matches the brand string built into this app
     * through one of three fixed pairings (one pairing maps a reported brand to a different build
     * brand), or when the build brand is the universal one, which accepts any non-null brand. A
     * null brand is always rejected.
     */
    public boolean correctBrand(String brand) {
        if (brand == null) {
            return false;
        }

        // Remoteasy app can be opened for any TV brand
        return (brand.equals("Grundig") && getContext().getString(R.string.brand).equals("Grundig")) ||
                (brand.equals("Mellevel") && getContext().getString(R.string.brand).equals("Arçelik")) ||
                (brand.equals("Beko") && getContext().getString(R.string.brand).equals("Beko")) ||
                getContext().getString(R.string.brand).equals("Remoteasy");
    }

    /**
     * Derives PIN support from the platform-info reply and starts the server for an accepted
     * brand; otherwise it reports the brand to the UI and stops the service.
     */
    public void checkDevice(JSONObject json) {
        Log.d("LOL", "Check device entered!");

        JSONObject jObjectPlatformInfo;

        String responseBrand = null;
        try {
            jObjectPlatformInfo = json.getJSONObject("response");
            // If "response" or "br" is missing, the JSONException skips the rest of the block and
            // responseBrand stays null, which leads to the wrong-brand path with no brand extra.
            responseBrand = jObjectPlatformInfo.getString("br");
            String softwareName = jObjectPlatformInfo.getString("sw");
            if (softwareName != null && softwareName.length() >= 10) {
                String platformName = softwareName.substring(0, 2);
                // The version is built from characters 4–5 and 7–9 joined together. For example,
                // an "sw" of "GXab01.007" gives "01" + "007" = "01007", which is 1007, exactly the
                // GX threshold.
                int softwareVersion = Integer.parseInt(softwareName.substring(4, 6) + softwareName.substring(7, 10));

                // For this platform the threshold is 27, so a software string whose characters 4–5
                // and 7–9 read "00" and "027" just qualifies.
                if (platformName.equals("AN") && softwareVersion >= 27) {
                    isPinSupported = true;
                }
                else if (platformName.equals("GX") && softwareVersion >= 1007) {
                    isPinSupported = true;
                }
                else if (platformName.equals("GY") || platformName.equals("GO") || platformName.equals("GL") || platformName.equals("XL")) {
                    isPinSupported = true;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (correctBrand(responseBrand)) {
            // The server is created once; later platform-info replies reuse the existing instance.
            if (server == null) {
                try {
                    Log.d("LOL", "Starting server");
                    server = new SmartServer();
                } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                    e.printStackTrace();
                    return;
                }
            }
            Log.d("LOL", "Brand is correct, sending intent!");
            Intent intent = new Intent();
            intent.setAction("update-ui-intent");
            intent.putExtra("status", "service-ok");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent();
            intent.setAction("update-ui-intent");
            intent.putExtra("status", "wrong-brand");
            if (responseBrand != null) {
                intent.putExtra("brand", responseBrand.toLowerCase());
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            // Stopping here leads to onDestroy, which unregisters both receivers.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and the server is stopped before super.onDestroy, so no
        // broadcast or socket reaches a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceIntentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pinDialogIntentReceiver);
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
        Log.d("SmartRemoteCompanion", "Service is destroyed!");
    }

    /**
     * Handles two kinds of start intents. Those with "srrsp" carry a reply from the external
     * service; any other non-null intent is treated as a start from the activity and triggers the
     * platform-info handshake.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SmartRemoteCompanion", "Intent received.");
        if (intent != null) {
            if (intent.hasExtra("srrsp")) {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(Objects.requireNonNull(intent.getStringExtra("srrsp"), "Intent extra is null!"));
                    // A reply without commandId throws here and is only logged, so nothing is
                    // stored and any waiting socket times out.
                    int commandId = jObject.getInt("commandId");
                    if (intent.hasExtra("data")) {
                        switch (Objects.requireNonNull(intent.getStringExtra("data"))) {
                            case "plinfo":
                                // Add companion software version to platform info
                                try {
                                    JSONObject jObjectPlatformInfo = jObject.getJSONObject("response");
                                    if(jObjectPlatformInfo != null) {
                                        // The companion version is added before the reply is
                                        // stored, so HTTP and socket clients both see it.
                                        jObjectPlatformInfo.put("cmpSw", "1.13");
                                    }
                                }
                                catch (JSONException e) {
                                    Log.e("SmartRemoteCompanion", "plinfo" + e.getMessage());
                                }

                                // On the very first platform-info reply the server is still null,
                                // so nothing is stored and only checkDevice runs, which then
                                // creates the server.
                                if (server != null) { // If server is alive
                                    // Locking the synchronized map's own monitor makes both puts
                                    // visible together to pollers that read under the same lock.
                                    synchronized (server.responseMap) {
                                        // We received a response from TV, notify HTTP platform info request
                                        server.responseMap.put("platformInfo", jObject.toString());

                                        // Respond to client
                                        server.responseMap.put(String.valueOf(commandId), jObject.toString());
                                    }
                                }
                                // Runs on every platform-info reply; isPinSupported can turn on
                                // later, and the server is created only once.
                                checkDevice(jObject);
                                break;
                            case "chlist":
                                // Client requested channel list
                                String path = getFilesDir() + "/data/chlist.json";
                                JSONObject jObjectCHList = getJSONFromFile(new File(path));

                                // Respond to client
                                synchronized (server.responseMap) {
                                    server.responseMap.put(String.valueOf(commandId), jObjectCHList.toString());
                                }
                                break;
                            case "proglist":
                                // Client requested event program list
                                path = getFilesDir() + "/data/proglist.json";
                                JSONObject jObjectProgList = getJSONFromFile(new File(path));

                                // Respond to client
                                synchronized (server.responseMap) {
                                    server.responseMap.put(String.valueOf(commandId), jObjectProgList.toString());
                                }
                                break;
                            case "progdet":
                                // Client requested event program details
                                path = getFilesDir() + "/data/progdet.json";
                                JSONObject jObjectProgDet = getJSONFromFile(new File(path));

                                // Respond to client
                                synchronized (server.responseMap) {
                                    server.responseMap.put(String.valueOf(commandId), jObjectProgDet.toString());
                                }
                                break;
                            // No entry is stored for these replies; a socket still polling such a
                            // commandId gives up after its poll limit without sending anything.
                            case "force-run-activity":
                            case "rcinput":
                                break;
                            // Any other reply is relayed to the client unchanged as the srrsp JSON
                            // string.
                            default:
                                // Respond to client
                                synchronized (server.responseMap) {
                                    server.responseMap.put(String.valueOf(commandId), jObject.toString());
                                }
                                break;
                        }
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            else {
                Log.d("LOL", "Intent from activity received.");
                Uri uri;
                Intent sh = null;

                // The auth file's URI goes along as data, with read and write grants, on the
                // platform-info request.
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", authFile);
                sh = new Intent();
                sh.setAction("android.intent.action.SEND");
                sh.setData(uri);

                sh.putExtra("srcmd", platformInfoRequest);
                sh.putExtra("package", getContext().getPackageName()); // Secim icin

                sh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                sh.setComponent(new ComponentName(servicePackage, serverService));
                boolean isOldVersion = false;
                ComponentName componentName = null;
                // A SecurityException from startService is reported to the UI as "old-version" and
                // stops the service; the flag keeps the null-component branch below from sending a
                // second status.
                try {
                    componentName = getContext().startService(sh);
                }
                catch(SecurityException e) {
                    isOldVersion = true;
                    Intent intent2 = new Intent();
                    intent2.setAction("update-ui-intent");
                    intent2.putExtra("status", "old-version");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent2);
                    stopSelf();
                }

                // A null ComponentName means the target service could not be found on this device,
                // which is reported as "wrong-device" before stopping.
                if (componentName == null) {
                    if (!isOldVersion) {
                        // Remoteasy servisi yok
                        Intent intent2 = new Intent();
                        intent2.setAction("update-ui-intent");
                        intent2.putExtra("status", "wrong-device");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent2);
                        stopSelf();
                    }
                }
            }
        }

        // START_STICKY lets the system recreate the service after it is killed; such restarts can
        // deliver a null intent, which the null check above skips.
        return START_STICKY;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset. If reading
     * fails, jString stays null, the JSONObject constructor then throws, and the outer catch
     * returns null; a missing file or malformed JSON also ends in null.
     */
    public JSONObject getJSONFromFile(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            String jString = null;
            try {
                FileChannel fc = fis.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jString = Charset.defaultCharset().decode(bb).toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closing in finally releases the file handle even when mapping or decoding fails.
                fis.close();
            }

            return new JSONObject(jString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * new JSONObject(map) turns each nested device map into a nested JSON object; the remove and
     * put share one editor, and apply writes asynchronously.
     */
    private void savePinMap(Map<String, Map<String,String>> map) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(pinMapKey, MODE_PRIVATE);
        if (sharedPrefs != null) {
            JSONObject json = new JSONObject(map);
            String jsonString = json.toString();
            sharedPrefs.edit().remove("pinMap").putString("pinMap", jsonString).apply();
        }
    }

    /**
     * Rebuilds the uuid-to-details map from the stored JSON, defaulting to an empty object when
     * nothing is saved. A JSONException part-way through leaves the devices parsed so far in the
     * returned map.
     */
    private Map<String, Map<String,String>> loadPinMap() {
        Map<String, Map<String,String>> devices = new HashMap<>();
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(pinMapKey, MODE_PRIVATE);
        if (sharedPrefs != null) {
            try {
                String jsonPinMap = sharedPrefs.getString("pinMap", new JSONObject().toString());

                if (jsonPinMap != null) {
                    JSONObject json = new JSONObject(jsonPinMap);
                    Iterator<String> deviceIter = json.keys();

                    //Iterate all devices
                    while(deviceIter.hasNext())
                    {
                        String uuid = deviceIter.next();
                        JSONObject deviceDetails = json.getJSONObject(uuid);
                        Iterator<String> deviceDetailsIter = deviceDetails.keys();
                        Map<String, String> devicePinMap = new HashMap<>();
                        while(deviceDetailsIter.hasNext())
                        {
                            String detailKey = deviceDetailsIter.next();
                            // Every detail value is read as a string, matching the
                            // String-to-String maps that savePinMap writes.
                            devicePinMap.put(detailKey, deviceDetails.getString(detailKey));
                        }
                        devices.put(uuid, devicePinMap);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return devices;
    }

    private void sendDeviceListUpdate() {
        // The three lists are parallel: index i in each belongs to the same uuid, in the key
        // iteration order of clientPinMap. A missing "name" or "date" becomes a null element.
        ArrayList<String> uuidList = new ArrayList<>(clientPinMap.size());
        ArrayList<String> nameList = new ArrayList<>(clientPinMap.size());
        ArrayList<String> dateList = new ArrayList<>(clientPinMap.size());
        for (String uuid : clientPinMap.keySet()) {
            uuidList.add(uuid);
            nameList.add(clientPinMap.get(uuid).get("name"));
            dateList.add(clientPinMap.get(uuid).get("date"));
        }
        Intent intent = new Intent();
        intent.setAction("update-ui-intent");
        intent.putExtra("status", "update-device-list");
        intent.putExtra("uuidList", uuidList);
        intent.putExtra("nameList", nameList);
        intent.putExtra("dateList", dateList);
        // The UI receives this over "update-ui-intent" with status "update-device-list".
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Brings up the PIN dialog in one of two ways: by starting PinActivity directly when this
     * app's process is in the foreground, or otherwise by asking the external service to launch
     * it. It returns at once while a dialog is already recorded as showing.
     */
    private void showPinPopup() {
        // Do not pop another pin dialog if exists
        if (pinOnScreen != null) {
            return;
        }

        // Check whether this app is in the foreground
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills myProcess with this process's current importance, which decides which launch path
        // is used.
        ActivityManager.getMyMemoryState(myProcess);
        // If Remoteasy is on foreground, start PinActivity directly
        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Intent pinIntent = new Intent(getContext(), PinActivity.class);
            pinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pinIntent.putExtra("pin", pinOnScreen);
            startActivity(pinIntent);
        }
        else { // Command to show PinActivity dialog on TV
            Intent sh = new Intent();
            sh.setAction("android.intent.action.SEND");
            sh.setData(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", authFile));
            sh.putExtra("srcmd", "{\"commandId\":999,\"command\":\"run-application\",\"arguments\":{\"packNam\":\""+getPackageName()+"\",\"actNam\":\""+PinActivity.class.getName()+"\"}}");
            sh.putExtra("package", getContext().getPackageName()); // Secim icin
            sh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sh.setComponent(new ComponentName(servicePackage, serverService));
            getContext().startService(sh);
        }
    }

    /**
     * NanoWSD server that runs over TLS on PORT. It answers plain HTTP in serveHttp and upgrades
     * WebSocket requests to SmartWebSocket.
     */
    public class SmartServer extends NanoWSD {
        /**
         * Shared between onStartCommand and the server threads; keys are commandId strings or
         * "platformInfo", and the value "empty" means a request is still waiting for its TV reply.
         */
        public final Map<String, String> responseMap = Collections.synchronizedMap(new HashMap<>());

        /**
         * Loads the raw "keystore" resource using the password made from the two native keys, uses
         * it for both the keystore and the key manager, and switches the server to an SSL socket
         * factory before start.
         */
        public SmartServer() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(PORT);
            String nativeKey1 = new String(Base64.decode(getNativeKey1(), Base64.DEFAULT));
            String nativeKey2 = new String(Base64.decode(getNativeKey2(), Base64.DEFAULT));
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(getContext().getResources().openRawResource(getContext().getResources().getIdentifier("keystore", "raw", getContext().getPackageName())), (nativeKey1.concat(nativeKey2).toCharArray()));
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, (nativeKey1.concat(nativeKey2).toCharArray()));

            SSLServerSocketFactory sslServerSocketFactory = NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory);
            makeSecure(sslServerSocketFactory, null);

            // Integer.MAX_VALUE is the socket read timeout, so idle connections are effectively
            // never timed out.
            start(Integer.MAX_VALUE, false); // Non-daemon server thread
            // The outer field is set as soon as start has succeeded, before the constructor
            // returns to checkDevice.
            server = this;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            // A new socket is created per upgrade, so each connection keeps its own acceptedUUID.
            return new SmartWebSocket(handshake);
        }

        @Override
        public Response serveHttp(IHTTPSession session) {
            // HTTP request serve, used for platformInfo
            Uri uri = null;
            Intent sh = null;
            Map<String, String> files = new HashMap<>();

            // Parse the request body
            String uriString = session.getUri();
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NanoHTTPD.ResponseException re) {
                re.printStackTrace();
            }
            System.out.println(session.getMethod() + " " + session.getParameters());

            String retString = "";
            if(uriString.equals("/get-platform-info")) {
                // The marker is reset before the request goes out, so a stale platform-info value
                // from an earlier call cannot be returned.
                responseMap.put("platformInfo", "empty");
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", authFile);
                sh = new Intent();
                sh.setAction("android.intent.action.SEND");
                sh.setData(uri);
                sh.putExtra("srcmd", platformInfoRequest);
                sh.putExtra("package", getContext().getPackageName()); // Secim icin
                sh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                sh.setComponent(new ComponentName(servicePackage, serverService));
                getContext().startService(sh);

                synchronized (responseMap) {
                    // putIfAbsent leaves a reply that already arrived after startService untouched
                    // instead of resetting it to "empty".
                    responseMap.putIfAbsent("platformInfo", "empty");
                }

                // Polls up to 50 times at 50 ms intervals, about 2.5 s. On timeout retString keeps
                // the last value read, typically "empty", and that is what the client receives.
                for (int i = 0; i < 50; i++) { // Get platform response
                    Log.d("SmartRemoteCompanion", "trying to get platformInfo from sync map: " + i);
                    synchronized (responseMap) {
                        retString = responseMap.get("platformInfo");
                        if (retString != null && !retString.equals("empty")) {
                            responseMap.remove("platformInfo");
                            break;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A reply is removed from the map once read, so the next request has to wait for a
                // fresh one.
                return newFixedLengthResponse(retString);
            }
            else {
                // Any other path gets this fixed text body.
                return newFixedLengthResponse("JDOE");
            }
        }

        /**
         * One instance per WebSocket connection; it gates commands by PIN, answers a few commands
         * locally, and forwards the rest to the external service while waiting for the reply.
         */
        private class SmartWebSocket extends WebSocket {
            /**
             * The uuid this connection has proven with a PIN. It is checked against clientPinMap
             * on each gated message, so removing the device revokes access.
             */
            private String acceptedUUID = null;

            public SmartWebSocket(IHTTPSession handshakeRequest) {
                super(handshakeRequest);
            }

            @Override
            protected void onOpen() {
                System.out.println("Socket opened");

                // isOn ends up true if any display is in a state other than STATE_OFF; only when
                // every display is off does it send an RC_POWER key input to the external service.
                DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays = displayManager.getDisplays();
                boolean isOn = false;
                for (Display display : displays) {
                    if (display.getState() != Display.STATE_OFF) {
                        isOn = true;
                    }
                }
                if (!isOn) {
                    Intent sh = new Intent();
                    sh.setAction("android.intent.action.SEND");
                    sh.setData(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", authFile));
                    sh.putExtra("srcmd", "{\"commandId\":35,\"command\":\"on-rc-input\",\"arguments\":{\"key\":\"RC_POWER\"}}");
                    sh.putExtra("package", getContext().getPackageName()); // Secim icin
                    sh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    sh.setComponent(new ComponentName(servicePackage, serverService));
                    getContext().startService(sh);
                }
            }

            @Override
            protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
                // Closing keeps no per-connection state beyond the socket object itself.
                System.out.println("Socket closed Remote? " + initiatedByRemote + " Reason: " + reason );
            }

            /**
             * Flow per frame: parse the JSON, register the commandId as waiting, apply the PIN
             * gate, answer local commands, otherwise forward the command and poll responseMap for
             * the reply.
             */
            @Override
            protected void onMessage(WebSocketFrame messageFrame) {
                try {
                    // Always received frame is masked, that is data XOR 4-byte random key, on payload
                    // Unmasked the frame for broadcast intent
                    messageFrame.setUnmasked();
                    // Receive frame as text, as it is json
                    String requestString = messageFrame.getTextPayload();

                    // Check received json if it is valid for a commandId and command
                    JSONObject requestJSON = new JSONObject(requestString);
                    // A frame without an integer commandId or a string command throws here and is
                    // only logged, with no reply.
                    int commandId = requestJSON.getInt("commandId");
                    String command = requestJSON.getString("command");
                    Intent sh;
                    Uri uri;

                    // Register commandId received from client as empty until the TV response arrives
                    synchronized (responseMap) {
                        // Pollers treat "empty" as not yet answered, so the entry exists before
                        // the external service can reply.
                        responseMap.put(String.valueOf(commandId), "empty");
                    }

                    if (isPinSupported) {
                        if (command.equals("check-pin")) {
                            JSONObject argumentJSON = requestJSON.getJSONObject("arguments");
                            if (argumentJSON.has("uuid") && argumentJSON.has("pin")) {
                                String uuid = argumentJSON.getString("uuid");
                                String pin = argumentJSON.getString("pin");
                                String name = argumentJSON.has("name") ? argumentJSON.getString("name") : "";
                                // A known uuid presenting its stored pin is accepted without any
                                // dialog.
                                if (clientPinMap.containsKey(uuid) && clientPinMap.get(uuid).containsKey("pin") && pin.equals(clientPinMap.get(uuid).get("pin"))) {
                                    acceptedUUID = uuid;
                                }
                                else {
                                    // Shows the dialog, waits 2 s on this socket thread, then
                                    // tries again; the second call does nothing if a "set-pin"
                                    // broadcast has recorded a PIN in the meantime.
                                    if (pinOnScreen == null) {
                                        // Show pin dialog on screen
                                        showPinPopup();
                                        try {
                                            Thread.sleep(2000);
                                            showPinPopup();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if (pinOnScreen.equals(pin)) {
                                        // When the typed pin matches the one on screen, the client
                                        // is stored with its pin, name and pairing date,
                                        // persisted, pushed to the UI and accepted; "dismiss-pin"
                                        // then closes the dialog.
                                        Map<String, String> devicePinMap = new HashMap<>();
                                        devicePinMap.put("pin", pin);
                                        devicePinMap.put("name", name);
                                        devicePinMap.put("date", dtf.format(LocalDateTime.now()));
                                        clientPinMap.put(uuid, devicePinMap);
                                        savePinMap(clientPinMap);
                                        sendDeviceListUpdate();
                                        acceptedUUID = uuid;
                                        Intent intent = new Intent();
                                        intent.setAction("dismiss-pin");
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                    }
                                    else {
                                        // A wrong pin clears any earlier acceptance on this
                                        // connection.
                                        acceptedUUID = null;
                                    }
                                }
                            }
                        }

                        // Every command except get-platform-info and check-pin needs an accepted
                        // uuid still present in clientPinMap; otherwise the socket is closed with
                        // PolicyViolation and the PIN dialog is offered.
                        if (((acceptedUUID == null) || !clientPinMap.containsKey(acceptedUUID)) && !command.equals("get-platform-info") && !command.equals("check-pin")) {
                            close(CloseCode.PolicyViolation, "not accepted", false);
                            if (pinOnScreen == null) {
                                showPinPopup();
                                try {
                                    Thread.sleep(2000);
                                    showPinPopup();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                    }

                    // These commands are answered locally without the external service; replies
                    // echo the request's opcode and carry commandId as a string.
                    if (command.equals("get-application-list")) {
                        try {
                            JSONObject jObjectAppList = new JSONObject();
                            jObjectAppList.put("commandId", String.valueOf(commandId));
                            jObjectAppList.put("response", RemoteUtility.responseGetApplicationList(getContext()));
                            String jObjectAppStringList = jObjectAppList.toString(); // Response to client
                            sendFrame(new WebSocketFrame(messageFrame.getOpCode(), true, jObjectAppStringList));
                        }
                        catch (JSONException jsonException) {
                            Log.e("SmartRemoteCompanion", "get-application-list:" + jsonException.getMessage());
                        }
                        return;
                    }
                    else if (command.equals("get-application-list-without-banner")) {
                        try {
                            JSONObject jObjectAppList = new JSONObject();
                            jObjectAppList.put("commandId", String.valueOf(commandId));
                            jObjectAppList.put("response", RemoteUtility.responseGetApplicationListWithoutBanner(getContext()));
                            String jObjectAppStringList = jObjectAppList.toString(); // Response to client
                            sendFrame(new WebSocketFrame(messageFrame.getOpCode(), true, jObjectAppStringList));
                        }
                        catch (JSONException jsonException) {
                            Log.e("SmartRemoteCompanion", "get-application-list-without-banner:" + jsonException.getMessage());
                        }
                        return;
                    }
                    else if (command.equals("check-pin")) {
                        try {
                            JSONObject jObjectPinCheck = new JSONObject();
                            jObjectPinCheck.put("commandId", String.valueOf(commandId));
                            // Without PIN support check-pin always answers true; with it, the
                            // answer reflects whether this connection was accepted.
                            if (isPinSupported) {
                                jObjectPinCheck.put("response", (acceptedUUID != null));
                            }
                            else {
                                jObjectPinCheck.put("response", true);
                            }
                            String jObjectPinCheckString = jObjectPinCheck.toString(); // Response to client
                            sendFrame(new WebSocketFrame(messageFrame.getOpCode(), true, jObjectPinCheckString));
                        }
                        catch (JSONException jsonException) {
                            Log.e("SmartRemoteCompanion", "check-pin:" + jsonException.getMessage());
                        }
                        // The answer is sent first so the client learns it was rejected before the
                        // socket closes.
                        if (isPinSupported) {
                            if ((acceptedUUID == null) || !clientPinMap.containsKey(acceptedUUID)) {
                                close(CloseCode.PolicyViolation, "not accepted", false);
                            }
                        }
                        return;
                    }
                    else if (command.equals("heartbeat")) {
                        try {
                            JSONObject jObjectHeartbeat = new JSONObject();
                            jObjectHeartbeat.put("commandId", String.valueOf(commandId));
                            jObjectHeartbeat.put("response", true);
                            String jObjectHeartbeatString = jObjectHeartbeat.toString(); // Response to client
                            sendFrame(new WebSocketFrame(messageFrame.getOpCode(), true, jObjectHeartbeatString));
                        }
                        catch (JSONException jsonException) {
                            Log.e("SmartRemoteCompanion", "heartbeat:" + jsonException.getMessage());
                        }
                        return;
                    }
                    else {
                        // Each of the three data commands gets its own shared file for the reply;
                        // every other forwarded command carries the auth file URI.
                        switch (command) {
                            case "get-channel-list":
                                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", chlistFile);
                                break;
                            case "get-program-list":
                                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", proglistFile);
                                break;
                            case "get-program-details":
                                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", progdetFile);
                                break;
                            default:
                                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", authFile);
                                break;
                        }
                    }

                    Log.d("SmartRemoteCompanion", "Uri type: " + getContext().getContentResolver().getType(uri));

                    sh = new Intent();
                    sh.setAction("android.intent.action.SEND");
                    sh.setData(uri);
                    // The whole request JSON is forwarded unchanged as the source command.
                    sh.putExtra("srcmd", requestJSON.toString()); // Source command
                    sh.putExtra("package", getContext().getPackageName()); // For file uri permission client package name
                    sh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    sh.setComponent(new ComponentName(servicePackage, serverService));

                    getContext().startService(sh);

                    // Key input is fire-and-forget, so the client gets no reply frame for it.
                    if (!command.equals("on-rc-input")) { // Do not wait on rc-input
                        // Waits up to 50 polls of 50 ms each (about 2.5 s), or 500 polls (about 25
                        // s) for the file-based list and detail commands; progress is logged every
                        // 100th poll.
                        int responseMaxCount = 50;
                        if (command.equals("get-channel-list") || command.equals("get-program-list") || command.equals("get-program-details")) {
                            responseMaxCount = 500;
                        }
                        String retString;
                        for (int i = 0; i < responseMaxCount; i++) { // Wait for the TV response
                            if (i % 100 == 0) {
                                Log.d("SmartRemoteCompanion", "trying to get socket response from sync map: " + i);
                            }
                            synchronized (responseMap) {
                                retString = responseMap.get(String.valueOf(commandId));
                                if (retString != null && !retString.equals("empty")) {
                                    // Respond to websocket
                                    sendFrame(new WebSocketFrame(messageFrame.getOpCode(), true, retString));
                                    responseMap.remove(String.valueOf(commandId));
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                catch (IOException ioException) {
                    // sendFrame failures end up here and are only logged.
                    ioException.printStackTrace();
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {

            }

            @Override
            protected void onException(IOException exception) {

            }

            @Override
            protected void debugFrameReceived(WebSocketFrame frame) {

            }

            @Override
            protected void debugFrameSent(WebSocketFrame frame) {

            }
        }
    }

    static {
        // Loads the native library behind getNativeKey1 and getNativeKey2 when the class
        // initialises, before any instance can call them.
        System.loadLibrary("keys");
    }

    /**
     * Port 8080 is a compile-time constant, so it can be passed to super in the SmartServer
     * constructor even though it is declared last.
     */
    private final static int PORT = 8080;
}
