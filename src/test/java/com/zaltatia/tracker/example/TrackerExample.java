/*
 * Runs the tracker as an app would, with a fake Wi-Fi address, and passes once both custom logs
 * have reached onResponseService. Any answer counts, including the empty one a failed send
 * produces.
 */
package com.zaltatia.tracker.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zaltatia.tracker.GSNTrackerServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

// The example: plays an app that sends two custom logs (see the README for how to run it).
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void sendTwoCustomLogs() throws Exception {
        // Sends the Robolectric log to standard output, so the tracker's log lines are visible
        // while the example runs.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // the device's part, which Robolectric plays: its Wi-Fi address
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        // initTracker must come before the setters and the logs, which otherwise only log an
        // error.
        GSNTrackerServices.initTracker(app);
        GSNTrackerServices.setPartnerID("ExamplePartner");
        GSNTrackerServices.setAppInfo("ExampleApp", "1.0");
        GSNTrackerServices.logCustom("tutorial_done", "{\"step\":5}");
        GSNTrackerServices.logCustom("shop_opened", "gold pack");

        long end = System.currentTimeMillis() + 15000;
        // Waits at most 15 seconds; idling the main looper lets answers posted there be delivered.
        while (answers() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, answers());
    }

    private static long answers() {
        // This tag must match the one the tracker logs under, or no answer is counted.
        return ShadowLog.getLogsForTag("GSNTracker 3.9.3").stream()
                .filter(item -> item.msg.startsWith("onResponseService")).count();
    }
}
