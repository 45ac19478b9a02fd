/*
 * Lists the apps that can be launched on a leanback (TV) launcher and serializes them as JSON
 * arrays. Both public methods query PackageManager for ACTION_MAIN activities in the leanback
 * launcher category and turn each result into an object with its label, package and activity
 * class. The banner variant also skips two activities by class name and any entry with no banner,
 * and adds the banner as Base64 PNG. JSON failures are logged and only drop that entry, so either
 * method can return an empty array.
 */
package com.mellevel.smartremotecompanion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteUtility class for getting application data.
 */
public class RemoteUtility {

    /**
     * Each element has the keys "dispNam", "packNam", "actNam" and "ban".
     */
    public static JSONArray responseGetApplicationList(Context context) {
        Log.d("RemoteUtility", "responseGetApplicationList");

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        // Results are per activity, so a package with two leanback launcher activities yields two
        // entries.
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
        JSONArray array = new JSONArray();
        for (ResolveInfo ri : availableActivities) {

            JSONObject jobj = new JSONObject();

            String actNam = null;
            String packNam = null;
            String appName = null;

            final ActivityInfo ai = ri.activityInfo;

            if (ai != null) {
                appName = pm.getApplicationLabel(ai.applicationInfo).toString();
                packNam = ai.applicationInfo.packageName;
                actNam = ai.name;

                // These two activities are left out by class name; the variant without banners
                // does not exclude them.
                if ("com.iwedia.cltv.tis.ui.SetupActivity".equals(actNam) ||
                        "com.mellevel.tvcarehub.MainActivity".equals(actNam)) {
                    continue;
                } else {

                    String banB64 = null;
                    // The activity's own banner is used first, and the application banner is the
                    // fallback. An entry with neither is skipped, so such apps appear only in the
                    // list without banners.
                    Drawable d = ai.loadBanner(pm);
                    if (d == null) {
                        d = ai.applicationInfo.loadBanner(pm);
                    }

                    if (d != null) {
                        // Drawable to Bitmap.
                        Bitmap b = getBitmapFromDrawable(d);

                        // To byte array
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect for this
                        // format.
                        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] bytes = stream.toByteArray();

                        // Base64 encoded string
                        banB64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                    } else {
                        continue;
                    }

                    // JSON Object to add
                    try {
                        jobj.put("dispNam", appName);
                        jobj.put("packNam", packNam);
                        jobj.put("actNam", actNam);
                        jobj.put("ban", banB64);
                        array.put(jobj);
                    } catch (JSONException e) {
                        Log.e("RemoteUtility", "responseGetApplicationList[1]:" + e.getMessage());
                    }
                }
            }
        }

        return array;
    }

    /**
     * Same query and keys without "ban"; there is no exclusion or banner filter, so it can hold
     * more entries than the banner list.
     */
    public static JSONArray responseGetApplicationListWithoutBanner(Context context) {
        Log.d("RemoteUtility", "responseGetApplicationList");

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
        JSONArray array = new JSONArray();
        for (ResolveInfo ri : availableActivities) {

            JSONObject jobj = new JSONObject();

            String actNam = null;
            String packNam = null;
            String appName = null;

            final ActivityInfo ai = ri.activityInfo;

            if (ai != null) {
                appName = pm.getApplicationLabel(ai.applicationInfo).toString();
                packNam = ai.applicationInfo.packageName;
                actNam = ai.name;

                try {
                    jobj.put("dispNam", appName);
                    jobj.put("packNam", packNam);
                    jobj.put("actNam", actNam);
                    array.put(jobj);
                } catch (JSONException e) {
                    Log.e("RemoteUtility", "responseGetApplicationListWithoutBanner[1]:" + e.getMessage());
                }
            }
        }

        return array;
    }


    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, and createBitmap throws if either
        // dimension is zero or less.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        final Canvas canvas = new Canvas(bitmap);
        // Drawables start with empty bounds, so without setBounds nothing would be drawn onto the
        // bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
