/*
 * Encodes a typed message into a compact byte stream and decodes it back. A message is its type
 * code as a variable-length number followed by one value. A single argument is written bare, and
 * no arguments or several are written as an array. Each value starts with a header byte: the top
 * three bits give the kind and the low five hold a length or small number. The value 31 there
 * means the real number follows as a variable-length number. Encoding and decoding run on the
 * output and input fields as working streams.
 */
package ch.garsator.jass.net;

import ch.garsator.jass.ai.Card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Netzwerknachricht mit Typ und Argumenten.
 */
public final class Message2 {

  /**
   * Set only while encode runs and cleared at its end; input stays set after decoding.
   */
  private ByteArrayOutputStream output = null;
  private ByteArrayInputStream  input  = null;

  public final MessageType type;
  public final Object[]    args;

//------------------------------------------------------------------------------------------------------------------

  public Message2(MessageType cmd, Object... args) {
    type = cmd;
    this.args = args;
  }

//------------------------------------------------------------------------------------------------------------------

  public final void encode(ByteArrayOutputStream out) {
    output = out;

    writeLength(type.code);

    // Als Array verpacken ist aufwändiger
    if (args.length == 1) {
      // Werte nicht weiter ausgezeichnet
      Object val = args[0];
      writeValue(val);
    } else {
      // Mehrere, oder keine Argumente verpackt als Array
      writeArray(args);
    }

    output = null;
  }

  private void writeValue(Object val) {
    // Null
    if (val == null) {
      // Kind 0 with the small values 0, 1 and 2 marks null, a long and a byte array.
      writeHeader(0, 0);
    }

    // Zahlen
    else if (val instanceof Integer) {
      int n = (Integer) val;
      // Numbers 0 to 30 fit into the header byte, so 5 becomes the single byte 69. Negative
      // numbers take the extended path: -1 is written as 64|31 and then five length bytes.
      writeHeader(64, n);
    }

    // Long
    else if (val instanceof Long) {
      writeHeader(0, 1);
      long n = (Long)val;
      // Seven bits per byte, lowest first, with bit 128 set on every byte except the last.
      do {
        int c = (int)(n & 127);
        n = n >>> 7;
        if (n != 0) c |= 128;
        output.write(c);
      } while(n != 0);
    }

    // Texte
    else if (val instanceof String) {
      String txt = (String) val;
      int len = txt.length();

      writeHeader(96, len);

      for (int i = 0; i < len; i++) {
        char c = txt.charAt(i);
        // Each character is written as a variable-length number, so ASCII text costs one byte per
        // character.
        writeLength(c);
      }
    }

    // Arrays
    else if (val instanceof Object[]) {
      writeArray((Object[])val);
    }

    // Listen
    else if (val instanceof List) {
      List list = (List)val;
      int size = list.size();
      writeHeader(160, size);

      for (int i = 0; i < size; i++) {
        Object item = list.get(i);
        writeValue(item);
      }
    }

    // Karten öfter vorkommend
    else if (val instanceof Card) {
      int card = ((Card) val).index;

      // Card indexes below 18 use kind 192 and the rest kind 224 with 18 subtracted, so index 20
      // becomes 224|2 and stays within one header byte.
      if (card < 6*3) {
        writeHeader(192, card);
      } else {
        card -= 6*3;
        writeHeader(224, card);
      }
    }

    // Binär Daten, z.B. Key
    else if (val instanceof byte[]) {
      byte[] data = (byte[])val;
      writeHeader(0, 2);
      // Length first, then the raw bytes.
      writeLength(data.length);

      output.write(data, 0, data.length);
    }

    else {
      throw new RuntimeException("Upps");
    }
  }

  private void writeArray(Object[] raw) {
    int size = raw.length;
    writeHeader(128, size);

    for (int i = 0; i < size; i++) {
      writeValue(raw[i]);
    }
  }

