package com.evrarex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evrarex.ui.MainActivity;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web layer (its HTML/JS is not in this repo), under Robolectric. It posts
 * messages to Capacitor's `androidBridge` as Capacitor's JS does, and receives what Capacitor sends
 * back to the web view (`window.Capacitor.fromNative(...)`), which ReceivingWebView records.
 *
 * As the app's start (README) it launches MainActivity as Android does, with FirebaseStandIn serving
 * stubs/firebase-data.json on port 9000, posts each line of the file named by -Dmessages, and prints
 * every message sent back and each Activity that the app asks Android to start.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayer {
    /** What Capacitor has sent to web views and no one has taken yet, in order. */
    public static final List<String> received = new ArrayList<>();

    /** Registered in robolectric.properties. */
    @Implements(WebView.class)
    public static class ReceivingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            received.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static void post(Activity activity, String message) {
        WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Takes the first message for callbackId, running the main looper up to 10 s for it; else null. */
    public static String take(String callbackId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : received) {
                if (message.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    received.remove(message);
                    return message;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        FirebaseStandIn.main(new String[] { "9000" });
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (!line.trim().isEmpty()) {
                System.out.println("web layer -> " + line);
                post(activity, line);
                printUntilQuiet();
            }
        }
    }

    // Prints what arrives until a second passes with nothing new.
    private static void printUntilQuiet() throws InterruptedException {
        for (int quiet = 0; quiet < 50; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                StringBuilder line = new StringBuilder("startActivity: ");
                line.append(started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
                line.append(started.getData() != null ? " " + started.getData() : "");
                Bundle extras = started.getExtras();
                for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(line);
                quiet = 0;
            }
            while (!received.isEmpty()) {
                System.out.println("web view <- " + received.remove(0));
                quiet = 0;
            }
            Thread.sleep(20);
        }
    }
}
