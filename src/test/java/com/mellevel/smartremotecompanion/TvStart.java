package com.mellevel.smartremotecompanion;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tvhost.TvHost;

/**
 * The start: the app on a TV under Robolectric, with the TV's platform service stood in, for
 * tv.seconds (default 600). It prints what the screens show whenever that changes. Run only when
 * named: mvn test -Dtest=TvStart
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void run() {
        MainActivity main = TvHost.launch(MainActivity.class, new Intent());
        long end = System.currentTimeMillis() + 1000 * Long.getLong("tv.seconds", 600);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            TvHost.run(200);
            String screen = screen(main);
            if (!screen.equals(shown)) {
                System.out.println("---\n" + screen);
                shown = screen;
            }
        }
    }

    private static String screen(MainActivity main) {
        if (main.isDestroyed()) {
            return "Main screen closed; the service runs on.";
        }
        StringBuilder screen = new StringBuilder("Main screen: ")
                .append(((TextView) main.findViewById(R.id.mainMessage)).getText()).append("\nButtons:");
        for (int id : new int[] {R.id.ios, R.id.android, R.id.playStore, R.id.openSource, R.id.closeButton}) {
            Button button = main.findViewById(id);
            if (button.isShown()) {
                screen.append(" [").append(button.getText()).append(']');
            }
        }
        LinearLayout rows = main.findViewById(R.id.deviceList);
        for (int i = 0; rows.isShown() && i < rows.getChildCount(); i++) {
            TextView date = rows.getChildAt(i).findViewById(R.id.deviceDate);
            screen.append("\nPaired: ").append(((TextView) rows.getChildAt(i).findViewById(R.id.deviceName)).getText())
                    .append(date.isShown() ? " (" + date.getText() + ")" : "");
        }
        Activity top = TvHost.foreground();
        if (top instanceof PinActivity && !top.isFinishing()) {
            screen.append("\nPIN screen: ").append(((TextView) top.findViewById(R.id.pinText)).getText());
        }
        return screen.toString();
    }
}
