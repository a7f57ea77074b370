/*
 * Receives the keyboard height in pixels and a hardware-keyboard flag from KeyboardHeightPopup.
 */
package app.editor.ui;

public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, boolean isHardwareKeyboard);
}
