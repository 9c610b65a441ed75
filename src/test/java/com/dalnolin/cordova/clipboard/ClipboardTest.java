/*
 * Drives the Clipboard plugin's copy and paste actions through AppTest.exec and checks both the
 * results it sends back and the system clipboard it reads or writes. Each test builds a fresh
 * Callback, so cb.last() is the final result of that call alone.
 */
package com.dalnolin.cordova.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.selbenex.infinityconnect.AppTest;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class ClipboardTest extends AppTest {

    /**
     * Fetched anew from the Robolectric activity each time, so tests seed and read the same
     * clipboard service the plugin sees.
     */
    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndEchoesIt() throws Exception {
        Callback cb = new Callback();
        assertTrue(exec("Clipboard", "copy", "[\"hello\"]", cb));
        assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
        assertEquals("hello", cb.last().getStrMessage());
        assertEquals("hello", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyWithoutArgumentIsAJsonException() throws Exception {
        Callback cb = new Callback();
        // An empty argument array still returns true: the missing string shows up as a
        // JSON_EXCEPTION status, not as an invalid action.
        assertTrue(exec("Clipboard", "copy", "[]", cb));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), cb.last().getStatus());
    }

    @Test
    public void pasteAnswersThePlainText() throws Exception {
        clipboard().setPrimaryClip(ClipData.newPlainText("Text", "pasted"));
        Callback cb = new Callback();
        assertTrue(exec("Clipboard", "paste", "[]", cb));
        assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
        assertEquals("pasted", cb.last().getStrMessage());
    }

    @Test
    public void pasteOfAClipThatIsNotPlainTextAnswersItsText() throws Exception {
        clipboard().setPrimaryClip(ClipData.newHtmlText("Html", "bold", "<b>bold</b>"));
        Callback cb = new Callback();
        exec("Clipboard", "paste", "[]", cb);
        // An HTML clip yields two results, first a kept NO_RESULT and then OK with the clip's
        // text, so results.get(0) and last() differ.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), cb.results.get(0).getStatus());
        assertTrue(cb.results.get(0).getKeepCallback());
        assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
        assertEquals("bold", cb.last().getStrMessage());
    }

    @Test
    public void pasteOfAnEmptyClipboardAnswersAnError() throws Exception {
        clipboard().clearPrimaryClip();
        Callback cb = new Callback();
        exec("Clipboard", "paste", "[]", cb);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cb.last().getStatus());
    }
}
