package com.dalnolin.cordova.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Clipboard
 * use to copy&paste text to/from system clipboard
 */
public class Clipboard extends CordovaPlugin {
    /* const */ private static final String actionCopy = "copy";
    /* const */ private static final String actionPaste = "paste";

    /**
     * Executes the request.
     *
     * @param action the action to execute.
     * @param args the exec() arguments.
     * @param cb the callback context used to send back a result.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext cb) throws JSONException {
        // The manager is fetched before the action is known, so unknown actions also pay for this
        // lookup.
        ClipboardManager clipboardManager = (ClipboardManager) (cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE));

        // Copy action
        if (action.equals(actionCopy)) {
            try {
                final String text = args.getString(0);
                ClipData clipData = ClipData.newPlainText("Text", text);
                clipboardManager.setPrimaryClip(clipData);
                // The copied text is echoed back to JavaScript as the success value.
                cb.success(text);
                return true;
            } catch (JSONException ex) {
                // A missing or non-string first argument ends here; the action is still valid.
                cb.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            } catch (Exception ex) {
                cb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.toString()));
            }
            return true;
        }

        // Paste action
        if (action.equals(actionPaste)) {
            // When the primary clip is not plain text, NO_RESULT is sent and keeps the callback, so
            // the read below still sends the clip's text. An empty clipboard has no description.
            ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
            if (clipDescription != null && ! clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                PluginResult noResult = new PluginResult(PluginResult.Status.NO_RESULT);
                noResult.setKeepCallback(true);
                cb.sendPluginResult(noResult);
            }
            try {
                // Any null along this chain (no clip, no item, no text) throws and is reported as
                // ERROR instead of the empty-string fallback.
                String clip = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                cb.success(clip != null ? clip : "");
                return true;
            } catch (Exception ex) {
                cb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.toString()));
            }
            return true;
        }

        // Default false
        return false;
    }
}
