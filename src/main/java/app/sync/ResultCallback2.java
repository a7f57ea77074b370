/*
 * Callback that receives an integer result code when an operation completes.
 */
package app.sync;

public interface ResultCallback2 {
    void onResult(int code);
}
