/*
 * Feeds synthetic SSL errors to the web view's client and checks how the SSL confirm plugin
 * reports and settles them.
 */
package com.selbenex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbenex.infinityconnect.AppTest;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class SSLConfirmPluginTest extends AppTest {

    private SslErrorHandler sslError() {
        // Looking the plugin up comes before reading the client; PluginManager creates a plugin on
        // first lookup if it does not exist yet.
        appView.getPluginManager().getPlugin("SSLConfirmPlugin");
        WebView webView = (WebView) appView.getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is passed; only the handler matters to the assertions.
        client.onReceivedSslError(webView, handler, null);
        return handler;
    }

    @Test
    public void errorsAreReportedByIndexAndAcceptedOrRejected() throws Exception {
        Callback init = new Callback();
        assertTrue(exec("SSLConfirmPlugin", "init", "[]", init));
        SslErrorHandler first = sslError();
        SslErrorHandler second = sslError();
        // Errors are numbered from 0, so the second error is reported as 1 on the kept init
        // callback.
        assertEquals("1", init.last().getMessage());
        assertTrue(init.last().getKeepCallback());

        assertTrue(exec("SSLConfirmPlugin", "reject", "[1]", new Callback()));
        assertTrue(exec("SSLConfirmPlugin", "accept", "[0]", new Callback()));
        assertTrue(shadowOf(first).wasProceedCalled());
        assertTrue(shadowOf(second).wasCancelCalled());
        assertFalse(shadowOf(second).wasProceedCalled());
    }

    @Test
    public void errorBeforeInitIsCancelled() {
        // With no init call, the error is cancelled rather than held.
        assertTrue(shadowOf(sslError()).wasCancelCalled());
    }
}
