package com.selbenex.infinityconnect;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric and reaches its plugins as cordova.exec does, through the
 * app's own PluginManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected CordovaWebView appView;

  @Before
  public void startApp() {
    // setup() takes the activity through create, start and resume, so the launch page is already
    // loading before each test.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The engine's view is the first child of the content view; its CordovaWebView owns the plugin
    // manager.
    appView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
  }

  /** Calls the action with its JSON arguments; false means Cordova answers INVALID_ACTION. */
  protected boolean exec(String service, String action, String rawArgs, Callback cb) throws JSONException {
    // Calls execute directly, so results reach cb instead of the page's JavaScript bridge.
    return appView.getPluginManager().getPlugin(service).execute(action, rawArgs, cb);
  }

  /** The last URL loaded into the web view, once the UI thread has run. */
  protected String lastLoadedUrl() {
    // Loads posted to the UI thread have not run until the main looper idles.
    ShadowLooper.idleMainLooper();
    return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
  }

  /** Keeps every result that the plugin sends back to the page. */
  protected class Callback extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();

    public Callback() {
      super("callback", appView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      // Results are only recorded, never sent on, so tests read them from results.
      results.add(result);
    }

    public PluginResult last() {
      // Throws if nothing has been sent yet.
      return results.get(results.size() - 1);
    }
  }
}
