package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/**
 * Copies a stream into another in chunks, telling the progress (percent of the input's available
 * size, when known) as it goes.
 */
public final class StreamCopier {
    private static final StreamCopier s_instance = new StreamCopier();
    private static final int CHUNK = 8192;

    public static StreamCopier getInstance() {
        return s_instance;
    }

    /** Copies all of input into output; returns the number of bytes copied. */
    public long copy(InputStream input, OutputStream output, IntConsumer progress) throws IOException {
        long total = Math.max(input.available(), 0);
        long copied = 0;
        byte[] buffer = new byte[CHUNK];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            copied += read;
            if (progress != null && total > 0) {
                progress.accept((int) Math.min(100, copied * 100 / total));
            }
        }
        output.flush();
        if (progress != null) {
            progress.accept(100);
        }
        return copied;
    }
}
