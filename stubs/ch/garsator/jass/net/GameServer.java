package ch.garsator.jass.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the online game server, which cannot be had here: a UDP server on loopback port
 * 25622 that reads the packets of net/Connection with Message2 (SEQUENCE, ACKs, messages),
 * acknowledges each received sequence number and answers PING with PONG. Each answer is sent
 * once; a repeated packet is only acknowledged again. Packets with acknowledgements only (no
 * sequence number) need no answer.
 * Start: java -cp target/classes:target/test-classes ch.garsator.jass.net.GameServer
 */
public final class GameServer extends Thread {

  private final DatagramSocket socket;

  // Pro Client: eigene Sequenznummer und schon erhaltene Sequenznummern
  private final HashMap<SocketAddress, Integer> sequence = new HashMap<>();
  private final HashMap<SocketAddress, HashSet<Integer>> received = new HashMap<>();

  /** Packets with a sequence number received so far. */
  public volatile int packets;

  public GameServer() throws IOException {
    socket = new DatagramSocket(25622, InetAddress.getLoopbackAddress());
  }

  public static void main(String[] args) throws IOException {
    new GameServer().start();
    System.out.println("GameServer on " + InetAddress.getLoopbackAddress().getHostAddress() + ":25622");
  }

  public void close() throws InterruptedException {
    socket.close();
    join();
  }

  @Override public void run() {
    byte[] buffer = new byte[10000];
    try {
      for (;;) {
        DatagramPacket pkg = new DatagramPacket(buffer, buffer.length);
        socket.receive(pkg);
        answer(pkg);
      }
    } catch (IOException e) {
      // Socket geschlossen
    }
  }

  private void answer(DatagramPacket pkg) throws IOException {
    SocketAddress client = pkg.getSocketAddress();
    ByteArrayInputStream src = new ByteArrayInputStream(pkg.getData(), pkg.getOffset(), pkg.getLength());

    Integer seq = null;
    ArrayList<Message2> messages = new ArrayList<>();
    while (src.available() > 0) {
      Message2 msg = new Message2(src);
      if (msg.type == MessageType.SEQUENCE) seq = msg.getInt(0);
      else if (msg.type != MessageType.ACK) messages.add(msg);
    }
    if (seq == null) return;
    packets++;

    int own = sequence.merge(client, 1, Integer::sum);
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    new Message2(MessageType.SEQUENCE, own).encode(sink);
    new Message2(MessageType.ACK, seq).encode(sink);

    // Wiederholte Pakete nur bestätigen
    if (received.computeIfAbsent(client, c -> new HashSet<>()).add(seq)) {
      for (Message2 msg : messages) {
        if (msg.type == MessageType.PING) new Message2(MessageType.PONG).encode(sink);
      }
    }

    byte[] data = sink.toByteArray();
    socket.send(new DatagramPacket(data, data.length, client));
  }
}
