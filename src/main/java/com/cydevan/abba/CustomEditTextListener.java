/*
 * Callbacks a CustomEditText raises on Back key release and on window focus.
 */
package com.cydevan.abba;

public interface CustomEditTextListener
{
  void onBackPressed(CustomEditText clickedEditText);
  void onFocused(CustomEditText focusedEditText);
}
