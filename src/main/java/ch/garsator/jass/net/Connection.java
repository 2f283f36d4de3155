/*
 * Runs a reliable message channel over UDP for one peer, with optional AES encryption. A
 * background thread, started by the constructor, wakes every 100 ms. It bundles queued messages
 * with a sequence number and pending acknowledgements into one datagram, then resends every bundle
 * until the peer acknowledges that number. receive parses incoming datagrams and handles the
 * transport messages itself. It queues an acknowledgement and stores the remaining messages by
 * sequence number. The socket and remote address are public fields that must be set before
 * anything is queued, because the thread uses them as soon as it has data.
 */
package ch.garsator.jass.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Connection implements Runnable {

  /**
   * Overwritten by every receive, so replies always go to the address of the last datagram.
   */
  public SocketAddress remoteAddress;
  public DatagramSocket socket;

  private Cipher                    cipher;
  /**
   * Set only by a CRYPT_KEY message from the peer; from then on outgoing messages are encrypted
   * too.
   */
  private SecretKey                 key;

  /**
   * Maps a sequence number to the list of ordinary messages that arrived in that datagram.
   */
  private ConcurrentHashMap         receivedPackets = new ConcurrentHashMap();

  /**
   * Sequence numbers of received bundles still to be acknowledged; the receiving caller and the
   * send thread both use it, so access is locked.
   */
  private ArrayList                  pendingAcks = new ArrayList();
  /**
   * Lowest sequence number not yet received; starts at 1 because the sender's first bundle is
   * numbered 1.
   */
  private int                        nextSeq = 1;

  private ArrayList<Message2>           outgoing = new ArrayList();
  /**
   * Number of the last bundle built; it is incremented before use, so the first bundle is 1.
   */
  private int                        sequence = 0;

  /**
   * Encoded bundles not yet acknowledged, keyed by sequence number; the send thread resends all of
   * them on each pass.
   */
  private ConcurrentHashMap          sentPackets = new ConcurrentHashMap();

  private volatile boolean encrypted = false;
  private volatile boolean closed = false;

//------------------------------------------------------------------------------------------------------------------

  public Connection() {
    // The thread starts at once, before socket and remoteAddress exist; it touches them only when
    // there is something to send.
    new Thread(this).start();
  }

  /** Beendet den Sende-Thread und schliesst den Socket. */
  public final void close() {
    closed = true;
    if (socket != null) socket.close();
  }

//------------------------------------------------------------------------------------------------------------------

  public final void receive(DatagramPacket pkg) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    remoteAddress = pkg.getSocketAddress();
    byte[] wireData = pkg.getData();
    int off = pkg.getOffset();
    int len = pkg.getLength();
    ByteArrayInputStream src = new ByteArrayInputStream(wireData, off, len);

    ArrayList messages = new ArrayList();
    Integer seq = parseMessages(messages, src);

    // Datagrams without a SEQUENCE message, such as pure acknowledgements, are neither stored nor
    // acknowledged.
    if (seq != null) {
      // Packet speichern
      if (seq >= nextSeq && !receivedPackets.containsKey(seq)) {
        receivedPackets.put(seq, messages);
      }
      // Jedes Paket bestätigen, auch ein wiederholtes (die Bestätigung kann verloren gegangen sein)
      synchronized (pendingAcks) {
        pendingAcks.add(seq);
      }

      // Nächste erwartete Sequenznummer bestimmen
      while (receivedPackets.containsKey(nextSeq)) {
        nextSeq++;
      }
    }
  }

  /**
   * Reads messages until the stream is empty and collects the non-transport ones; SEQUENCE must
   * precede CRYPT_DATA because its number is needed for decryption.
   */
  private Integer parseMessages(ArrayList messages, ByteArrayInputStream src) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Integer seq = null;

    while (src.available() > 0) {
      Message2 msg = new Message2(src);

      switch(msg.type) {
        case SEQUENCE: {
          seq = msg.getInt(0);
        } break;

        case ACK: {
          int ack = msg.getInt(0);
          // Stops the send thread from repeating that bundle.
          sentPackets.remove(ack);

        } break;

        case CRYPT_KEY: {
          byte[] pwd = (byte[])msg.args[0];
          // The received bytes become the AES key directly, and every later bundle is both
          // decrypted and sent encrypted.
          key = new SecretKeySpec(pwd, "AES");
          encrypted = true;

        } break;

        case CRYPT_DATA: {
          byte[] cipherData = (byte[])msg.args[0];

          byte[] plain = encrypt(Cipher.DECRYPT_MODE, seq, cipherData);
          // Decrypted content is parsed into the same list, so callers see encrypted and plain
          // messages alike.
          parseMessages(messages, new ByteArrayInputStream(plain));

        } break;

        default: {
          messages.add(msg);
        }
      }
    }

    return seq;
  }

  /**
   * Serves both directions; the cipher object is shared by the receiving caller and the send
   * thread, hence synchronized.
   */
  private synchronized byte[] encrypt(int mode, int seq, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (cipher == null) cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    // The IV holds the sequence number big-endian in its first four bytes, the rest zero; sequence
    // 258 gives 0, 0, 1, 2. Both sides derive it from the same bundle number.
    byte[] iv = new byte[16];
    iv[0] = (byte)(seq >> 24);
    iv[1] = (byte)(seq >> 16);
    iv[2] = (byte)(seq >>  8);
    iv[3] = (byte)(seq >>  0);

    IvParameterSpec ivParam = new IvParameterSpec(iv);
    cipher.init(mode, key, ivParam);
    byte[] plain = cipher.doFinal(data);

    return plain;
  }

  /**
   * Only queues; the message leaves with the next bundle, within about 100 ms.
   */
  public final void send(Message2 msg) {
    synchronized (outgoing) {
      outgoing.add(msg);
    }
  }

  @Override public final void run() {
    try {
      ArrayList<Message2> localCopy = new ArrayList<>();
      while (!closed) {
        // This pause sets both the batching interval and the resend rate.
        Thread.sleep(100);
        localCopy.clear();

        // Alle neuen Nachrichten übernehmen
        synchronized (outgoing) {
          if (outgoing.size() > 0) {
            localCopy.addAll(outgoing);
            outgoing.clear();
          }
        }

        // Neue Nachrichten einstellen
        if (localCopy.size() > 0) {
          // Each batch of queued messages gets a new number, however many messages it holds.
          sequence++;
          ByteArrayOutputStream sink = new ByteArrayOutputStream();

          // Sequenznummer
          Message2 empty = new Message2(MessageType.SEQUENCE, sequence);
          // Written first so the receiver knows the number before it reaches CRYPT_DATA.
          empty.encode(sink);

          // Bestätigungen
          synchronized (pendingAcks) {
            while (pendingAcks.size() > 0) {
              Integer seq = (Integer)pendingAcks.remove(0);
              empty = new Message2(MessageType.ACK, seq);
              empty.encode(sink);
            }
          }

          // Nachrichten
          if (encrypted) {
            ByteArrayOutputStream tempSink = new ByteArrayOutputStream();
            // All messages are encrypted together into one CRYPT_DATA payload, using the bundle
            // number for the IV.
            for (Message2 msg : localCopy) msg.encode(tempSink);

            // Verschlüsseln
            byte[] plain = tempSink.toByteArray();
            byte[] cipher = encrypt(Cipher.ENCRYPT_MODE, sequence, plain);

            empty = new Message2(MessageType.CRYPT_DATA, cipher);
            empty.encode(sink);
          } else {
            for (Message2 m : localCopy) m.encode(sink);
          }

          // Speichern
          byte[] message = sink.toByteArray();
          // Stored, not sent here; the loop below sends it along with all other unacknowledged
          // bundles.
          sentPackets.put(sequence, message);
        } else if (!pendingAcks.isEmpty()) {
          // Nur Bestätigungen: ohne Sequenznummer, einmal gesendet
          ByteArrayOutputStream sink = new ByteArrayOutputStream();
          synchronized (pendingAcks) {
            while (pendingAcks.size() > 0) {
              Integer seq = (Integer)pendingAcks.remove(0);
              new Message2(MessageType.ACK, seq).encode(sink);
            }
          }
          byte[] data = sink.toByteArray();
          // Not stored, so a lost acknowledgement is only replaced when the peer resends its
          // bundle and gets acknowledged again.
          socket.send(new DatagramPacket(data, data.length, remoteAddress));
        }

        // Message-Bündel senden
        for (Object packet : sentPackets.values()) {
          byte[] data = (byte[]) packet;
          DatagramPacket pkg = new DatagramPacket(data, data.length, remoteAddress);
          socket.send(pkg);
        }
      }
    } catch (Exception e) {
      // Socket geschlossen (close) oder Sendefehler: der Thread endet
      if (!closed) e.printStackTrace();
    }
  }

}
