/*
 * Passes WebView TLS certificate errors to JavaScript for a decision. pluginInitialize replaces
 * the WebView client with one whose onReceivedSslError stores each error handler in a list and
 * sends its list index over the callback saved by the init action. The accept and reject actions
 * later proceed or cancel the handler at that index. Until init has run, every error is cancelled
 * at once.
 */
package com.selbenex.plugins;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;

public class SSLConfirmPlugin extends CordovaPlugin {

    private CallbackContext callbackContext = null;
    /**
     * Handlers are only appended, never removed, so an index sent to JavaScript keeps pointing at
     * the same handler.
     */
    private ArrayList<SslErrorHandler> sslHandlers = new ArrayList<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            this.callbackContext = callbackContext;
            return true;

        } else if (action.equals("accept")) {
            // args[0] is an index from an earlier error result; an index outside the list throws
            // IndexOutOfBoundsException.
            sslHandlers.get(args.getInt(0)).proceed();
            return true;

        } else if (action.equals("reject")) {
            sslHandlers.get(args.getInt(0)).cancel();
            return true;
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        SystemWebView webView = (SystemWebView) this.webView.getEngine().getView();
        SystemWebViewClient webViewClient = new SystemWebViewClient((SystemWebViewEngine) this.webView.getEngine()) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (callbackContext == null) {
                    handler.cancel();
                    return;
                }
                // The handler's index is passed to JS, which later accepts or rejects it by that index
                sslHandlers.add(handler);
                // Example: the third stored error gets index 2.
                PluginResult result = new PluginResult(PluginResult.Status.OK, sslHandlers.size() - 1);
                // Keeping the callback lets the single init callback carry every later error.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        };
        webView.setWebViewClient(webViewClient);
    }
}
