/*
 * Picks and switches the Android audio output between speaker, earpiece and a Bluetooth SCO link
 * for a Cordova web view, and tells the page which route was chosen. initialize() runs a first
 * device scan and registers a broadcast receiver. Each headset or Bluetooth change re-scans
 * devices through devicesHaveChanged(), which picks speaker only when no headset of any kind is
 * present. The device flags, scoState and audioRoute are shared between execute() and the
 * receiver. scoState is set to START by startSco() and otherwise follows SCO broadcasts. Route
 * events are held back until the page calls "ready".
 */
package com.selbenex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ManageAudio extends CordovaPlugin {
  private static final String TAG = "MANAGEAUDIO";
  /**
   * getDevices() needs API 23; below that, wired headsets are tracked from the plug broadcast in
   * the receiver instead.
   */
  private static final boolean SUPPORTS_GET_DEVICES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  private CordovaInterface cordova;
  private CordovaWebView webView;
  private AudioManager audioManager;
  /**
   * Until the page sends "ready", dispatchEvent() stores the event in queuedEvent instead of
   * sending it.
   */
  private boolean readyForEvent = false;
  private String queuedEvent;

  private boolean hasWiredHeadset = false;
  private boolean hasUSBHeadset = false;
  private boolean hasBluetoothDevice = false;
  private boolean hasSpeaker = true;
  /**
   * Becomes START when startSco() requests SCO; CONNECTING, CONNECTED and DISCONNECTED come from
   * SCO state broadcasts.
   */
  private ScoState scoState = ScoState.DISCONNECTED;
  private AudioRoute audioRoute;
  /**
   * Set by gumChange "end" so that the next SCO disconnect broadcast starts SCO again.
   */
  private boolean needsReconnect = false;
  /**
   * Held by gumChange "released" and answered once SCO reports connected; while it is set, each
   * SCO disconnect broadcast starts SCO again.
   */
  private CallbackContext reconnectCB;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    this.cordova = cordova;
    this.webView = webView;
    Context context = webView.getContext();
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Scans devices before the receiver is registered, so a route is chosen at startup; its event
    // is queued because the page is not ready yet.
    devicesHaveChanged(null);
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    context.registerReceiver(receiver, filter);
  }

  @Override
  public void onDestroy() {
    webView.getContext().unregisterReceiver(receiver);
  }

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext cb) throws JSONException {
    if (action.equals("ready")) {
      if (!this.readyForEvent) {
        this.readyForEvent = true;
        // Sends the queued route event, if any; later "ready" calls do nothing because
        // readyForEvent stays true.
        if (this.queuedEvent != null) dispatchEvent(this.queuedEvent);
      }
      return true;
    }

    if (action.equals("switchRoute")) {
      String route = args.getString(0);
      if (route.equals("EARPIECE")) {
        switchAudioRoute(AudioRoute.EARPIECE);
        cb.success();
      } else if (route.equals("SPEAKER")) {
        switchAudioRoute(AudioRoute.SPEAKER);
        cb.success();
      } else {
        cb.error("Unknown route provided");
      }
      return true;
    }

    if (action.equals("gumChange")) {
      String streamChange = args.getString(0);
      if (streamChange.equals("start")) {
        Log.d(TAG, "GUM start");
        // A new capture stream is starting, so an SCO link in any state other than DISCONNECTED is
        // asked to stop.
        if (scoState != ScoState.DISCONNECTED) stopSco();
        cb.success();
      } else if (streamChange.equals("released")) {
        Log.d(TAG, "GUM old stream released");
        // With Bluetooth present, success is deferred: the callback is kept and answered by the
        // receiver once SCO reports connected. If SCO is not yet disconnected, startSco() is
        // skipped here and the receiver's disconnect branch starts it later.
        if (hasBluetoothDevice) {
          this.reconnectCB = cb;
          if (scoState == ScoState.DISCONNECTED) startSco();
        } else {
          cb.success();
        }
      } else if (streamChange.equals("end")) {
        Log.d(TAG, "GUM end");
        // SCO was requested but the manager reports it off; stopping it with needsReconnect set
        // makes the receiver start it again on the disconnect broadcast.
        if (scoState != ScoState.DISCONNECTED && !audioManager.isBluetoothScoOn()) {
          Log.d(TAG, "Sco started isScoOn false");
          needsReconnect = true;
          stopSco();
        } else if (scoState == ScoState.CONNECTED && audioRoute == AudioRoute.SPEAKER) {
          Log.d(TAG, "Sco connected but we want speaker");
          stopSco();
          if (!audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(true);
        }
        cb.success();
      }
      return true;
    }

    if (action.equals("stopSco")) {
      stopSco();
      cb.success();
      return true;
    }

    if (action.equals("startSco")) {
      Log.d(TAG, "Start BT Sco");
      // Calls the manager directly, so unlike startSco() this leaves scoState as it is.
      audioManager.startBluetoothSco();
      cb.success();
      return true;
    }

    if (action.equals("toggleSpeaker")) {
      // Reads the current speakerphone state and applies its opposite, so on becomes off and off
      // becomes on.
      boolean isSpeakerPhoneOn = !audioManager.isSpeakerphoneOn();
      Log.d(TAG, "Toggle speaker to " + String.valueOf(isSpeakerPhoneOn));
      audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
      return true;
    } else if (action.equals("toggleSco")) {
      boolean isBluetoothScoOn = !audioManager.isBluetoothScoOn();
      Log.d(TAG, "Toggle sco to " + String.valueOf(isBluetoothScoOn));
      audioManager.setBluetoothScoOn(isBluetoothScoOn);
      return true;
    }
    return false;
  }

  /**
   * Switch the audio route to either earpiece or speaker.
   * If bluetooth device is connected this will override earpiece/headset
   */
  private void switchAudioRoute(AudioRoute route) {
    // Bluetooth takes over the earpiece route through SCO; every other case, including any speaker
    // request, stops SCO first.
    if (hasBluetoothDevice && route == AudioRoute.EARPIECE) startSco();
    else stopSco();

    if (route.equals(AudioRoute.SPEAKER)) {
      Log.d(TAG, "Switch route to speaker");
      audioRoute = AudioRoute.SPEAKER;
      audioManager.setSpeakerphoneOn(true);
    } else if (route.equals(AudioRoute.EARPIECE)) {
      Log.d(TAG, "Switch route to earpiece");
      audioRoute = AudioRoute.EARPIECE;
      audioManager.setSpeakerphoneOn(false);
    }
  }

  /**
   * Start bluetooth sco if it is currently disconnected
   */
  private void startSco() {
    if (scoState == ScoState.DISCONNECTED) {
      Log.d(TAG, "Start BT Sco");
      scoState = ScoState.START;
      audioManager.startBluetoothSco();
    }
  }

  /**
   * Stop bluetooth sco
   */
  private void stopSco() {
    Log.d(TAG, "Stop BT Sco");
    audioManager.stopBluetoothSco();
  }

  /**
   * Just dispatch a custom event inside the webview so javascript in the html can listen for events
   */
  private void dispatchEvent(final String event) {
    // The web view is touched on the UI thread, so the script is posted there through
    // runOnUiThread.
    if (this.readyForEvent) {
      cordova.getActivity().runOnUiThread(
        () -> webView.loadUrl("javascript:window.dispatchEvent(" + getCustomEvent(event) + ");")
      );
    } else {
      // Overwrites any earlier queued event, so only the most recent route is delivered on ready.
      this.queuedEvent = event;
    }
  }

  /**
   * Return a CustomEvent as string
   */
  private String getCustomEvent(String event) {
    // The event name is placed as-is inside single quotes; callers here pass only SPEAKER or
    // EARPIECE.
    return "new CustomEvent('autorouteswitch', { detail: '" + event + "' })";
  }

  /**
   *
   * Re-detect all available device and switch route accordingly
   */
  private void devicesHaveChanged(String skipDevice) {
    // Order matters: the flags must be refreshed before detectBestRoute() reads them.
    detectOutputDevices(skipDevice);
    detectBestRoute();
  }

  /**
   * Detect available devices and set status for availability
   *
   * Ignores skipDevice if provided
   */
  private void detectOutputDevices(String skipDevice) {
    if (SUPPORTS_GET_DEVICES) {
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      // Wired and USB flags are rebuilt from the list on each scan, while hasBluetoothDevice is
      // only ever set true here and is cleared by the receiver when a headset disconnects.
      hasWiredHeadset = false;
      hasUSBHeadset = false;

      for (AudioDeviceInfo d : devices) {
        Log.d(TAG, "Type: " + String.valueOf(d.getType()) + " Address: " + d.getAddress());
        // Skips the device that is leaving, which may still be listed; with a null skipDevice,
        // equals() returns false and nothing is skipped.
        if (d.getAddress().equals(skipDevice)) continue;
        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) hasBluetoothDevice = true;
        else if (
          d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
          d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
        ) hasWiredHeadset = true;
        else if (d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
          hasUSBHeadset = true;
        }
      }
    } else {
      Log.d(TAG, "Skipping getDevices call due to low API version");
    }
  }

  /**
   * Check all devices and switch route accordingly
   *
   * Speaker is used only when no bluetooth, USB or wired headset is present,
   * earpiece (or bluetooth, if connected) otherwise
   */
  private void detectBestRoute() {
    // Example: wired headset plugged in, no Bluetooth: hasWiredHeadset is true, so the else branch
    // picks EARPIECE and dispatches "EARPIECE".
    if (!hasBluetoothDevice && !hasUSBHeadset && !hasWiredHeadset) {
      switchAudioRoute(AudioRoute.SPEAKER);
      dispatchEvent("SPEAKER");
    } else {
      switchAudioRoute(AudioRoute.EARPIECE);
      dispatchEvent("EARPIECE");
    }
  }

  /**
   * This receiver detects bluetooth, headset and state changes
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d(TAG, "BT connected " + device.getAddress());
      } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d(TAG, "BT disconnected " + device.getAddress());
      } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
        // A missing state extra counts as disconnected.
        int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
          Log.d(TAG, "BT Headset disconnected " + device.getAddress());
          // Cleared before the re-scan because detectOutputDevices() never resets it, and the
          // leaving address is passed so its entry is ignored.
          hasBluetoothDevice = false;
          stopSco();
          devicesHaveChanged(device.getAddress());
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
          Log.d(TAG, "BT Headset connected " + device.getAddress());
          hasBluetoothDevice = true;
          devicesHaveChanged(null);
        }
      } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
        // The plug broadcast puts 1 in its "state" extra when a headset is inserted; the flag is
        // set from it only on API levels without getDevices().
        boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
        Log.d(TAG, "HEADSET_PLUG intent " + String.valueOf(pluggedIn));
        if (!SUPPORTS_GET_DEVICES) hasWiredHeadset = pluggedIn;
        devicesHaveChanged(null);
      } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
        Log.d(TAG, "SCO_AUDIO_STATE_UPDATED: " + String.valueOf(state) + " " + String.valueOf(prevState));
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) scoState = ScoState.CONNECTING;
        else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
          scoState = ScoState.DISCONNECTED;
          if (needsReconnect) {
            needsReconnect = false;
            startSco();
          }
          // Also runs after the needsReconnect restart; the DISCONNECTED guard in startSco() then
          // makes this call do nothing, since scoState is already START.
          if (reconnectCB != null) startSco();
        } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
          scoState = ScoState.CONNECTED;
          // Completes the deferred gumChange "released" call once, then clears the callback so
          // later connects do not answer it again.
          if (reconnectCB != null) {
            reconnectCB.success();
            reconnectCB = null;
          }
        }
      } else {
        Log.d(TAG, "Unknown intent");
      }
    }
  };
}
