/*
 * Receives named events from page JavaScript in a WebView and acts on them. It answers a push
 * device-id request by calling back into the page and forwards auth cancel and finish events to
 * callbacks registered beforehand. It routes content-load and app-action requests to the app
 * fragment. Payloads arrive as JSON text; unknown events are ignored and failures are only logged.
 */
package com.cyvibex.core.tools;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.cyvibex.core.fragments.ActionFragment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.PushStore;

import java.util.function.Consumer;

import org.json.JSONObject;

public class WebViewJSBridge {

    private final WebView webView;
    private final Fragment fragment;
    private final AppFragment appFragment;

    /**
     * Each registration replaces the previous callback; events arriving before registration are
     * dropped.
     */
    private Consumer<Void> authCancelRequestedCallback;

    private Consumer<JSONObject> authDidFinishCallback;

    public WebViewJSBridge(WebView webView, Fragment fragment, AppFragment appFragment) {
        this.webView = webView;
        this.fragment = fragment;
        this.appFragment = appFragment;
    }

    @JavascriptInterface
    public void emit(String event) {
        // Without a payload, the event is handled with "{}".
        emit(event, "{}");
    }

    public void onAuthCancelRequested(Consumer<Void> cb) {
        authCancelRequestedCallback = cb;
    }

    public void onAuthDidFinish(Consumer<JSONObject> cb) {
        authDidFinishCallback = cb;
    }

    @JavascriptInterface
    public void emit(String event, JSONObject json) {
        emit(event, json.toString());
    }

    /**
     * JavascriptInterface calls arrive on a background thread, not the UI thread, and the
     * registered callbacks run on that thread too.
     */
    @JavascriptInterface
    public void emit(String event, String jsonString) {
        if ("getPushNotificationDeviceId".equals(event)) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("os", "android");
                payload.put("deviceId", new PushStore(webView.getContext()).getToken());

                // The payload is JSON-quoted, so the page receives it as a string literal to
                // parse, not as an object.
                String safeJs = "window.cyvibexBridge.receive('getPushNotificationDeviceId', " + JSONObject.quote(payload.toString()) + ");";
                // evaluateJavascript must run on the UI thread, hence the post.
                webView.post(() -> webView.evaluateJavascript(safeJs, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("authCancelRequested".equals(event)) {
            if (authCancelRequestedCallback != null) {
                authCancelRequestedCallback.accept(null);
            }
        } else if ("authDidFinish".equals(event)) {
            if (authDidFinishCallback != null) {
                try {
                    JSONObject answer = new JSONObject(jsonString);
                    authDidFinishCallback.accept(answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("loadContentWithId".equals(event)) {
            try {
                // Wrapping lets the payload be any JSON value: "\"ab12\"" yields "ab12", and
                // getString also turns a number like 42 into "42".
                String jsString = "{\"value\":" + jsonString + "}";
                JSONObject wrapper = new JSONObject(jsString);
                String value = wrapper.getString("value");
                appFragment.goToContent(value, fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("appAction".equals(event)) {
            try {
                String jsString = "{\"value\":" + jsonString + "}";
                JSONObject wrapper = new JSONObject(jsString);
                String action = wrapper.getString("value");

                JSONObject data = new JSONObject();
                data.put("action", action);

                JSONObject rawData = new JSONObject();
                // The action is packed as {"kind":"ac","data":{"action":...}} for ActionFragment
                // to start.
                rawData.put("kind", "ac");
                rawData.put("data", data);

                ActionFragment.newInstance(rawData, appFragment).startPendingIntent(appFragment.getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
