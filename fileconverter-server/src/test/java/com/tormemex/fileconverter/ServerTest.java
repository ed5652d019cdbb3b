/*
 * Exercises the server end to end over loopback. Each test starts Server on a free port in its own
 * thread through start(), which polls until a connection succeeds. After every test, stop() shuts
 * it down and asserts that run() returned. Requests go through Client or through raw sockets
 * speaking the IFF layout. Assertions check the converted title, author and text, the shared log,
 * side-by-side workers, the length cap and port checks.
 */
package com.tormemex.fileconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Runs the real Server on a loopback port and talks to it through the real Client. */
public class ServerTest {

    /**
     * The doubled spaces here come back single in the expected title and text, so whitespace runs
     * collapse.
     */
    private static final String RTF = "{\\rtf1{\\info{\\title My  Report}{\\author Jane Doe}}"
            + "Hello   world.\\par Second line.}";

    /**
     * Receives the server log through an autoflushing PrintWriter, so tests can read it with
     * toString while the server runs.
     */
    private final StringWriter log = new StringWriter();
    private Server server;
    private Thread server_thread;

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and hands the number
     * to the caller.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a server in a thread and returns its port once it accepts connections. */
    private int start(int number_of_threads, int max_length) throws java.lang.Exception {
        int port = freePort();
        server = new Server();
        server.setPort(port);
        server.setNumberOfThreads(number_of_threads);
        // The tests pass -1 when text must come back uncut, and 5 to cut "Hello world" to "Hello".
        server.setMaxLength(max_length);
        server.setLog(new PrintWriter(log, true));
        // run() throws checked exceptions, so the thread wraps them in RuntimeException. A failure
        // ends only that thread, and stop() still joins it.
        server_thread = new Thread(() -> {
            try {
                server.run();
            } catch (java.lang.Exception e) {
                throw new RuntimeException(e);
            }
        });
        server_thread.start();
        // Tries up to 101 connects 50 ms apart, about five seconds, and rethrows the last
        // IOException.
        for (int i = 0;; ++i) {
            try {
                new Socket("localhost", port).close();
                return port;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stop() throws InterruptedException {
        // Skips teardown when start() never set a server. embeddedServerChecksItsPortAndStops
        // calls this itself, so shutdown and join can run twice on one server.
        if (server != null) {
            server.shutdown();
            server_thread.join(10000);
            assertFalse("run() did not return after shutdown()", server_thread.isAlive());
        }
    }

    private static Output convert(int port, String mime_type, String filename, String content)
            throws Exception {
        Input input = new Input();
        input.mime_type = mime_type;
        input.filename = filename;
        // Content goes out as UTF-8 bytes, and a null mime type or filename is passed through as
        // given.
        input.content = content.getBytes(StandardCharsets.UTF_8);
        return new Client("localhost", port).convert(input);
    }

    @Test(timeout = 60000)
    public void convertsDocumentsToTitleAuthorAndText() throws java.lang.Exception {
        int port = start(1, -1);
        // RTF sent with no mime type or filename must still be recognised and converted.
        Output rtf = convert(port, null, null, RTF);
        assertEquals("My Report", rtf.title);
        assertEquals("Jane Doe", rtf.author);
        assertEquals("Hello world. Second line.", rtf.text);

        Output html = convert(port, "text/html", "page.html",
                "<html><head><title>Page  Title</title></head><body><p>Some\n\n text</p></body></html>");
        assertEquals("Page Title", html.title);
        // HTML with no author yields the empty string, not null.
        assertEquals("", html.author);
        assertEquals("Some text", html.text);

        // Holding the finished list lets the worker hand its channel back before the main
        // loop's next select; the same connection must then be served again.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        IFFOutputStream os = new IFFOutputStream(request);
        // This is a hand-built request: the word 0, the mime type, a null filename (a zero length)
        // and the content.
        os.writeNetworkLong(0);
        os.writeString("text/plain");
        os.writeString(null);
        os.writeString("Hello");
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(10000);
            IFFInputStream is = new IFFInputStream(socket.getInputStream());
            Thread.sleep(500);
            // The reply must arrive while the test holds the server's finished_socket_channels
            // monitor. The inner sleep keeps it held after the worker is done.
            synchronized (server.finished_socket_channels) {
                socket.getOutputStream().write(request.toByteArray());
                // The reply begins with the word 1, then title and author, which are read and
                // skipped.
                assertEquals(1, is.readNetworkLong());
                Thread.sleep(500);
            }
            is.readString();
            is.readString();
            assertEquals("Hello", is.readString());
            // The same request on the same socket, sent after the monitor is released, must be
            // answered again.
            socket.getOutputStream().write(request.toByteArray());
            assertEquals(1, is.readNetworkLong());
        }
    }

    @Test(timeout = 60000)
    public void testProgramPrintsTitleAuthorAndText() throws java.lang.Exception {
        int port = start(1, -1);
        File file = File.createTempFile("report", ".rtf");
        file.deleteOnExit();
        Files.write(file.toPath(), RTF.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            com.tormemex.fileconverter.Test.main(
                    new String[] { "--server", "localhost:" + port, file.getPath() });
        } finally {
            System.setOut(stdout);
        }
        // Title, author and text each end with the platform line separator.
        assertEquals(String.join(System.lineSeparator(), "Title: My Report", "Author: Jane Doe",
                "Hello world. Second line.", ""), out.toString("UTF-8"));
    }

    @Test(timeout = 60000)
    public void failuresAreReportedAndLogged() throws java.lang.Exception {
        int port = start(1, -1);
        try {
            // An empty document must fail at the client and leave an entry in the log.
            convert(port, null, null, "");
            fail("empty document converted");
        } catch (Exception e) {
            assertFalse("conversion error not logged", log.toString().isEmpty());
        }

        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(10000);
            // A lone word 7 must make the server log a protocol exception and close the
            // connection, so read() returns -1. The server must then keep serving.
            new DataOutputStream(socket.getOutputStream()).writeInt(7);
            assertEquals(-1, socket.getInputStream().read());
        }
        assertTrue(log.toString().contains("Protocol exception"));
        assertEquals("still serving", convert(port, "text/plain", null, "still serving").text);

        try {
            // A fresh free port has no listener, so the client's exception must carry the connect
            // IOException as its cause.
            convert(freePort(), null, null, "no server");
            fail("converted without a server");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test(timeout = 60000)
    public void twoWorkersServeSideBySideAndTextIsCut() throws java.lang.Exception {
        int port = start(2, 5);
        try (Socket stalled = new Socket("localhost", port)) {
            // A request that stops after its first length word keeps one worker waiting.
            DataOutputStream os = new DataOutputStream(stalled.getOutputStream());
            // The word 0 and a length of 10 are sent with no bytes after them. The conversion
            // below can only finish if the second worker serves it.
            os.writeInt(0);
            os.writeInt(10);
            os.flush();
            Thread.sleep(500);
            assertEquals("Hello", convert(port, "text/plain", null, "Hello world").text);
        }
    }

    @Test(timeout = 60000)
    public void embeddedServerChecksItsPortAndStops() throws java.lang.Exception {
        try {
            // A Server with no port set must refuse with UsageException.
            new Server().run();
            fail("ran without a port");
        } catch (Server.UsageException e) {
            // expected
        }
        int port = start(1, -1);
        Server second = new Server();
        second.setPort(port);
        try {
            // The port is already held by the started server, so this must raise
            // PortInUseException.
            second.run();
            fail("ran on a taken port");
        } catch (Server.PortInUseException e) {
            // expected
        }
        // Stops the server here so shutdown is checked inside the test; @After then runs it again.
        stop();
    }

    @Test(timeout = 60000)
    public void documentLargerThan64KiBComesBackWhole() throws java.lang.Exception {
        int port = start(1, -1);
        StringBuilder text = new StringBuilder();
        // Builds over 200000 characters of " word0 word1 …". Trimming drops the leading space, so
        // the whitespace-collapsing conversion should return the text unchanged.
        for (int i = 0; text.length() < 200000; ++i) {
            text.append(" word").append(i);
        }
        String expected = text.toString().trim();
        assertEquals(expected, convert(port, "text/plain", "big.txt", expected).text);
    }
}
