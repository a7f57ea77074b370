/*
 * Receives an HttpRequest outcome: the reply's code, message and data, or a negative status.
 */
package app.sync;

public interface ResponseCallback {
    void onResponse(int code, String message, Object data);
}
