/*
 * Helpers the job tests share to start a session on a Robolectric device: signing in runs the real
 * login screens with the code the app logged under the SMS tag, the network helpers replace the
 * shadow ConnectivityManager's mobile and Wi-Fi state, and backend reads a script's answer over
 * HTTP.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welsalor.procmart_vmi.host.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The steps the job tests share: signing in through the app, the network, the backend. */
class Session {

    /**
     * Numbers typed into the login screen; the tests use them as the engineer, the HOD and the
     * inventory manager.
     */
    static final String ENGINEER = "9876543210";
    static final String HOD = "9876543211";
    static final String INVENTORY_MANAGER = "9876543212";

    /** Opens LoginInitiate and continues with the number, which sends its code. */
    static Device enterNumber(String number) throws IOException {
        Device device = new Device();
        device.launch(LoginInitiate.class);
        device.type("editTextPhone", number);
        device.tap("buttonContinue");
        return device;
    }

    /** Signs in from LoginInitiate with the code from the SMS log; leaves Dashboard open. */
    static Device signIn(String number) throws IOException {
        Device device = enterNumber(number);
        device.type("editTextCode", sentCode());
        device.tap("buttonSignIn");
        assertTrue(device.waitFor(() -> device.top() instanceof Dashboard));
        return device;
    }

    static String sentCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        // The code is the last six characters of the newest SMS log line, so a line ending in
        // 123456 gives 123456; an empty log makes get throw.
        String last = sms.get(sms.size() - 1).msg;
        return last.substring(last.length() - 6);
    }

    static void networkOff(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both types get DISCONNECTED info rather than being removed, so code that reads the
            // state sees no connection.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A Wi-Fi-only tablet: Wi-Fi connected, and no mobile radio, so no mobile network info. */
    static void wifiOnly(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null mobile info is what a device without a mobile radio reports, so code that reads it
        // must null-check.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the backend answers at this link with this query. */
    static String backend(String link, String query) throws IOException {
        // The query is appended right after the link, as the app does, so each link must already
        // end where parameters begin; try-with-resources closes the stream.
        try (InputStream in = new URL(link + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
