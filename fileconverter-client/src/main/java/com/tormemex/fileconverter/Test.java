/*
 * Command-line driver that parses a --server host:port, an optional --mime-type and a file name,
 * loads the whole file into memory, sends it through Client.convert, and prints title, author and
 * text as UTF-8. A flag with no value, a server argument without a colon, or no host, port or file
 * name calls usage, which exits with status 1.
 */
package com.tormemex.fileconverter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Test {

    private static void usage() {
        System.err.println("Usage: java com.tormemex.fileconverter.Test --server <hostname>:<port> [ --mime-type <type> ] <filename>");
        System.exit(1);
    }

    /**
     * Reads 4096-byte chunks until read returns -1; try-with-resources closes the file even when
     * reading fails.
     */
    private static byte[] load(String filename) throws IOException {
        try (FileInputStream fis = new FileInputStream(filename)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] d = new byte[4096];
            for (;;) {
                int n = fis.read(d);
                if (n < 0) {
                    break;
                }
                baos.write(d, 0, n);
            }
            return baos.toByteArray();
        }
    }

    public static void main(String[] argv) throws java.lang.Exception {
        String hostname = null;
        int port = -1;
        String mime_type = null;
        String filename = null;
        for (int i = 0; i < argv.length; ++i) {
            if (argv[i].equals("--help")) {
                usage();
            }
            if (argv[i].equals("--server")) {
                if (++i == argv.length) {
                    usage();
                }
                // Splits at the first colon, so "host:8080" gives host "host" and port 8080; a
                // non-numeric port makes parseInt throw rather than call usage.
                int j = argv[i].indexOf(':');
                if (j < 0) {
                    usage();
                }
                hostname = argv[i].substring(0, j);
                port = Integer.parseInt(argv[i].substring(j + 1));
                continue;
            }
            if (argv[i].equals("--mime-type")) {
                if (++i == argv.length) {
                    usage();
                }
                mime_type = argv[i];
                continue;
            }
            // Any argument that is not a flag is taken as the file name, and if several are given
            // the last one wins.
            filename = argv[i];
        }
        // port starts at -1, so this check catches a missing --server option.
        if (hostname == null || port < 0 || filename == null) {
            usage();
        }
        Input input = new Input();
        input.mime_type = mime_type;
        input.filename = filename;
        input.content = load(filename);
        Client client = new Client(hostname, port);
        Output output = client.convert(input);
        // Autoflush is on, so each println is flushed to standard output at once.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out,
                "UTF-8"), true);
        pw.println("Title: " + output.title);
        pw.println("Author: " + output.author);
        pw.println(output.text);
    }
}
