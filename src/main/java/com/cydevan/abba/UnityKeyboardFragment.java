/*
 * Shows a bottom-anchored, undimmed dialog around a CustomEditText set up from the argument
 * bundle, and relays its events to one UnityKeyboardListener. onCreateDialog builds the view and
 * wires the edit text's Back, focus, editor-action and text callbacks to this fragment, then
 * onCreateView styles the window. Text is forwarded on every change, window focus opens the
 * keyboard, and Done, Back or any dismissal end in one onDone plus onActiveStatusChanged(false).
 */
package com.cydevan.abba;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class UnityKeyboardFragment extends DialogFragment
  implements TextView.OnEditorActionListener, TextWatcher, CustomEditTextListener
{
  private UnityKeyboardListener m_listener;
  private CustomEditText m_editText;
  private Window m_window;
  /**
   * Guards reportDismissal so a Done press followed by onDismiss is reported once; onStart clears
   * it when the dialog shows again.
   */
  private boolean m_alreadyHidden = false;
  
  public UnityKeyboardFragment() {
    // Empty constructor required for DialogFragment.
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // getDialog() returns the dialog from onCreateDialog, which DialogFragment builds before
    // calling onCreateView.
    m_window = getDialog().getWindow();
    m_window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    
    // Dialog position.
    m_window.setGravity(Gravity.BOTTOM);

    // Transparent background, no dimming.
    m_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    m_window.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
    
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity());
    
    View layout = dialog.getLayoutInflater().inflate(R.layout.fragment_layout,  null);
    dialog.setContentView(layout);
    
    m_editText = dialog.findViewById(R.id.keyboard_text);
    
    // Must run after m_editText is found, since setOptions writes to it; a null argument bundle
    // leaves the field untouched.
    setOptions(getArguments());
    m_editText.setBackListener(this);
    m_editText.setOnEditorActionListener(this);
    m_editText.addTextChangedListener(this);
    
    return dialog;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    // Reports as cancelled, but after a Done press the flag set by onEditorAction makes this a
    // no-op, so the non-cancelled result stands.
    reportDismissal(true);
    super.onDismiss(dialogInterface);
  }
  
  // reportDismissal can be called multiple times from implicit (Back press etc.)
  // and explicit (Done button) means. This method filters
  // out the additional calls.
  private void reportDismissal(boolean cancelled) {
    if (!m_alreadyHidden) {
      m_alreadyHidden = true;
      if (m_listener != null) {
        m_listener.onDone(cancelled);
        m_listener.onActiveStatusChanged(false);
      }
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    m_alreadyHidden = false;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  public void setOptions(Bundle options) {
    if (options == null) {
      return;
    }

    String text = "";
    String placeholder = "";

    boolean autocorrect = true;
    boolean multiline = true;

    // Absent keys keep the defaults: empty text and hint, autocorrect and multiline on.
    if(getArguments().containsKey("text")) {
      text = options.getString("text");
    }
    if(getArguments().containsKey("placeholder")) {
      placeholder = getArguments().getString("placeholder");
    }
    if (getArguments().containsKey("autocorrect")) {
      autocorrect = getArguments().getBoolean("autocorrect");
    }
    if (getArguments().containsKey("multiline")) {
      multiline = getArguments().getBoolean("multiline");
    }

    m_editText.setText(text);
    m_editText.setHint(placeholder);
    if (!autocorrect) {
      m_editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }
    if (!multiline) {
      m_editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
    // Puts the cursor after the last character, e.g. index 5 for "hello", so typing appends.
    m_editText.setSelection(m_editText.getText().length());
  }
  
  public void setListener(UnityKeyboardListener listener) {
    m_listener = listener;
  }
  
  /**
   * setText also fires afterTextChanged through the watcher added in onCreateDialog, so the
   * listener can receive the same text twice.
   */
  public void setText(String newText) {
    m_editText.setText(newText);
    if (m_listener != null) {
      m_listener.onTextChanged(m_editText.getText().toString());
    }
  }
  
  @Override
  public void onBackPressed(CustomEditText clickedEditText) {
    dismiss();
  }
  
  @Override
  public void onFocused(CustomEditText focusedEditText) {
    // The keyboard opens only if focus is actually granted.
    if (focusedEditText.requestFocus()) {
      showKeyboard();
    }
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  
  @Override
  public void afterTextChanged(Editable s) {
    if (m_listener != null) {
      m_listener.onTextChanged(s.toString());
    }
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only Done is handled; reporting before dismiss() lets the non-cancelled result win over the
    // cancelled one onDismiss would send. Other actions return false so default handling
    // continues.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      reportDismissal(false);
      this.dismiss();
      return true;
    }
    return false;
  }
  
  private void showKeyboard() {
    // A fragment without a listener, such as one the wrapper has detached, gives up focus instead
    // of raising the keyboard.
    if (m_listener != null) {
      m_window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(m_editText, 0);
      m_listener.onActiveStatusChanged(true);
    } else {
      if (m_editText != null) {
        m_editText.clearFocus();
      }
    }
  }
}
