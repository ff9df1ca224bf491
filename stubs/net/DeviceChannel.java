// Stand-in for the Telrinix scale SDK's progress channel.
package net;

public interface DeviceChannel {
    void onProgress(int code, int progress, int total, String detail);
}
