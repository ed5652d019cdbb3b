/*
 * Reads values framed as a four-byte big-endian length followed by that many bytes, with strings
 * decoded as UTF-8. readString calls readBlob, which reads its prefix through readNetworkLong, so
 * every read consumes the one shared stream and calls must follow the order the peer wrote values.
 */
package com.tormemex.fileconverter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads length-prefixed values in network byte order. */
public class IFFInputStream {

    public IFFInputStream(InputStream in) {
        // An existing DataInputStream is used directly instead of being wrapped again.
        if (in instanceof DataInputStream) {
            data_input_stream = (DataInputStream) in;
        } else {
            data_input_stream = new DataInputStream(in);
        }
    }

    public int readNetworkLong() throws IOException {
        return data_input_stream.readInt();
    }

    public byte[] readBlob() throws IOException {
        int length = readNetworkLong();
        if (length < 0) {
            throw new IOException("Negative blob length: " + length);
        }
        // Chunks are capped at 8192 bytes, so a large declared length fills the buffer only as
        // bytes arrive; length 20000 reads 8192, 8192, then 3616, and length 0 returns an empty
        // array.
        int chunk_size = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk_size);
        byte[] chunk = new byte[chunk_size];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until remaining
            // reaches zero.
            int n = data_input_stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    public String readString() throws IOException {
        return new String(readBlob(), "UTF-8");
    }

    public void close() {
        try {
            data_input_stream.close();
        } catch (IOException e) {
            // Ignored
        }
    }

    protected DataInputStream data_input_stream;
    
}
