package app.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/**
 * Sends device reports to the report service. Nothing can be sent while service is null.
 * lastResult is shared by all clients: IdentityProvider.buildProcessRequest clears it, starts a
 * DispatchTask and polls it until the reply arrives.
 */
public final class ReportClient {
    /**
     * The reply to the report sent last, or null while none has come. Volatile because it is
     * written on the DispatchTask thread and polled on the caller's.
     */
    public static volatile DataReportResult lastResult = null;
    public Service service;
    /**
     * The report that send hands to the service. DispatchTask sets it before sending.
     */
    public DataReportRequest request;

    /**
     * The remote end of the device report.
     */
    public interface Service {
        DataReportResult reportData(DataReportRequest request);
    }

    /**
     * Hands client.request to the service and keeps the reply in lastResult. A null reply leaves
     * lastResult null, so a waiting buildProcessRequest polls until its time runs out.
     */
    public static void send(ReportClient client) {
        lastResult = client.service.reportData(client.request);
    }
}
