// Stand-in for the android-serialport library: opens the given tty (or pseudo-terminal) with stty instead of JNI.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPort(File device, int baudrate) throws IOException {
        String path = device.getCanonicalPath();
        try {
            // Sets only speed, raw mode and no echo, while the library's two-argument constructor
            // also fixes 8 data bits, no parity and 1 stop bit.
            Process stty = new ProcessBuilder("stty", "-F", path, "raw", "-echo", String.valueOf(baudrate))
                    .redirectErrorStream(true).start();
            stty.getInputStream().readAllBytes();
            if (stty.waitFor() != 0) throw new IOException("stty failed on " + path);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void tryClose() {
        try { in.close(); } catch (IOException ignored) { }
        try { out.close(); } catch (IOException ignored) { }
    }
}
