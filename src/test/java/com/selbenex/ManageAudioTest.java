/*
 * Exercises the ManageAudio plugin's route switching, its reaction to wired and Bluetooth headset
 * broadcasts, and how it holds back a stream release until SCO connects. Broadcasts are sent
 * through the activity and the main looper is drained so receivers run before assertions. Route
 * changes are observed two ways: through the speakerphone flag and through the autorouteswitch
 * event that the plugin loads into the web view as a javascript: URL. The audio tests call ready
 * before checking those events.
 */
package com.selbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.selbenex.infinityconnect.AppTest;

import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

public class ManageAudioTest extends AppTest {
  /**
   * Format template matching the URL the plugin loads; %s takes the route name, such as SPEAKER or
   * EARPIECE.
   */
  private static final String EVENT = "javascript:window.dispatchEvent(new CustomEvent('autorouteswitch', { detail: '%s' }));";

  private AudioManager audio() {
    return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
  }

  private void broadcast(Intent intent) {
    activity.sendBroadcast(intent);
    // Receivers run on the main looper, so idling it delivers the broadcast before the caller
    // asserts.
    ShadowLooper.idleMainLooper();
  }

  private void headset(int state) {
    broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
      .putExtra(BluetoothProfile.EXTRA_STATE, state)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
  }

  private void sco(int state) {
    broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
  }

  @Test
  public void switchRouteSetsTheSpeakerphone() throws Exception {
    Callback cb = new Callback();
    assertTrue(exec("ManageAudio", "switchRoute", "[\"EARPIECE\"]", cb));
    assertFalse(audio().isSpeakerphoneOn());
    assertTrue(exec("ManageAudio", "switchRoute", "[\"SPEAKER\"]", cb));
    assertTrue(audio().isSpeakerphoneOn());
    assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
  }

  @Test
  public void switchRouteRejectsAnUnknownRoute() throws Exception {
    Callback cb = new Callback();
    assertTrue(exec("ManageAudio", "switchRoute", "[\"HEADPHONES\"]", cb));
    assertEquals(PluginResult.Status.ERROR.ordinal(), cb.last().getStatus());
    assertEquals("Unknown route provided", cb.last().getStrMessage());
  }

  @Test
  public void startupRouteIsReplayedOnReadyAndAHeadsetPlugSwitchesToEarpiece() throws Exception {
    // Speakerphone is already on at startup, so ready replays SPEAKER as the first event.
    assertTrue(audio().isSpeakerphoneOn());
    assertTrue(exec("ManageAudio", "ready", "[]", new Callback()));
    assertEquals(String.format(EVENT, "SPEAKER"), lastLoadedUrl());

    // The wired headset is listed among the output devices before the plug broadcast with state 1
    // is sent; after it, speakerphone is off and EARPIECE is announced.
    shadowOf(audio()).setOutputDevices(Collections.singletonList(
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    assertFalse(audio().isSpeakerphoneOn());
    assertEquals(String.format(EVENT, "EARPIECE"), lastLoadedUrl());
  }

  @Test
  public void bluetoothHeadsetConnectAndDisconnectSwitchTheRoute() throws Exception {
    exec("ManageAudio", "ready", "[]", new Callback());
    headset(BluetoothProfile.STATE_CONNECTED);
    assertFalse(audio().isSpeakerphoneOn());
    assertEquals(String.format(EVENT, "EARPIECE"), lastLoadedUrl());
    headset(BluetoothProfile.STATE_DISCONNECTED);
    assertTrue(audio().isSpeakerphoneOn());
    assertEquals(String.format(EVENT, "SPEAKER"), lastLoadedUrl());
  }

  @Test
  public void releasedStreamWaitsForScoToConnect() throws Exception {
    Callback released = new Callback();
    assertTrue(exec("ManageAudio", "gumChange", "[\"released\"]", released));
    // With no Bluetooth headset connected, released is answered at once with a single result.
    assertEquals(1, released.results.size());

    headset(BluetoothProfile.STATE_CONNECTED);
    released = new Callback();
    assertTrue(exec("ManageAudio", "gumChange", "[\"released\"]", released));
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    // CONNECTING and DISCONNECTED leave the callback pending; the CONNECTED update below then
    // answers it with OK.
    assertTrue(released.results.isEmpty());
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals(PluginResult.Status.OK.ordinal(), released.last().getStatus());

    Callback cb = new Callback();
    assertTrue(exec("ManageAudio", "gumChange", "[\"start\"]", cb));
    assertTrue(exec("ManageAudio", "gumChange", "[\"end\"]", cb));
    // start and end each add one result to the shared callback, giving two.
    assertEquals(2, cb.results.size());
    assertTrue(exec("ManageAudio", "stopSco", "[]", cb));
    assertTrue(exec("ManageAudio", "startSco", "[]", cb));
  }

  @Test
  public void togglesFlipTheirSettingAsValidActions() throws Exception {
    // Each toggle is checked against its starting value, so the test holds whatever state startup
    // chose.
    boolean speaker = audio().isSpeakerphoneOn();
    assertTrue(exec("ManageAudio", "toggleSpeaker", "[]", new Callback()));
    assertEquals(!speaker, audio().isSpeakerphoneOn());
    boolean sco = audio().isBluetoothScoOn();
    assertTrue(exec("ManageAudio", "toggleSco", "[]", new Callback()));
    assertEquals(!sco, audio().isBluetoothScoOn());
  }
}
