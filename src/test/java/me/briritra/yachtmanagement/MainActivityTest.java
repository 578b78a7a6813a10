package me.briritra.yachtmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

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

    /**
     * Posts a call to TcpServerPlugin as the page does, through the WebView's androidBridge (unless method is null),
     * then returns the next message that the bridge sends back to the page for callbackId, or null after five seconds.
     */
    static JSONObject call(MainActivity activity, String callbackId, String method, String options) throws Exception {
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        if (method != null) {
            ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TcpServerPlugin\",\"methodName\":\""
                    + method + "\",\"options\":" + options + "}");
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String seen = page.getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = page.getLastEvaluatedJavascript();
            if (js != seen && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            seen = js;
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
