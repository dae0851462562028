/*
 * Tests the keyboard wrapper against a running activity. show and setActive post a dialog fragment
 * tagged "UnityKeyboardFragment" to the main looper. The tests idle the looper, reach the dialog's
 * text field and give it window focus as the window system would. They then check what the wrapper
 * reports: the text and whether it is active, done or canceled. Every test gets a fresh activity
 * and a fresh init call.
 */
package com.cydevan.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.unity3d.player.CustomUnityPlayerActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityKeyboardWrapperTest {
  private Activity activity;
  /**
   * JUnit makes a new test instance for each method, so each test has its own wrapper; init runs
   * in startGame only after the activity exists.
   */
  private final UnityKeyboardWrapper keyboard = new UnityKeyboardWrapper();

  @Before
  public void startGame() {
    activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    keyboard.init();
  }

  private void idle() {
    // show, setText and setActive take effect only when the looper runs their posted work, so each
    // test idles after calling them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Dialog dialog() {
    return ((UnityKeyboardFragment) activity.getFragmentManager()
        .findFragmentByTag("UnityKeyboardFragment")).getDialog();
  }

  private CustomEditText field() {
    return dialog().findViewById(R.id.keyboard_text);
  }

  private CustomEditText showAndFocus(String text) {
    keyboard.show(text, "", true, true);
    idle();
    CustomEditText field = field();
    // Without this call getActive stays false, as the first test shows.
    field.onWindowFocusChanged(true);
    return field;
  }

  @Test
  public void showOpensBottomDialogWithPrefilledHintedField() {
    keyboard.show("hello", "name", true, true);
    idle();
    CustomEditText field = field();
    assertTrue(dialog().isShowing());
    assertEquals(Gravity.BOTTOM, dialog().getWindow().getAttributes().gravity);
    assertEquals("hello", field.getText().toString());
    assertEquals("name", field.getHint().toString());
    // The cursor starts after the prefilled text: 5 is the length of "hello".
    assertEquals(5, field.getSelectionStart());
    assertEquals("hello", keyboard.getText());
    assertFalse(keyboard.getActive());
  }

  @Test
  public void autocorrectAndMultilineOffChangeTheField() {
    keyboard.show("", "", false, false);
    idle();
    // With both flags false, the input type is exactly the visible-password variation, and the IME
    // options below are exactly no-extract-UI.
    assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field().getInputType());
    assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI, field().getImeOptions());
  }

  @Test
  public void focusRaisesSoftKeyboardAndReadsActive() {
    showAndFocus("");
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(imm).isSoftInputVisible());
    assertTrue(keyboard.getActive());
  }

  @Test
  public void typingAndSetTextReachGetText() {
    CustomEditText field = showAndFocus("ab");
    field.append("c");
    // Typing reaches getText at once, with no idle, while setText below needs one before the field
    // shows it.
    assertEquals("abc", keyboard.getText());
    keyboard.setText("xyz");
    idle();
    assertEquals("xyz", field.getText().toString());
    assertEquals("xyz", keyboard.getText());
  }

  @Test
  public void doneIsDoneNotCanceledAndInactive() {
    CustomEditText field = showAndFocus("text");
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    idle();
    // Done sets done without canceled and drops active, even though the field had focus.
    assertTrue(keyboard.isDone());
    assertFalse(keyboard.wasCanceled());
    assertFalse(keyboard.getActive());
    // With no keyboard showing, setText changes nothing.
    keyboard.setText("later");
    idle();
    assertEquals("text", keyboard.getText());
  }

  @Test
  public void backIsDoneCanceledAndInactive() {
    CustomEditText field = showAndFocus("text");
    // An ACTION_UP Back seen before the IME counts as a cancel: done and canceled are both true.
    field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
    assertTrue(keyboard.isDone());
    assertTrue(keyboard.wasCanceled());
    assertFalse(keyboard.getActive());
  }

  @Test
  public void secondShowReplacesFirstWithoutReportingItsDismissal() {
    showAndFocus("first");
    Dialog first = dialog();
    keyboard.show("second", "", true, true);
    idle();
    // Showing again dismisses the first dialog and builds a new one. That dismissal is not
    // reported: done and canceled both stay false.
    assertFalse(first.isShowing());
    assertNotSame(first, dialog());
    assertEquals("second", field().getText().toString());
    assertFalse(keyboard.isDone());
    assertFalse(keyboard.wasCanceled());
  }

  @Test
  public void setActiveOpensEmptyKeyboardAndCloses() {
    // setActive(true) opens an empty keyboard. setActive(false) closes it and, unlike Done or
    // Back, leaves done and canceled false.
    keyboard.setActive(true);
    idle();
    field().onWindowFocusChanged(true);
    assertEquals("", field().getText().toString());
    assertTrue(keyboard.getActive());
    Dialog dialog = dialog();
    keyboard.setActive(false);
    idle();
    assertFalse(dialog.isShowing());
    assertFalse(keyboard.getActive());
    assertFalse(keyboard.isDone());
    assertFalse(keyboard.wasCanceled());
  }
}
