/*
 * Creates buffered file streams, zip readers and MD5 digests, and offers MonitoredInputStream,
 * which tallies the bytes that pass through it. createMonitoredFileInputStream chains these
 * pieces: the file stream is buffered at the given size and then wrapped by the counter. Each call
 * returns a new object, and the factory itself keeps no state.
 */
package com.solvilia.dpstips.native_.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {}

    /**
     * Uses BufferedInputStream's default buffer size; FileNotFoundException comes from
     * FileInputStream when the file is missing, is a directory or cannot be opened.
     */
    public InputStream createFileInputStream(File file)
            throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public InputStream createFileInputStream(File file, int bufferSize)
            throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize)
            throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }

    /**
     * When append is false, opening truncates the file; when true, writes go after its existing
     * content.
     */
    public OutputStream createFileOutputStream(File file, boolean append)
            throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize)
            throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    /**
     * MessageDigest.getInstance returns a fresh digest on each call, so separate callers never
     * share hashing state.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    /**
     * Forwards every read to the wrapped stream and adds the number of bytes it actually returned
     * to _bytesRead.
     */
    public static class MonitoredInputStream extends InputStream {
        private int _bytesRead = 0;
        private final InputStream _fos;

        public MonitoredInputStream(InputStream is)
                throws FileNotFoundException {
            _fos = is;
        }

        @Override
        public int read() throws IOException {
            int b = _fos.read();
            // -1 marks the end of the stream rather than a byte, so it is not counted.
            if (b != -1){
                _bytesRead ++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int numBytesRead = _fos.read(buffer);
            // Math.max drops the -1 end-of-stream result; for example, reads returning 512 and
            // then -1 leave the count at 512.
            _bytesRead += Math.max(numBytesRead, 0);
            return numBytesRead;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            int numBytesRead = _fos.read(buffer, byteOffset, byteCount);
            _bytesRead += Math.max(numBytesRead, 0);
            return numBytesRead;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper also closes the underlying buffered file stream.
            _fos.close();
            super.close();
        }
    }
}
