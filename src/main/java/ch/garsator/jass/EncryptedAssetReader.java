/*
 * Reads a whole asset stream into memory and reverses its XOR encryption with a key stream from
 * LcgRandom seeded from the asset's name. Because the seed comes from the name string, the same
 * path used to open the file must be passed in for decryption to succeed.
 */
package ch.garsator.jass;

import ch.garsator.jass.ai.LcgRandom;

import java.io.IOException;
import java.io.InputStream;

public final class EncryptedAssetReader {

  public static byte[] readDecrypted(InputStream istream,
                                     String assetName, int streamResourceLength) {

    // The key stream is seeded from the bytes of the asset name
    long seed = 0;
    final byte[] fnameBytes = assetName.getBytes();
    int i = 0;
    // Each name byte is shifted into one of four byte lanes in turn and XORed into the seed: bytes
    // 0, 4, 8 at shift 0, bytes 1, 5 at shift 8, and so on; getBytes uses the platform default
    // charset.
    for (byte fnameByte : fnameBytes)
      seed ^= fnameByte << ((i++ & 3) * 8);
    final LcgRandom lcg = new LcgRandom(seed);

    byte[] resourceDecoded = readFully(istream, streamResourceLength);

    // Decrypts in place; the same array is returned.
    lcg.xorBytes(resourceDecoded, resourceDecoded.length);

    return resourceDecoded;

  }


  /**
   * Allocates exactly streamResourceLength bytes and fills them with a single read call; an
   * IOException is rethrown unchecked.
   */
  private static byte[] readFully(InputStream istream, int streamResourceLength) {

    final byte[] resourceData = new byte[streamResourceLength];

    try {
      istream.read(resourceData);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return resourceData;

  }

}
