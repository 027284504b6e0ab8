/*
 * The start of the app here, doing only the host's part: on Robolectric it opens LoginInitiate,
 * the launcher activity, on the Device stand-in with the backend stand-in running, prints what the
 * screen shows, and takes a person's commands from standard input, one a line, until it ends
 * (a LABEL or TEXT with spaces goes in double quotes):
 *   tap LABEL [N]      tap the Nth view (from 1) whose id name, text, hint or description is LABEL
 *   type LABEL TEXT    type into the field
 *   pick LABEL N       choose the item at position N (from 0) of a spinner
 *   scan CODE          show the camera a barcode
 *   back               press back
 * The app's stored settings are kept in target/device.properties between starts, as a phone keeps
 * them. Run with: mvn -q test-compile exec:exec
 */
package com.welsalor.procmart_vmi.host;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welsalor.procmart_vmi.LoginInitiate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * main runs this class's single test through JUnitCore so that Robolectric builds the Android
 * environment, then exits with 1 if it failed. run copies the saved file into the default
 * preferences, all as strings, and launches the app. Each input line is split into words, and an
 * empty word is appended so a blank line reaches the help text. After every command, settle waits
 * and prints SMS not yet counted in smsSeen, and the file is rewritten from the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static final File SAVED = new File("target/device.properties");
    private static int smsSeen;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        Device device = new Device();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(device.app);
        Properties saved = new Properties();
        if (SAVED.exists()) {
            try (FileReader reader = new FileReader(SAVED)) {
                saved.load(reader);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : saved.stringPropertyNames()) {
            editor.putString(key, saved.getProperty(key));
        }
        editor.commit();

        device.launch(LoginInitiate.class);
        settle(device);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            words.add("");
            try {
                switch (words.get(0)) {
                    case "tap":
                        device.tap(words.get(1), words.size() > 3 ? Integer.parseInt(words.get(2)) : 1);
                        break;
                    case "type":
                        device.type(words.get(1), words.get(2));
                        break;
                    case "pick":
                        device.pick(words.get(1), Integer.parseInt(words.get(2)));
                        break;
                    case "scan":
                        device.scan(words.get(1));
                        break;
                    case "back":
                        device.back();
                        break;
                    default:
                        System.out.println("commands: tap LABEL [N], type LABEL TEXT, pick LABEL N, scan CODE, back");
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("could not: " + line + " (" + e + ")");
            }
            settle(device);
            Properties state = new Properties();
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                state.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            try (FileWriter writer = new FileWriter(SAVED)) {
                state.store(writer, "the app's settings on the device");
            }
        }
    }

    /** Lets the app and the network answer for two seconds, then prints new SMS and the screen. */
    private static void settle(Device device) {
        long end = System.currentTimeMillis() + 2000;
        device.waitFor(() -> System.currentTimeMillis() > end);
        for (; smsSeen < ShadowLog.getLogsForTag("SMS").size(); smsSeen++) {
            System.out.println("SMS: " + ShadowLog.getLogsForTag("SMS").get(smsSeen).msg);
        }
        if (device.top() != null) {
            System.out.print(device.screen());
        }
        System.out.print("> ");
        System.out.flush();
    }
}
