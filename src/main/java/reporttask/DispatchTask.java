package reporttask;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import app.report.ReportClient;

/**
 * Runs a report on its own thread. Kind 3 sends request through client, and the reply lands in
 * ReportClient.lastResult; it is the only kind made (IdentityProvider.buildProcessRequest) and
 * does not read flag.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final ReportClient client;
    public final DataReportRequest request;
    public final boolean flag;

    public DispatchTask(int kind, ReportClient client, DataReportRequest request, boolean flag) {
        this.kind = kind;
        this.client = client;
        this.request = request;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (this.kind == 3) {
            this.client.request = this.request;
            ReportClient.send(this.client);
        }
    }
}
