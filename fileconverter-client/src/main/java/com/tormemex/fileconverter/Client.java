package com.tormemex.fileconverter;

import java.io.IOException;
import java.net.Socket;

/** Client API for the File Conversion Service */
public class Client {

    /** Trivial constructor.
     * @param hostname the server host name
     * @param port the server port number
     */
    public Client(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /** Connect to the server, send the input, and read back the converted output. */
    public Output convert(Input input) throws Exception {
        try {
            // Each call opens a fresh connection and closes it before returning, so one socket
            // serves exactly one request.
            Socket socket = new Socket(hostname, port);
            IFFInputStream is = new IFFInputStream(socket.getInputStream());
            IFFOutputStream os = new IFFOutputStream(socket.getOutputStream());
            try {
                /* Write out the input. */
                os.writeNetworkLong(0);
                // The request is a zero word, then MIME type, file name and content, and the
                // server reads them in this order.
                os.writeString(input.mime_type);
                os.writeString(input.filename);
                os.writeBlob(input.content);
                /* Read in the output. */
                if (is.readNetworkLong() != 0x01) {
                    // Any status word other than 1 is reported with no detail message.
                    throw new Exception();
                }
                Output output = new Output();
                // Reply fields arrive as title, author, text, each as a length-prefixed UTF-8
                // string.
                output.title = is.readString();
                output.author = is.readString();
                output.text = is.readString();
                return output;
            } finally {
                // The stream closes never throw, so the socket close always runs.
                is.close();
                os.close();
                socket.close();
            }
        } catch (IOException e) {
            /* I/O error */
            throw new Exception(e);
        }
    }

    /** The server host name. */
    protected String hostname;

    /** The server port. */
    protected int port;
    
}
