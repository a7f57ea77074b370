/*
 * Callback that receives a save's result as status code, status text, message and a numeric
 * reason.
 */
package app.sync;

public interface ResultListener {
    void onResult(int statusCode, String status, String message, int reason);
}
