/*
 * Reports upload progress of a multipart body: writeTo hands the parent entity a counting wrapper
 * around the real stream, and each write goes through to that stream before its size goes to the
 * listener.
 */
package com.ixdevio.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * MultipartEntity that tells its listener the byte count of every write while it is sent. The
 * counts are per write, not a running total.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A fresh wrapper is made for each send; a null listener throws on the first write.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden so a chunk reaches the real stream in one call, not byte by byte through
         * write(int), and is reported once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            listener.transferred(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            listener.transferred(1);
        }
    }
}
