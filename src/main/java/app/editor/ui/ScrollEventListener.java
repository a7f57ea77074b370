/*
 * Two callbacks without arguments, onResumeSetup and onTapConfirmed, for a listener to implement.
 */
package app.editor.ui;

public interface ScrollEventListener {

    void onResumeSetup();

    void onTapConfirmed();
}
