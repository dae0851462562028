/*
 * Events a keyboard fragment reports: text edits, completion with its cancel flag, and active
 * state.
 */
package com.cydevan.abba;

public interface UnityKeyboardListener
{
  void onTextChanged(String text);
  void onDone(boolean wasCancelled);
  void onActiveStatusChanged(boolean isActive);
}
