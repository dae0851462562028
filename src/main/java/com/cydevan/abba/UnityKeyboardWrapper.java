/*
 * Lets a polling caller open, close and query a keyboard dialog on UnityPlayer's current activity.
 * Each call resets state on the caller's thread and posts fragment work to the UI thread, where
 * the fragment found under a fixed tag is replaced or dismissed; the fragment's callbacks then
 * write the volatile fields that isDone, wasCanceled, getActive and getText return. init must run
 * first, since it sets the activity every method uses and the static instance handed to new
 * fragments as their listener.
 */
package com.cydevan.abba;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityKeyboardWrapper implements UnityKeyboardListener {
  private static UnityKeyboardWrapper wrapper;
  private Activity m_unityActivity;
  /**
   * volatile because the UI thread writes these fields while the calling thread reads them.
   */
  private volatile boolean m_isActive = false;
  private volatile boolean m_isDone = false;
  private volatile boolean m_wasCancelled = false;
  private volatile String m_text = "";
  private static String m_tag = "UnityKeyboardFragment";
  
  public void init() {
    wrapper = this;
    m_unityActivity = UnityPlayer.currentActivity;
  }
  
  public void show(final String text, final String placeholder, final boolean autocorrect, final boolean multiline) {
    m_isActive = false;
    m_isDone = false;
    m_wasCancelled = false;
    // Reset synchronously so polling right after show sees a fresh, inactive state and the initial
    // text before the UI thread runs.
    m_text = text;
    
    m_unityActivity.runOnUiThread(new Runnable() {
      public void run() {
        // A dismissal the old dialog reported after the reset above is dropped here.
        m_isDone = false;
        m_wasCancelled = false;
        FragmentTransaction ft = m_unityActivity.getFragmentManager().beginTransaction();
        UnityKeyboardFragment oldFragment = getCurrentFragment();
        if (oldFragment != null) {
          // Detaching before removal keeps the old dialog's dismissal from marking the new session
          // done.
          oldFragment.setListener(null);
          ft.remove(oldFragment);
        }
        ft.addToBackStack(null);
        
        UnityKeyboardFragment newFragment = new UnityKeyboardFragment();
        // The static instance set by init, not necessarily the object show was called on.
        newFragment.setListener(wrapper);
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("placeholder", placeholder);
        args.putBoolean("autocorrect", autocorrect);
        args.putBoolean("multiline", multiline);
        newFragment.setArguments(args);
        newFragment.show(ft, m_tag);
      }
    });
  }
  
  private void cleanup() {
    // The detached fragment reports nothing, so the active state is cleared here, on the calling
    // thread as in show. isDone and wasCanceled keep their values.
    m_isActive = false;
    m_unityActivity.runOnUiThread(new Runnable() {
      public void run() {
        UnityKeyboardFragment oldFragment = getCurrentFragment();
        if (oldFragment != null) {
          // Detached first, so the dismissal is not reported back.
          oldFragment.setListener(null);
          oldFragment.dismiss();
        }
      }
    });
  }
  
  private UnityKeyboardFragment getCurrentFragment() {
    Fragment oldFragment = m_unityActivity.getFragmentManager().findFragmentByTag(m_tag);
    if (oldFragment != null) {
      return (UnityKeyboardFragment)oldFragment;
    }
    return null;
  }
  
  public boolean isDone() {
    return m_isDone;
  }
  
  public boolean getActive() {
    return m_isActive;
  }
  
  public void setActive(boolean active) {
    if (!active) {
      cleanup();
    } else {
      // Reopening through setActive starts empty, with autocorrect and multiline off.
      show("", "", false, false);
    }
  }
  
  public String getText() {
    return m_text;
  }
  
  /**
   * The fragment's setText reports back, so m_text is updated later on the UI thread.
   */
  public void setText(final String text) {
    m_unityActivity.runOnUiThread(new Runnable() {
      public void run() {
        UnityKeyboardFragment fragment = getCurrentFragment();
        if (fragment != null) {
          fragment.setText(text);
        }
      }
    });
  }
  
  public boolean wasCanceled() {
    return m_wasCancelled;
  }
  
  @Override
  public void onTextChanged(String text) {
    m_text = text;
  }

  @Override
  public void onDone(boolean wasCancelled) {
    m_isDone = true;
    m_wasCancelled = wasCancelled;
  }

  @Override
  public void onActiveStatusChanged(boolean isActive) {
    m_isActive = isActive;
  }

}
