// Stand-in for the Alipay IoT BPaaS SDK's logger interface.
package com.alipay.iot.bpaas.api.log;

public interface Logger {
    int debug(String clazz, String msg);

    int error(String clazz, String msg);

    int info(String clazz, String msg);

    int verbose(String clazz, String msg);

    int warn(String clazz, String msg);
}
