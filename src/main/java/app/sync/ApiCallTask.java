/*
 * Runnable that performs an HttpRequest on the thread TaskRunner gives it: mode 0 calls execute
 * with the default API version, and any other mode asks for v2.
 */
package app.sync;

public final class ApiCallTask implements Runnable {
    public final int mode;
    public final HttpRequest request;


    public ApiCallTask(HttpRequest request, int mode) {
        super();
        this.mode = mode;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.request.execute(HttpRequest.apiHost, null);
                return;
            default:
                this.request.execute(HttpRequest.apiHost, "v2");
                return;
        }
    }
}
