package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, with only the members that the plug-ins call. It
 * renders nothing: it records the activity it was made for and logs the focus it is told.
 */
public class UnityPlayer extends FrameLayout
{
  public static Activity currentActivity;

  public UnityPlayer(Activity activity) {
    super(activity);
    currentActivity = activity;
  }

  public void windowFocusChanged(boolean hasFocus) {
    Log.d("UnityPlayer", "windowFocusChanged: " + hasFocus);
  }
}
