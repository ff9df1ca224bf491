// Stand-in for the Telpo reader SDK's listener interface (the vendor SDK is not on Maven Central).
package com.reader.service;

public interface IReaderSdkListener {
    void onBindResult(boolean success);
}
