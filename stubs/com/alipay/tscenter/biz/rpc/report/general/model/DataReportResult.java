/*
 * Stand-in for com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult from the Alipay
 * SDK (com.alipay.sdk:alipaysdk-android), which is not served here: the reply to a device report.
 * A new result is a failure (success false) until something sets it.
 */
package com.alipay.tscenter.biz.rpc.report.general.model;

import java.io.Serializable;
import java.util.Map;

public class DataReportResult implements Serializable {
    public boolean success;
    public String resultCode;
    public Map<String, String> resultData;
}
