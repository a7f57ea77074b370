/*
 * Stand-in for com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest from the Alipay
 * SDK (com.alipay.sdk:alipaysdk-android), which is not served here: the device report the app
 * fills in. Only the fields the app sets.
 */
package com.alipay.tscenter.biz.rpc.report.general.model;

import java.io.Serializable;
import java.util.Map;

public class DataReportRequest implements Serializable {
    public String os;
    public String rpcVersion;
    public String bizType;
    public Map<String, String> bizData;
    public Map<String, String> deviceData;
}
