/*
 * Tests the custom Unity activity through a Robolectric controller. On start it makes its window
 * untouchable, logs three screen lines and registers one observer on the global setting
 * "connected_game_shell". It reports window focus to the player 200 ms after resuming and logs key
 * handling. When the setting loses its value it unregisters and exits with status 0; it also
 * unregisters on destroy. Results are read from ShadowLog by tag and from the observers on the
 * setting's URI.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
  private static final Uri SHELL = Settings.Global.getUriFor("connected_game_shell");

  /**
   * The controller is not yet set up, so a test can change SDK_INT before calling setup.
   */
  private final ActivityController<CustomUnityPlayerActivity> controller =
      Robolectric.buildActivity(CustomUnityPlayerActivity.class);

  private List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
    return messages;
  }

  private int observers() {
    ContentResolver resolver = controller.get().getContentResolver();
    return shadowOf(resolver).getContentObservers(SHELL).size();
  }

  private void idle(long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  @Test
  public void startMarksWindowUntouchableLogsScreenAndWatchesShell() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      controller.setup();
    } finally {
      // SDK_INT goes back to 35 before the assertions run, so a failure cannot leak API 29 into
      // later tests.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    int flags = controller.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    List<String> screen = logs("UnityActivityScreen");
    assertEquals(3, screen.size());
    // The first screen line ends in ": 0". The second ends in a positive whole number followed by
    // the unit shown.
    assertTrue(screen.get(0).endsWith(": 0"));
    assertTrue(screen.get(1).matches(".*: [1-9][0-9]* 像素"));
    assertEquals(1, observers());
    // Only create, start and resume are logged, in that order.
    assertEquals(List.of("onCreate", "onStart", "onResume"), logs("UnityActivityLifecycle"));
  }

  @Test
  public void focusIsReportedOnce200msAfterQuickResumes() {
    controller.setup();
    idle(100);
    controller.resume();
    // Clock at 299 ms: the 200 ms from the first resume has passed, yet nothing is logged. So the
    // second resume replaced the pending report instead of adding a second one.
    idle(199);
    assertEquals(List.of(), logs("UnityPlayer"));
    idle(1000);
    // Exactly one report follows, once 200 ms after the second resume has passed.
    assertEquals(List.of("windowFocusChanged: true"), logs("UnityPlayer"));
  }

  @Test
  public void pauseCancelsPendingFocusReport() {
    controller.setup().pause();
    idle(1000);
    // Pause reports false and cancels the pending true, which never appears even after 1000 ms.
    assertEquals(List.of("windowFocusChanged: false"), logs("UnityPlayer"));
  }

  @Test
  public void touchesAreIgnored() {
    long now = SystemClock.uptimeMillis();
    MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
    // Touches are not consumed: dispatchTouchEvent returns false.
    assertFalse(controller.setup().get().dispatchTouchEvent(touch));
  }

  @Test
  public void keysKeepActivityHandlingAndAreLogged() {
    CustomUnityPlayerActivity activity = controller.setup().get();
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    // keyCode 4 is Back and 29 is A. The valid value matches what dispatchKeyEvent returned. The
    // onKey line comes before the dispatch line, so dispatch logs after the activity has handled
    // the key.
    assertEquals(
        List.of(
            "onKeyDown is valid: true keyCode: 4",
            "dispatchKeyEvent is valid: true keyCode: 4",
            "onKeyUp is valid: false keyCode: 29",
            "dispatchKeyEvent is valid: false keyCode: 29"),
        logs("UnityActivityInput"));
  }

  @Test
  public void gameRunsOnWhileShellSettingHoldsValue() {
    CustomUnityPlayerActivity activity = controller.setup().get();
    Settings.Global.putString(activity.getContentResolver(), "connected_game_shell", "shell");
    activity.getContentResolver().notifyChange(SHELL, null);
    // idle(0) runs the observer's posted callback. With a value present, the observer stays
    // registered.
    idle(0);
    assertEquals(1, observers());
  }

  @Test
  public void lostShellUnregistersAndExitsWithZero() {
    CustomUnityPlayerActivity activity = controller.setup().get();
    Settings.Global.putString(activity.getContentResolver(), "connected_game_shell", null);
    activity.getContentResolver().notifyChange(SHELL, null);
    // Turns System.exit into an ExitCalled so the test JVM survives. checkPermission is left empty
    // so that installing the manager and any other checks pass.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) {
        throw new ExitCalled(status);
      }
    });
    try {
      idle(0);
      fail("no exit");
    } catch (ExitCalled exit) {
      assertEquals(0, exit.status);
    } finally {
      // Removing the manager in finally keeps exits working normally for later tests.
      System.setSecurityManager(null);
    }
    // The observer was unregistered before the exit was attempted.
    assertEquals(0, observers());
  }

  @Test
  public void destroyUnregistersObserver() {
    controller.setup().pause().stop().destroy();
    assertEquals(0, observers());
    // After onCreate, onStart, onResume, onPause and onStop, the sixth entry (index 5) is
    // onDestroy.
    assertEquals("onDestroy", logs("UnityActivityLifecycle").get(5));
  }

  /**
   * Extending SecurityException lets checkExit throw it as the refusal of the exit, and carries
   * the status back to the test.
   */
  private static class ExitCalled extends SecurityException {
    final int status;

    ExitCalled(int status) {
      this.status = status;
    }
  }
}
