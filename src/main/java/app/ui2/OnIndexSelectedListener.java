/*
 * Callback that receives a chosen position as an int index.
 */
package app.ui2;

public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
