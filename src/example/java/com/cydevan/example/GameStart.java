/*
 * Launches the game activity under Robolectric, then drives three plug-ins in turn and prints what
 * each reports: the on-screen keyboard, AES encryption through the KeyStore, and the audio
 * queries. The activity must be set up first, because the keyboard fragment is looked up on it and
 * the audio helper is given it as context. The KeyStore provider must be registered before the
 * first encrypt. The activity is torn down at the end.
 */
package com.cydevan.example;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.cydevan.abba.R;
import com.cydevan.abba.UnityKeyboardWrapper;
import com.cydevan.abba.keystore.AesKeyStorePlugin;
import com.cydevan.audioanalytics.AudioAnalyticsHelper;
import com.unity3d.player.CustomUnityPlayerActivity;
import device.keystore.AndroidKeyStoreProvider;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android (Robolectric) launches the game activity, and this class plays the part of the
 * Unity engine and the game's scripts, printing what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    ActivityController<CustomUnityPlayerActivity> game =
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
    // The activity reports focus 200 ms after resuming (see CustomUnityPlayerActivityTest), so
    // idling that long lets the report run before the keyboard opens.
    ShadowLooper.idleMainLooper(200, MILLISECONDS);

    UnityKeyboardWrapper keyboard = new UnityKeyboardWrapper();
    keyboard.init();
    keyboard.show("Player one", "Your name", true, false);
    // show only posts its work to the main looper; without this idle the fragment lookup below
    // would find nothing.
    ShadowLooper.idleMainLooper();
    DialogFragment fragment = (DialogFragment) game.get().getFragmentManager()
        .findFragmentByTag("UnityKeyboardFragment");
    TextView field = fragment.getDialog().findViewById(R.id.keyboard_text);
    field.onWindowFocusChanged(true); // the window system gives the dialog focus
    // getActive reads true only once the field has window focus; before the focus call it is
    // false.
    System.out.println("keyboard active: " + keyboard.getActive());
    field.append("!"); // the player types, then presses Done
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Done marks the keyboard done, not canceled and inactive, so this prints "Player one!",
    // false, true, false.
    ShadowLooper.idleMainLooper();
    System.out.println("keyboard text: " + keyboard.getText() + ", active: " + keyboard.getActive()
        + ", done: " + keyboard.isDone() + ", canceled: " + keyboard.wasCanceled());

    Security.addProvider(new AndroidKeyStoreProvider()); // the device's KeyStore
    // The sealed form is 12 + data + 16 bytes: "level 7" is 7 bytes, so 35 bytes, which is 48
    // Base64 characters. It differs on every run because each encrypt gives a new result for the
    // same data.
    byte[] sealed = AesKeyStorePlugin.encrypt("save", "level 7".getBytes(StandardCharsets.UTF_8));
    System.out.println("encrypted: " + Base64.getEncoder().encodeToString(sealed));
    System.out.println("decrypted: " + new String(AesKeyStorePlugin.decrypt("save", sealed), StandardCharsets.UTF_8));

    // The context must be set before either query, as the helper reads the activity's system
    // services.
    AudioAnalyticsHelper.SetContext(game.get());
    System.out.println("screen casting: " + AudioAnalyticsHelper.IsScreenCasting());
    // Per the tests, 0 means no connected device was found, 1 a headset and 2 car audio.
    System.out.println("bluetooth audio device type: " + AudioAnalyticsHelper.GetConnectedAudioBluetoothDeviceType());

    // Ending in lifecycle order lets onDestroy unregister the settings observer the activity
    // registered on start.
    game.pause().stop().destroy();
  }
}
