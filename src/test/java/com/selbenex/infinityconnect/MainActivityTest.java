/*
 * Checks that starting the app loads the launch page and that the plugin manager maps each service
 * name to its expected plugin class.
 */
package com.selbenex.infinityconnect;

import static org.junit.Assert.assertEquals;

import com.dalnolin.cordova.clipboard.Clipboard;
import com.selbenex.ManageAudio;
import com.selbenex.plugins.SSLConfirmPlugin;
import com.selbenex.plugins.WindowFocusPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;

public class MainActivityTest extends AppTest {
  @Test
  public void startLoadsTheLaunchPageAndRegistersThePlugins() {
    // lastLoadedUrl idles the main looper first, so the load queued by onCreate has run.
    assertEquals("https://localhost/index.html", lastLoadedUrl());
    PluginManager plugins = appView.getPluginManager();
    assertEquals(Clipboard.class, plugins.getPlugin("Clipboard").getClass());
    assertEquals(ManageAudio.class, plugins.getPlugin("ManageAudio").getClass());
    assertEquals(SSLConfirmPlugin.class, plugins.getPlugin("SSLConfirmPlugin").getClass());
    assertEquals(WindowFocusPlugin.class, plugins.getPlugin("WindowFocusPlugin").getClass());
  }
}