  private void writeHeader(int type, int len) {
    // 31 is kept as the escape, so 30 still fits in one byte, while a 31-character string becomes
    // 96|31 followed by 31.
    if (len >= 0 && len <= 30) {
      output.write(type | len);
    } else {
      output.write(type | 31);
      writeLength(len);
    }
  }

  public Message2(ByteArrayInputStream src) {
    input = src;

    // An unknown code gives a null type rather than an error.
    int code = readLength();
    type = (MessageType)MessageType.BY_CODE.get(code);

    Object arg = readValue();

    // A decoded array always becomes the argument list, mirroring encode; anything else, including
    // null, becomes the single argument.
    if (arg != null && arg instanceof Object[]) {
      args = (Object[])arg;
    } else {
      args = new Object[1];
      args[0] = arg;
    }
  }

  /**
   * 300 is written as 172 and then 2: the low seven bits, 44, with the continuation bit set, then
   * the rest. The shift is unsigned, so negative numbers end after five bytes.
   */
  private void writeLength(int len) {
    do {
      int c = len & 127;
      len >>>= 7;
      if (len != 0) c |= 128;
      output.write(c);
    } while (len != 0);
  }

  public Message2(byte[] wireData) {
    this(new ByteArrayInputStream(wireData));
  }

  //------------------------------------------------------------------------------------------------------------------

  private Object readValue() {
    Object val = null;
    int hdr = input.read();

    // Matches writeHeader: the top three bits select the kind and the low five give the inline
    // length.
    int type = hdr & 224;
    int len = hdr & 31;

    // Extended Length
    if (len == 31) {
      // Read as a long and cast to int, so a negative integer written in five bytes comes back as
      // the same value, for example -1.
      len = (int)readVarLong();
    }

    switch (type) {
      // Konstanten
      case 0: {
        switch (len) {
          case 0: val = null; break;
          case 1: val = readVarLong(); break;

          case 2: {
            int size = checkedSize((int)readVarLong());
            byte[] data = new byte[size];
            val = data;
            // checkedSize has already ensured that enough bytes are available, so this read fills
            // the whole array.
            input.read(data, 0, size);
          } break;

          default: throw new RuntimeException("Upps");
        }
      } break;

      // Zahlen
      case 64: {
        val = len;
      } break;

      // String
      case 96: {
        char[] raw = new char[checkedSize(len)];
        for (int i = 0; i < len; i++) {
          int n = readLength();
          raw[i] = (char)n;
        }
        val = new String(raw);
      } break;

      // Array
      case 128: {
        Object[] arr = new Object[checkedSize(len)];
        val = arr;
        for (int i = 0; i < len; i++) {
          arr[i] = readValue();
        }
      } break;

      // Liste
      case 160: {
        ArrayList<Object> list = new ArrayList<>(checkedSize(len));
        val = list;
        for (int i = 0; i < len; i++) {
          Object item = readValue();
          list.add(item);
        }
      } break;

      // Karte
      case 192: {
        val = Card.byIndex(len);
      } break;

      case 224: {
        val = Card.byIndex(len + 6*3);
      } break;
    }

    // Kind 32 has no case and yields null.
    return val;
  }

  private int readLength() {
    return (int)readVarLong();
  }

  private int checkedSize(int size) {
    // Jedes Element belegt mindestens ein Byte
    if (size < 0 || size > input.available()) throw new RuntimeException("Invalid length in wireData");
    return size;
  }

  private long readVarLong() {
    long res = 0;
    int shift = 0;

    for (;;) {
      long l = input.read();
      // read returns -1 at the end of the stream, which becomes an error here; every other byte
      // adds its low seven bits at the next position.
      if (l < 0) throw new RuntimeException("Unexpected end of wireData");

      res |= (l & 127) << shift;
      if ((l & 128) == 0) return res;

      shift += 7;
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override public final String toString() {
    return type + Arrays.deepToString(args);
  }

  /**
   * Casts without checking, so a long argument or a missing one throws here.
   */
  public final Integer getInt(int idx) {
    return (Integer)args[idx];
  }

  public final String getString(int idx) {
    return (String)args[idx];
  }

}
