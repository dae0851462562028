/*
 * Turns a Back key release, caught before the input method handles it, and the window regaining
 * focus into calls on one registered listener.
 */
package com.cydevan.abba;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText
{
  private CustomEditTextListener m_listener;
  
  public CustomEditText(Context context) {
    super(context, null);
  }
  
  public CustomEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public void setBackListener(CustomEditTextListener listener) {
    m_listener = listener;
  }
  
  /**
   * Back is consumed on ACTION_UP even with no listener set, while its ACTION_DOWN and every other
   * key still reach the default handling.
   */
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (m_listener != null)
      {
        m_listener.onBackPressed(this);
      }
      return true;
    }
    return super.onKeyPreIme(keyCode, event);
  }
  
  public void onWindowFocusChanged(boolean hasWindowFocus) { 
    super.onWindowFocusChanged(hasWindowFocus); 
    if (hasWindowFocus) {
      if (m_listener != null)
      {
        m_listener.onFocused(this);
      }
    }
  } 
  
}
