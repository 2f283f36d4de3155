/*
 * Keeps the one client session as static state. connect creates a Session with a
 * ConnectionListener, whose callbacks later store or clear connection, and sendMessage passes
 * messages to that session while it exists. The run loop reads framed messages from inStream and
 * hands each to the activity. It stops when another thread becomes ioThread or reading fails, and
 * closeConnection then drops the socket and streams.
 */
package ch.garsator.jass;

import ch.garsator.jass.log.Session;
import ch.garsator.jass.log.SessionClient;
import ch.garsator.jass.net.Message2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class ServerConnection implements Runnable {
  private static Socket socket;
  private static Thread ioThread;
  private static InputStream inStream;
  private static OutputStream outStream;

  static GameActivity activity;

  private final static SessionClient sessionClient = new ConnectionListener();

  static Session connection;

  public static boolean isConnected () {
    return connection != null;
  }

  public static void connect () {
	    connection = Session.create(sessionClient);
  }
  
  public static void disconnect () {
      connection = null;
  }
  
  private static synchronized void closeConnection () {
    Socket tmp = socket;

    ioThread = null;
    socket = null;

    outStream = null;
    inStream = null;

    try {
      tmp.close();
    } catch ( Exception e ) {
    }
  }

  public static void sendMessage (Message2 msg) {
    // Copies the field first so that a concurrent disconnect cannot null it between the check and
    // the call.
    final Session c = connection;
    if (c != null)
      c.process(msg);
  }

  /*
   * Each message is one length byte followed by that many bytes; reads until
   * this thread is no longer the current I/O thread.
   */
  @Override
  public final void run () {
    try {
      DataInputStream dataIn = new DataInputStream(inStream);

      while ( true ) {
        // Setting ioThread to another thread, or to null, ends this loop before the next read.
        if (Thread.currentThread() != ioThread) {
          break;
        }
        // The length byte is unsigned: 0..255.
        byte[] data = new byte[dataIn.readUnsignedByte()];
        dataIn.readFully(data);
        Message2 received = new Message2(data);

        activity.handleServerMessage(received);
      }

    } catch ( Exception e ) {
    } finally {
      closeConnection();
    }
  }
}
