/*
 * Copies an HTTP response body into the write end of a pipe in 8 KiB chunks, so the reader on the
 * other end receives bytes as they arrive. A complete copy closes the write end normally. Any
 * IOException closes it with the exception text, so the reader sees a failure rather than a short
 * image. That includes an error status, which makes getInputStream throw.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import com.example.kdd_android_clean.LauncherProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an image into the write end of a pipe, which it always closes. */
public final class ImageStreamTask implements Runnable {
    private final String url;
    private final ParcelFileDescriptor[] pipe;

    public ImageStreamTask(String url, LauncherProvider provider, ParcelFileDescriptor[] pipe) {
        this.url = url;
        this.pipe = pipe;
    }

    @Override
    public void run() {
        ParcelFileDescriptor sink = pipe[1];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                OutputStream out = new FileOutputStream(sink.getFileDescriptor());
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Runs whether the copy finished or threw, and before the write end is closed.
                connection.disconnect();
            }
            // Closing only after the last write means the reader sees end of stream once every
            // byte has arrived.
            sink.close();
        } catch (IOException e) {
            try {
                sink.closeWithError(String.valueOf(e));
            } catch (IOException ignored) {
                // The write end is closed either way.
            }
        }
    }
}
