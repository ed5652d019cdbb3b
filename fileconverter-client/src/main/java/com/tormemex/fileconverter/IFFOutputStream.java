/*
 * Writes the framing that IFFInputStream reads: a four-byte big-endian length from
 * writeNetworkLong, then the bytes, with strings encoded as UTF-8. A null array or null string is
 * written as length 0, so the reader gets an empty value back, not null.
 */
package com.tormemex.fileconverter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes length-prefixed values in network byte order. */
public class IFFOutputStream {

    public IFFOutputStream(OutputStream out) {
        if (out instanceof DataOutputStream) {
            data_output_stream = (DataOutputStream) out;
        } else {
            data_output_stream = new DataOutputStream(out);
        }
    }

    public void writeNetworkLong(int v) throws IOException {
        data_output_stream.writeInt(v);
    }

    public void writeBlob(byte[] data) throws IOException {
        if (data == null) {
            writeNetworkLong(0);
        } else {
            writeNetworkLong(data.length);
            if (data.length > 0) {
                data_output_stream.write(data);
            }
        }
    }

    /**
     * The prefix is len, not data.length, so off 4, len 10 of a 100-byte array sends prefix 10 and
     * then those ten bytes; a null array still sends prefix 0.
     */
    public void writeBlob(byte[] data, int off, int len) throws IOException {
        if (data == null) {
            writeNetworkLong(0);
        } else {
            writeNetworkLong(len);
            if (len > 0) {
                data_output_stream.write(data, off, len);
            }
        }
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            writeBlob(null);
        } else {
            writeBlob(s.getBytes("UTF-8"));
        }
    }

    /**
     * A failure while closing is swallowed, so close never throws.
     */
    public void close() {
        try {
            data_output_stream.close();
        } catch (IOException e) {
            /* Ignored. */
        }
    }

    protected DataOutputStream data_output_stream;
    
}
