/*
 * Reports the device's audio output state through static calls that both read the context stored
 * by SetContext, so SetContext has to run first. IsScreenCasting checks whether any output
 * device's product name contains "remote-submix". GetConnectedAudioBluetoothDeviceType asks once
 * for a headset-profile proxy, which arrives later through a listener. Each later call syncs a
 * static list of connected devices from that proxy and then classifies them as headset (1), car
 * audio (2) or neither (0). Until the proxy is delivered, the list stays empty and the result is
 * 0.
 */
package com.cydevan.audioanalytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class AudioAnalyticsHelper {

	public static void SetContext(Context context) {
		sm_context = context;
	}

	public static boolean IsScreenCasting() {
		// AudioManager.getDevices needs API 23, so older systems always report no casting.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

		AudioManager audioManager = (AudioManager)sm_context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) return false;

		AudioDeviceInfo[] audioDeviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (int i = 0; i < audioDeviceInfos.length; ++i) {
			// Any output whose product name merely contains the substring counts, and the first
			// match ends the scan.
			if (audioDeviceInfos[i].getProductName().toString().contains("remote-submix"))	return true;
		}

		return false;
	}

	public static int GetConnectedAudioBluetoothDeviceType() {
		// The flag is set before the adapter is looked up, so the proxy is requested at most once,
		// even when no adapter exists.
		if (!sm_addedBluetoothServiceListener) {
			sm_addedBluetoothServiceListener = true;
			sm_bluetoothDevices = new ArrayList<BluetoothDevice>();
			BluetoothAdapter bluetoothAdapter;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} else {
				BluetoothManager bluetoothManager = (BluetoothManager)sm_context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
			}
			BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener()
			{
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					// The proxy is kept in a static field that later calls read; a disconnect
					// clears it again.
					if (profile == BluetoothProfile.HEADSET) sm_bluetoothHeadset = (BluetoothHeadset) proxy;
				}
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET) sm_bluetoothHeadset = null;
				}
			};
			// Without Bluetooth hardware there is no adapter and no proxy, so the type stays 0.
			if (bluetoothAdapter != null) bluetoothAdapter.getProfileProxy(sm_context, serviceListener, BluetoothProfile.HEADSET);
		}

		// Add all connected devices.
		BluetoothHeadset bluetoothHeadset = sm_bluetoothHeadset;
		// With no proxy, the list is left as it was, so devices seen before a profile disconnect
		// are still classified.
		if (bluetoothHeadset != null) {
			List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
			for (BluetoothDevice device : bluetoothDevices) {
				// New devices go to index 0, so the classification loop below meets the most
				// recently added devices first.
				if ( ! sm_bluetoothDevices.contains(device)) sm_bluetoothDevices.add(0, device);
			}

			// Remove all devices not connected anymore.
			for (int i = 0; i < sm_bluetoothDevices.size(); ++i) {
				if ( ! bluetoothDevices.contains(sm_bluetoothDevices.get(i))) {
					sm_bluetoothDevices.remove(i);
					// Stepping back keeps the element that shifted into slot i from being skipped:
					// with [A,B] and A gone, A is removed, i becomes -1 then 0, and B is checked.
					--i;
				}
			}
		}

		// Try to find any connected device that is a headset or a car.
		boolean headset = false;
		boolean car = false;
		for (int i = 0; i < sm_bluetoothDevices.size(); ++i) {
			BluetoothDevice device = sm_bluetoothDevices.get(i);
			int deviceClass = device.getBluetoothClass().getDeviceClass();

			// The first matching device decides the result; with list [car, headset] the loop
			// breaks on the car and returns 2, not 1.
			if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) { headset = true; break; }
			if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) { car = true; break; }
		}

		if (headset) return 1;
		if (car) return 2;
		return 0;
	}

	private static Context sm_context;
	private static boolean sm_addedBluetoothServiceListener;
	private static BluetoothHeadset sm_bluetoothHeadset;
	private static ArrayList<BluetoothDevice> sm_bluetoothDevices;
}
