/*
 * Tests drive MainActivity under Robolectric through its bridge. They post plugin calls into the
 * WebView's JavaScript interface and read the replies from the JavaScript that the bridge
 * evaluates. The static toPage list and call() are also used by TcpServerPluginTest. A message for
 * one callbackId that arrives while call() waits for another is kept for a later call().
 */
package me.briritra.yachtmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does: MainActivity under Robolectric, with its bridge and WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the bridge has sent to the page and no call() has taken yet, oldest first. */
    static final List<String> toPage = new ArrayList<>();

    /**
     * Posts a call to TcpServerPlugin as the page does, through the WebView's androidBridge (unless method is null),
     * then takes the first message that the bridge sends to the page for callbackId, or gives null after five seconds.
     * addListener has no answer: its callbackId takes the events.
     */
    static JSONObject call(MainActivity activity, String callbackId, String method, String options) throws Exception {
        // The shadow WebView keeps only the last script the bridge evaluated, so replies are found
        // by watching that value change.
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        if (method != null) {
            ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TcpServerPlugin\",\"methodName\":\""
                    + method + "\",\"options\":" + options + "}");
            // A listener's callbackId stays open for events rather than getting one answer, so
            // nothing is awaited here. Its events are fetched later by calling with a null method.
            if (method.equals("addListener")) {
                return null;
            }
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Starting from the current script keeps one evaluated before this call from being stored
        // again.
        String seen = page.getLastEvaluatedJavascript();
        // Each pass first checks stored messages, then either sleeps while the main looper is idle
        // or runs one of its tasks.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            for (String js : toPage) {
                if (js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    // Returning right after the remove ends the iteration, so changing the list
                    // inside the for-each does not fail.
                    toPage.remove(js);
                    // The script wraps the message in a function call, so the text between the
                    // first '(' and the last ')' is the JSON object.
                    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                }
            }
            // Plugin work on other threads may still post to the main looper, so an idle looper is
            // polled rather than treated as finished.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                // Running one task at a time lets each new script be captured before a later one
                // replaces it.
                main.runOneTask();
                if (page.getLastEvaluatedJavascript() != seen) {
                    toPage.add(seen = page.getLastEvaluatedJavascript());
                }
            }
        }
        return null;
    }

    @Test
    public void launchRegistersTcpServerPluginAndStartsTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getBridge().getPlugin("TcpServerPlugin").getInstance() instanceof TcpServerPlugin);
        JSONObject answer = call(activity, "1", "getConnectedClients", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getInt("count"));
    }
}
