/*
 * Copies bytes between streams, rewrites text from one encoding to another, and closes streams
 * quietly. Both copying methods close through closeAll in a finally block, so a stream that fails
 * to close never replaces the copy's own result or exception.
 */
package com.renlalio.common.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stream copy and close helpers.
 */
public class StreamUtils {

    /**
     * The buffer of the two-stream copyStream overload.
     */
    private static final int BUFFER_SIZE = 8192;

    /** Copies in to out and closes both. */
    public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, BUFFER_SIZE, true, true);
    }

    /**
     * Copies in to out with a buffer of bufSize bytes; closeIn and closeOut say which of the two
     * streams are closed afterwards (also when the copy fails).
     */
    public static boolean copyStream(InputStream in, OutputStream out, int bufSize,
                                     boolean closeIn, boolean closeOut) throws IOException {
        try {
            byte[] buffer = new byte[bufSize];
            int count;
            // read returns -1 at the end and 0 only for a zero-length buffer, so a bufSize of 0
            // copies nothing and still returns true.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
            // Whenever the method returns, the result is true; failures come out as the
            // IOException.
            return true;
        } finally {
            if (closeIn) {
                closeAll(in);
            }
            if (closeOut) {
                closeAll(out);
            }
        }
    }

    /** Rewrites a text from srcEncoding to dstEncoding, line by line, and closes both streams. */
    public static void transcodeText(InputStream in, OutputStream out, String srcEncoding,
                                     String dstEncoding) throws IOException {
        // Both encoding names are resolved before the try, so an unknown one throws
        // UnsupportedEncodingException with both streams still open.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, srcEncoding));
        Writer writer = new OutputStreamWriter(out, dstEncoding);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                // readLine drops "\n", "\r\n" or "\r", and a "\n" follows every line including the
                // last: "a\r\nb" becomes "a\nb\n".
                writer.write("\n");
            }
            writer.flush();
        } finally {
            // Closing the reader and the writer also closes in and out.
            closeAll(reader, writer);
        }
    }

    /** Closes each non-null stream, ignoring failures. */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // Each close is tried on its own, so one failure does not keep the later
                    // streams open.
                    closeable.close();
                } catch (IOException e) {
                    // nothing left to do with a stream that does not close
                }
            }
        }
    }
}
