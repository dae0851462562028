/*
 * Unity player activity that logs lifecycle, key and focus events and makes its window
 * untouchable, with every touch event dropped. Each resume schedules a focus gain to the player
 * 200 ms later, and pause cancels it and reports focus loss at once. onCreate watches the global
 * setting "connected_game_shell". When that setting reads null, the observer is unregistered and
 * the process exits. onDestroy unregisters the observer on the normal path.
 */
package com.unity3d.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {

	private BroadcastReceiver receiver;
	private ContentObserver observer;

	private final String LOG_TAG = "UnityActivityLifecycle";
	private final String LOG_TAG_INPUT = "UnityActivityInput";
	private final String LOG_TAG_SCREEN = "UnityActivityScreen";

	// Simulate regaining window focus 200ms after resume.
	private Runnable focusRunnable = null;
	/**
	 * Removing the earlier runnable before posting means repeated resumes leave a single pending
	 * focus gain; the runnable clears the field itself once it has run.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (focusRunnable != null) mUnityPlayer.removeCallbacks(focusRunnable);
		focusRunnable = () -> {
			try {
				// Failures are only printed, so an exception from the player cannot escape the
				// posted callback.
				mUnityPlayer.windowFocusChanged(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			focusRunnable = null;
		};
		mUnityPlayer.postDelayed(focusRunnable, 200);

		Log.d(LOG_TAG,"onResume");

	}

	@Override 
	protected void onPause()
	{
		// The pending focus gain is cancelled so it cannot fire after the pause; focus loss is
		// then reported before super.onPause.
		if (this.focusRunnable != null) {
			mUnityPlayer.removeCallbacks(this.focusRunnable);
			this.focusRunnable = null;
		}

		try {
			mUnityPlayer.windowFocusChanged(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();

		Log.d(LOG_TAG,"onPause");
	}

	@Override 
	protected void onStart()
	{
		super.onStart();

		Log.d(LOG_TAG,"onStart");
	}

	@Override 
	protected void onStop()
	{
		super.onStop();

		Log.d(LOG_TAG,"onStop");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The result of super is returned unchanged; the override only adds logging.
		boolean handled = super.onKeyDown(keyCode, event);
		Log.d(LOG_TAG_INPUT,"onKeyDown is valid: "+handled + " keyCode: "+keyCode);
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Log for debug.
		boolean handled = super.onKeyUp(keyCode, event);
		Log.d(LOG_TAG_INPUT,"onKeyUp is valid: "+handled + " keyCode: "+keyCode);
		return handled;
	}


	/**
	 * Key events still go through super first; only the outcome is logged.
	 */
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Log for debug.
		boolean handled = super.dispatchKeyEvent(event);
		Log.d(LOG_TAG_INPUT,"dispatchKeyEvent is valid: "+handled + " keyCode: "+event.getKeyCode());
		return handled;
	}

	/**
	 * Returning false without calling super keeps every touch away from the views and the player,
	 * on top of the window flag set in onCreate.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Ignore all touch events.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d(LOG_TAG,"onWindowFocusChanged In Focus:"+hasFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Do this before get screen size.
		try {
			// A failure is only logged, so creation continues with a touchable window.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Add FLAG_NOT_TOUCHABLE failed!");
		}

		try {
			// The call only logs, so any exception from display lookup is swallowed here.
			logWindowSizeInfo();
		} catch (Exception ignored) {
		}

		// Get uri.
		final  Uri uri =  Settings.Global.getUriFor("connected_game_shell");
		final  ContentResolver resolver =  getBaseContext().getContentResolver();
		// Create a observer.
		observer = new  ContentObserver( new  Handler(Looper.getMainLooper())) {
			@Override
			public  void  onChange( boolean  selfChange) {
				// The setting is read again on each change rather than taken from the
				// notification; only null counts as disconnected, so any string, even an empty
				// one, keeps the game running.
				String connectedGameShell =  Settings.Global.getString(resolver, "connected_game_shell");
				boolean gameShellConnected = connectedGameShell != null ;
				if( !gameShellConnected){ // Game shell gone: force exit game.
					// Unregistering before exiting stops further callbacks from this observer; the
					// process then ends with status 0.
					cleanupAndUnregister();
					System.exit(0);
				}
			}
		};
		// Register observer.
		resolver.registerContentObserver(uri, false , observer);

		Log.d(LOG_TAG,"onCreate");
	}

	private void logWindowSizeInfo(){
		// Log screen info.
		Display display = null;

		// Get Screen Id
		// Context.getDisplay exists only from API 30. Older versions use the window manager's
		// default display.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display = getBaseContext().getDisplay();
		} else {
			display = getWindowManager().getDefaultDisplay();
		}

		// Get screen size
		Point size = new Point();
		// With no display, the size stays 0 by 0 and those zeros are logged.
		if (display != null) {
			display.getSize(size);
			Log.d(LOG_TAG_SCREEN, "屏幕Id: " + display.getDisplayId());
		}

		int screenWidth = size.x;
		int screenHeight = size.y;

		// Log screen info
		Log.d(LOG_TAG_SCREEN, "手机屏幕宽度: " + screenWidth + " 像素");
		Log.d(LOG_TAG_SCREEN, "手机屏幕高度: " + screenHeight + " 像素");
	}

	private void cleanupAndUnregister(){
		// Unregister receiver.
		if (receiver != null) {
			try {// Exceptions here are ignored.
				// Each field is nulled after a successful unregister, so a later call, such as
				// from onDestroy after onChange, skips it.
				if (receiver != null) {
					this.unregisterReceiver(receiver);
					receiver = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Unregister observer.
		if (observer != null) {
			try {// Exceptions here are ignored.
				if (observer != null) {
					getBaseContext().getContentResolver().unregisterContentObserver(observer);
					observer = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override 
	protected void onDestroy()
	{
		// Unregistering happens before super.onDestroy, while the base context is still in use.
		cleanupAndUnregister();

		super.onDestroy();

		Log.d(LOG_TAG,"onDestroy");
	}
}
