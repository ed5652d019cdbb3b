/*
 * Runs a TCP server that extracts plain text, title and author from uploaded documents with Apache
 * Tika. The main thread's selector loop accepts connections and watches idle ones for incoming
 * data. When a connection becomes readable, the loop cancels its key, switches it to blocking mode
 * and queues it in ready_socket_channels for a worker. A worker reads one request, writes the
 * reply and queues the channel in finished_socket_channels, which the loop drains to watch it
 * again. Both queues are guarded by synchronizing on the queue itself, and the main loop and every
 * worker poll should_shutdown.
 */
package com.tormemex.fileconverter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;

public class Server {
 
  /**
   * Each recognised flag consumes the following argument by advancing i past it. An unknown flag
   * raises UsageException, which is caught below to print the usage line. --port is not checked
   * here; run() rejects a port left unset.
   */
  public static void main(String[] args) {
    try {
      Server server = new Server();
      for (int i=0; i<args.length; i++) {
        if (args[i].equals("--port")) {
          i++;
          server.setPort(Integer.parseInt(args[i]));
        } else if (args[i].equals("--threads")) {
          i++;
          server.setNumberOfThreads(Integer.parseInt(args[i]));
        } else if (args[i].equals("--max-length")) {
          i++;
          server.setMaxLength(Integer.parseInt(args[i]));
        } else if (args[i].equals("--log")) {
          i++;
          String log_filename = args[i];
          OutputStream log_output_stream;
          // A file name of "-" sends the log to standard error instead of a file.
          if (log_filename.equals("-")) {
            log_output_stream = System.err;
          } else {
            try {
              log_output_stream = new FileOutputStream(log_filename);
            } catch (FileNotFoundException e) {
              throw new RuntimeException(e);
            }
          }
          try {
            // Autoflush is on, so each println from a worker reaches the stream at once.
            server.setLog(new PrintWriter(new OutputStreamWriter(log_output_stream, "UTF-8"), true));
          } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
          }
        } else {
          throw new UsageException();
        }
      }
      server.run();
    } catch (UsageException e) {
      System.err.println("Usage: com.tormemex.fileconverter.Server --port <n> [ --threads <default: 1> ] [ --max-length <default: unlimited> ] [ --log <filename> ]");
      System.exit(1);
    } catch (PortInUseException e) {
      System.err.println("Error: The specified port is already in use.");
      System.exit(1);
    }
  }
  
  /**
   * Raised for an unknown flag or a missing port; main turns it into the usage message and exit
   * code 1.
   */
  protected static class UsageException extends Exception {
  }
  
  /**
   * Raised by run() when binding the listening socket fails.
   */
  protected static class PortInUseException extends Exception {
  }
  
  
  
  /**
   * -1 marks the port as unset, and run() refuses any negative port. max_length is passed to
   * Tika's setMaxStringLength, where -1 means no limit on extracted text.
   */
  protected int port = -1;
  protected int number_of_threads = 1;
  protected int max_length = -1;
  protected PrintWriter log = null;
  
  protected boolean should_shutdown = false;
  
  /**
   * Connections with request bytes waiting: the main loop adds to this queue and workers take from
   * it. Its monitor is also what workers wait on.
   */
  protected Queue<SocketChannel> ready_socket_channels = new LinkedList<SocketChannel>();
  /**
   * Connections whose reply is fully written: workers add to this queue and the main loop
   * re-registers them with the selector.
   */
  protected Queue<SocketChannel> finished_socket_channels = new LinkedList<SocketChannel>();

  
  public void setPort(int port) {
    this.port = port;
  }

  public void setNumberOfThreads(int number_of_threads) {
    this.number_of_threads = number_of_threads;
  }
  
  public void setMaxLength(int max_length) {
    this.max_length = max_length;
  }
  
  public void setLog(PrintWriter log) {
    this.log = log;
  }


  /**
   * Blocks until shutdown() is called, then joins the workers and closes the selector.
   */
  public void run() throws UsageException, PortInUseException {

    // Check parameters
    if (port < 0) {
      throw new UsageException();
    }
    
    
    // Create selector
    Selector selector;
    try {
      selector = Selector.open();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    
    // Create and register server socket channel
    try {
      ServerSocketChannel server_socket_channel = ServerSocketChannel.open();
      // Address reuse is set before binding, so a restarted server can bind while old connections
      // on the port linger in TIME_WAIT.
      server_socket_channel.socket().setReuseAddress(true);
      server_socket_channel.configureBlocking(false);
      try {
        // Any bind failure is reported as the port being in use, whatever its actual cause.
        server_socket_channel.socket().bind(new InetSocketAddress(port));
      } catch (IOException e) {
        throw new PortInUseException();
      }
      server_socket_channel.register(selector, SelectionKey.OP_ACCEPT);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    
    // Create and start threads
    List<Thread> threads = new ArrayList<Thread>();
    for (int i=0; i<number_of_threads; i++) {
      // Every worker shares this server's queues and settings, so the setters must be called
      // before run().
      Thread thread = new Thread(new WorkerThreadRunnable(this));
      thread.start();
      threads.add(thread);
    }

    
    // Main loop
    while (!should_shutdown) {
      
      try {
        // The 250 ms timeout lets the loop recheck should_shutdown and drain finished channels
        // without network activity. Workers never wake the selector, so a re-registration can wait
        // up to that long.
        selector.select(250);
      } catch (IOException e) {
      }
      
      Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
      while (iterator.hasNext()) {
        SelectionKey selection_key = iterator.next();
        if (selection_key.isValid()) {
          if (selection_key.isAcceptable()) {
            ServerSocketChannel server_socket_channel = (ServerSocketChannel) selection_key.channel();
            try {
              SocketChannel socket_channel = server_socket_channel.accept();
              socket_channel.socket().setTcpNoDelay(true);
              socket_channel.configureBlocking(false);
              // Only OP_READ is watched; the selector's sole job for a client is to spot its next
              // request.
              socket_channel.register(selector, SelectionKey.OP_READ);
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          } else if (selection_key.isReadable()) {
            SocketChannel socket_channel = (SocketChannel) selection_key.channel();
            try {
              // The key is cancelled so the selector stops reporting this channel while a worker
              // owns it, and so the channel can be put into blocking mode for the worker's reads.
              selection_key.cancel();
              socket_channel.configureBlocking(true);
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
            synchronized (ready_socket_channels) {
              ready_socket_channels.add(socket_channel);
              // If no worker is waiting, the channel stays queued and is picked up when a worker's
              // next 250 ms wait ends.
              ready_socket_channels.notify(); // wake only one thread
            }
          }
        }
        // Selected keys stay in the set until removed, so skipping this would process the same key
        // again.
        iterator.remove(); // remove key

      }
      
      synchronized (finished_socket_channels) {
        for (SocketChannel socket_channel : finished_socket_channels) {
          try {
            // Registering a channel whose cancelled key is still pending deregistration throws
            // CancelledKeyException.
            selector.selectNow(); // drop keys cancelled since the last select
            // A selector accepts only non-blocking channels, so blocking mode from the worker
            // hand-off is undone first.
            socket_channel.configureBlocking(false);
            socket_channel.register(selector, SelectionKey.OP_READ);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        finished_socket_channels.clear();
      }
      
    }
    
    
    // Wait for all threads to finish.
    for (Thread thread : threads) {
      // Interrupts are swallowed and the join retried, so run() returns only after every worker
      // has ended.
      boolean no_exception_caught = false;
      while (!no_exception_caught) {
        try {
          thread.join();
          no_exception_caught = true;
        } catch (InterruptedException e) {
        }
      }
    }
    
    
    // Close selector.
    try {
      selector.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
  }
  
  
  /**
   * Threads notice the flag within about 250 ms, but a worker busy with a request finishes it
   * first.
   */
  public void shutdown() {
    should_shutdown = true;
  }
  
  
  
  /**
   * Signals an unknown opcode or an I/O failure partway through a request or reply; the worker
   * then closes the connection.
   */
  protected static class ProtocolException extends Exception {
  }
  
  protected static class WorkerThreadRunnable implements Runnable {
    
    Server server;
    
    public WorkerThreadRunnable(Server server) {
      this.server = server;
    }
    
    public void run() {
      
      // Each worker owns its own Tika instance, so no parser object is shared between threads.
      Tika tika = new Tika();
      tika.setMaxStringLength(server.max_length);
      
      while (!server.should_shutdown) {
        SocketChannel socket_channel;
        synchronized (server.ready_socket_channels) {
          try {
            // The worker always waits before polling, so a channel is taken either on notify or
            // when the 250 ms timeout ends.
            server.ready_socket_channels.wait(250);
          } catch (InterruptedException e) {
          }
          socket_channel = server.ready_socket_channels.poll();
        }
        if (socket_channel != null) {
          try {
            int opcode = -1;
            try {
              // A read failure or end of stream leaves opcode at -1, which is then treated as the
              // client closing.
              opcode = NioUtils.readNetworkLong(socket_channel);
            } catch (IOException e) {
            }
            if (opcode < 0) { // connection closed
              try {
                socket_channel.socket().close();
              } catch (IOException e) {
              }
              continue;
            } else if (opcode == 0) { // convert
              
              String input_mime_type;
              String input_filename;
              byte[] input_content;
              try {
                // A request is the MIME type, the file name and the content, each length-prefixed.
                input_mime_type = NioUtils.readString(socket_channel);
                input_filename = NioUtils.readString(socket_channel);
                input_content = NioUtils.readBlob(socket_channel);
              } catch (IOException e) {
                throw new ProtocolException();
              }
              
              String output_meta_title = null;
              String output_meta_author = null;
              String output_content_text = null;
              boolean successful = false;
              try {
                Metadata metadata = new Metadata();
                // Empty strings mean "unknown", so the type and name hints are set only when
                // present.
                if (input_mime_type != null && !input_mime_type.equals("")) {
                  metadata.set("Content-Type", input_mime_type);
                }
                if (input_filename != null && !input_filename.equals("")) {
                  metadata.set("resourceName", input_filename);
                }
                InputStream input_stream = new ByteArrayInputStream(input_content);
                output_content_text = tika.parseToString(input_stream, metadata);
                if (output_content_text != null) {
                  // Whitespace runs collapse to one space and the ends are trimmed, e.g. "  a\n\n
                  // b " becomes "a b".
                  output_content_text = output_content_text.replaceAll("\\s+"," ").trim();
                }
                output_meta_title = metadata.get("title");
                if (output_meta_title != null) {
                  output_meta_title = output_meta_title.replaceAll("\\s+"," ").trim();
                }
                output_meta_author = metadata.get("creator");
                if (output_meta_author != null) {
                  output_meta_author = output_meta_author.replaceAll("\\s+"," ").trim();
                }
                successful = true;
              } catch (Exception e) {
                if (server.log != null) server.log.println(e);
              } catch (NoClassDefFoundError e) {
                if (server.log != null) server.log.println(e);
              }
              
              try {
                // On success the reply is status 1 followed by title, author and text, with a null
                // field written as length 0. On failure it is status 0 alone.
                if (successful) {
                  NioUtils.writeNetworkLong(socket_channel, 1);
                  NioUtils.writeString(socket_channel, output_meta_title);
                  NioUtils.writeString(socket_channel, output_meta_author);
                  NioUtils.writeString(socket_channel, output_content_text);
                } else {
                  NioUtils.writeNetworkLong(socket_channel, 0);
                }
              } catch (IOException e) {
                throw new ProtocolException();
              }
              
            } else {
              throw new ProtocolException();
            }
            // The channel goes back to the selector only after its whole reply is written, so one
            // connection is served by one worker at a time.
            synchronized (server.finished_socket_channels) {
              server.finished_socket_channels.add(socket_channel);
            }
          } catch (ProtocolException e) {
            if (server.log != null) server.log.println("Protocol exception");
            try {
              socket_channel.socket().close();
            } catch (IOException e2) {
            }
          }
        }
      }
    }
  }
    
  
  
  /**
   * Wire helpers: an int is 4 bytes big-endian, and a blob is such an int length followed by that
   * many bytes.
   */
  protected static class NioUtils {
    
    // ---------- Writing. -----------------------------------------------
    
    public static void writeNetworkLong(WritableByteChannel channel, int x) throws IOException {
      // ByteBuffer is big-endian by default. The rewind resets the position after putInt, and the
      // loop repeats because a write may be partial.
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.putInt(x);
      buffer.rewind();
      while (buffer.hasRemaining()) {
        channel.write(buffer);  
      }
    }
    
    /**
     * A null blob is sent as length 0, so readers cannot tell it from an empty one.
     */
    public static void writeBlob(WritableByteChannel channel, byte[] blob) throws IOException {
      if (blob == null) {
        writeNetworkLong(channel, 0);
      } else {
        writeNetworkLong(channel, blob.length);
        ByteBuffer buffer = ByteBuffer.wrap(blob);
        while (buffer.remaining() > 0) {
          channel.write(buffer);
        }
      }
    }
    
    /**
     * Writes only blob[offset, offset+length); the range must lie inside the array.
     */
    public static void writeBlob(WritableByteChannel channel, byte[] blob, int offset, int length) throws IOException {
      if (blob == null) {
        writeNetworkLong(channel, 0);
      } else {
        writeNetworkLong(channel, length);
        ByteBuffer buffer = ByteBuffer.wrap(blob, offset, length);
        while (buffer.remaining() > 0) {
          channel.write(buffer);
        }
      }
    }
    
    /**
     * A null string is sent as length 0, and readString returns "" for it.
     */
    public static void writeString(WritableByteChannel channel, String string) throws IOException {
      if (string == null) {
        writeBlob(channel, null);
      } else {
        writeBlob(channel, string.getBytes("UTF-8"));
      }
    }
    
    
    // ---------- Reading. -----------------------------------------------
    
    public static int readNetworkLong(ReadableByteChannel channel) throws IOException {
      // The read loop continues until all 4 bytes arrive; end of stream before that raises
      // IOException.
      ByteBuffer buffer = ByteBuffer.allocate(4);
      while (buffer.hasRemaining()) {
        int n = channel.read(buffer);
        if (n < 0) {
          throw new IOException();
        }
      }
      buffer.rewind();
      return buffer.getInt();
    }
    
    public static byte[] readBlob(ReadableByteChannel channel) throws IOException {
      int size = readNetworkLong(channel);
      // A negative length can only come from a malformed header, so it is rejected before any
      // allocation.
      if (size < 0) {
        throw new IOException("Invalid blob length: " + size);
      }
      // Grow the buffer as data actually arrives instead of trusting the announced size up front.
      byte[] blob = new byte[Math.min(size, 65536)];
      // For size 200000 the buffer grows from 65536 to 131072, then to min(200000, 262144) =
      // 200000. The long arithmetic keeps the doubling from overflowing, and the cap makes the
      // returned array exactly size bytes. Size 0 yields an empty array with no reads.
      int filled = 0;
      while (filled < size) {
        if (filled == blob.length) {
          blob = Arrays.copyOf(blob, (int) Math.min((long) size, 2L * blob.length));
        }
        ByteBuffer buffer = ByteBuffer.wrap(blob, filled, blob.length - filled);
        int n = channel.read(buffer);
        if (n < 0) {
          throw new IOException();
        }
        filled += n;
      }
      return blob;
    }
    
    
    public static String readString(ReadableByteChannel channel) throws IOException {
      // Bytes that are not valid UTF-8 are decoded to replacement characters rather than failing.
      return new String(readBlob(channel), "UTF-8");
    }
  
  }  
  
  
}
