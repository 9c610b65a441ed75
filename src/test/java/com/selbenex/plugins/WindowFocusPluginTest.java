/*
 * Checks that the window focus plugin forwards activity stop and restart to the callback given to
 * register.
 */
package com.selbenex.plugins;

import static org.junit.Assert.assertEquals;

import com.selbenex.infinityconnect.AppTest;

import org.junit.Test;

public class WindowFocusPluginTest extends AppTest {

    @Test
    public void stopAndStartAreSentToTheRegisteredCallback() throws Exception {
        Callback cb = new Callback();
        exec("WindowFocusPlugin", "register", "[]", cb);
        controller.pause().stop();
        assertEquals("{\"action\":\"onstop\"}", cb.last().getMessage());
        controller.restart();
        assertEquals("{\"action\":\"onstart\"}", cb.last().getMessage());
        // Pausing alone sends nothing, so onstop and onstart are the only two results.
        assertEquals(2, cb.results.size());
    }
}
