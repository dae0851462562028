package com.cydevan.example;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.unity3d.player.CustomUnityPlayerActivity;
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
  public void start() {
    ShadowLog.stream = System.out;
    ActivityController<CustomUnityPlayerActivity> game =
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
    ShadowLooper.idleMainLooper(200, MILLISECONDS);

    game.pause().stop().destroy();
  }
}
