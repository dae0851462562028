/*
 * Tests the audio helper's two queries against Robolectric shadows. Screen casting is read from
 * the audio manager's output devices. The Bluetooth device type is read from the connected devices
 * of the headset profile proxy. The helper keeps static state: the context, whether it has asked
 * for the headset proxy, and the proxy itself. startGame resets that state so each test starts
 * from nothing.
 */
package com.cydevan.audioanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Parcel;
import com.unity3d.player.CustomUnityPlayerActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioAnalyticsHelperTest {
  private Activity activity;

  @Before
  public void startGame() {
    activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    // Both queries read the activity's system services, so the context is set before anything
    // else.
    AudioAnalyticsHelper.SetContext(activity);
    // Each test is a fresh game process: no headset proxy asked for yet.
    ReflectionHelpers.setStaticField(AudioAnalyticsHelper.class, "sm_addedBluetoothServiceListener", false);
    // Clearing the flag alone is not enough: a proxy kept from an earlier test would still be
    // used.
    ReflectionHelpers.setStaticField(AudioAnalyticsHelper.class, "sm_bluetoothHeadset", null);
  }

  private static AudioDeviceInfo output(int type, String productName) {
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // The builder sets only the type, so the product name is written straight into the port's
    // mName field to give a complete device.
    ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", productName);
    return device;
  }

  private BluetoothDevice device(String address, int deviceClass) {
    // A BluetoothClass is read from a parcel holding just the class int.
    Parcel parcel = Parcel.obtain();
    parcel.writeInt(deviceClass);
    // The parcel is rewound before reading; otherwise createFromParcel would start past the
    // written int.
    parcel.setDataPosition(0);
    BluetoothDevice device = adapter().getRemoteDevice(address);
    shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
    parcel.recycle();
    return device;
  }

  private BluetoothAdapter adapter() {
    return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  @Test
  public void screenCastingSeesRemoteSubmixOutput() {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    shadowOf(audio).setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")));
    assertFalse(AudioAnalyticsHelper.IsScreenCasting());
    shadowOf(audio).setOutputDevices(List.of(
        output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker"),
        output(AudioDeviceInfo.TYPE_REMOTE_SUBMIX, "a remote-submix sink")));
    // One remote-submix output among others is enough to read true.
    assertTrue(AudioAnalyticsHelper.IsScreenCasting());
  }

  @Test
  public void noDeviceTypeBeforeHeadsetProxyConnects() {
    // The helper has no proxy yet, so it reports 0 rather than waiting.
    assertEquals(0, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());
  }

  @Test
  public void noDeviceTypeWithoutBluetoothHardware() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    // Without Bluetooth support the query gives 0 rather than failing.
    assertEquals(0, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());
  }

  @Test
  public void newestConnectedHeadsetOrCarIsReported() {
    BluetoothHeadset headsetProxy = Shadow.newInstanceOf(BluetoothHeadset.class);
    ShadowBluetoothHeadset headsets = shadowOf(headsetProxy);
    shadowOf(adapter()).setProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
    // The proxy is set before the helper's first call, but with no connected device the result is
    // still 0.
    assertEquals(0, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());

    headsets.addConnectedDevice(device("00:00:00:00:00:01", BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO));
    // Car audio alone reads 2.
    assertEquals(2, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());
    BluetoothDevice headset = device("00:00:00:00:00:02", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    headsets.addConnectedDevice(headset);
    // The headset connected after the car wins and reads 1. Removing it falls back to the car,
    // which reads 2 again.
    assertEquals(1, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());
    headsets.removeDevice(headset);
    assertEquals(2, AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());
  }
}
