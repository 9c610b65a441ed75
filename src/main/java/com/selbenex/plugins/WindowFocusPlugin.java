/*
 * Forwards activity start and stop events to JavaScript. Any execute call, whatever its action,
 * saves its callback. onStart and onStop then send a JSON object whose action field is onstart or
 * onstop over that callback, which stays open for later events.
 */
package com.selbenex.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowFocusPlugin extends CordovaPlugin {

    private CallbackContext callbackContext = null;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each call replaces the saved callback, so only the latest caller gets events.
        this.callbackContext = callbackContext;
        return true;
    }

    @Override
    public void onStart() {
        // Events that arrive before any execute call are dropped.
        if (callbackContext == null)
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "onstart");
        } catch (JSONException e) {}

        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
        // Keeping the callback open lets it also carry the later onstop event.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        super.onStart();
    }

    @Override
    public void onStop() {
        if (callbackContext == null)
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "onstop");
        } catch (JSONException e) {}

        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        super.onStop();
    }
}
