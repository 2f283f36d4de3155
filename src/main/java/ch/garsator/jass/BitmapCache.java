/*
 * Loads the game's bitmaps and keeps them in static fields for the whole process: card faces, card
 * back, mode buttons, mode chips, chip digits, speech bubbles and the delete button. loadCardSet
 * must run before the getters, because it records the card set that card, button and chip file
 * names are built from. Switching to a different set recycles the old bitmaps and loads the new
 * ones. Card faces and most chips are decoded lazily on first request and then reused; the rest
 * are decoded eagerly in loadCardSet. Every decode goes through decodeAsset, which hands card
 * files through EncryptedAssetReader before decoding.
 */
package ch.garsator.jass;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Mode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class BitmapCache {


  /**
   * Decoded card faces indexed by Card.index; a null slot means that card has not been decoded yet
   * under the current set.
   */
  private static final Bitmap[] cardBitmaps = new Bitmap[36];

  /**
   * Keyed by Mode; loadButtonBitmaps fills an entry for every mode, and the map is emptied when
   * the card set changes.
   */
  public static final HashMap buttonBitmaps = new HashMap();

  /**
   * Keyed by the chip file name without folder or extension, exactly as getChipBitmap builds it,
   * so each chip file is decoded once per card set.
   */
  private static final HashMap chipBitmaps = new HashMap();

  public static Bitmap schiebenButtonBitmap;

  public static Bitmap schiebenChipBitmap;

  public static Bitmap deleteButtonBitmap;

  public static final Bitmap[] speechBubbleBitmaps = new Bitmap[2];

  /**
   * Slot 0 is never filled; loadChipDigits stores each digit image 1 to 13 at its own index.
   */
  public static final Bitmap[] chipDigitBitmaps = new Bitmap[14];

  /**
   * Applied to card faces only; lowered to 0.8 on devices whose memory class is under 32 MB and
   * never set back to 1.0.
   */
  private static float imageScale = 1.0f;

  public static Bitmap cardBackBitmap;

  /**
   * Size of the card bitmap most recently returned by getCardBitmap, after scaling.
   */
  public static int lastWidth, lastHeight;


  /**
   * Set name used as the file name prefix for cards and suit buttons and chips; null until the
   * first load.
   */
  private static String cardSet;

  /**
   * Scratch buffer for BitmapFactory's inTempStorage; it exists only while a bulk load runs and is
   * null otherwise.
   */
  private static byte[] decodeBuffer = null;



  public static void loadCardSet(Context context, String cardSet) {
    try {
      final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Checked on every call, even when the set is unchanged, so the scale is settled before any
      // card is decoded; if getMemoryClass throws UnsupportedOperationException the scale stays as
      // it was.
      if (am.getMemoryClass() < 32) {
        imageScale = 0.8f;
      }
    } catch (UnsupportedOperationException e) {
    }

    // Same set again keeps every cached bitmap; a null cardSet argument throws a
    // NullPointerException here.
    if (cardSet.equals(BitmapCache.cardSet))
      return;

    // Bitmaps exist to release only after an earlier load; recycling frees their pixel memory, and
    // emptying the slots and maps forces reloads under the new set's file names.
    if (BitmapCache.cardSet != null) {
      for (int i = 0; i < cardBitmaps.length; i++) {
        if (cardBitmaps[i] != null)
          cardBitmaps[i].recycle();
        cardBitmaps[i] = null;
      }
      schiebenButtonBitmap.recycle();
      for (Iterator it = buttonBitmaps.values().iterator(); it.hasNext();)
        ((Bitmap) it.next()).recycle();
      buttonBitmaps.clear();
      schiebenChipBitmap.recycle();
      
      for (Iterator it = chipBitmaps.values().iterator(); it.hasNext();)
        ((Bitmap) it.next()).recycle();
      chipBitmaps.clear();
      
      cardBackBitmap.recycle();
    }

    // Stored before any decode because getCardBitmap builds its file name from this field.
    BitmapCache.cardSet = cardSet;
    final AssetManager assets = context.getAssets();
    try {
      // 64 << 10 = 65536 bytes, shared by every decode in this load and dropped in finally even
      // when a decode fails.
      decodeBuffer = new byte[64 << 10];
      // Decoding the first card eagerly also sets lastWidth and lastHeight.
      getCardBitmap(context, Card.byIndex(0));
      schiebenButtonBitmap = decodeAsset(assets, "Button/Schieben.png", false);
      schiebenChipBitmap = decodeAsset(assets, "Chip/Schieben.png", false);
      loadButtonBitmaps(assets, cardSet + "_");
      loadChipDigits(assets);
      speechBubbleBitmaps[0] = decodeAsset(assets, "Sprechblase/sprechblase.png", false);
      speechBubbleBitmaps[1] = decodeAsset(assets, "Sprechblase/sprechblase_leftside.png", false);
      cardBackBitmap = decodeAsset(assets, "Cards/rueckseite.png", false);
    } catch (IOException e) {
      // A missing or unreadable asset is fatal; it is rethrown unchecked, so callers need no
      // throws clause.
      throw new RuntimeException(e);
    } finally {
      decodeBuffer = null;
    }
  }

  /**
   * Decodes the delete button with its own temporary buffer, independently of loadCardSet.
   */
  public static void loadDeleteButton(Context context) {
    decodeBuffer = new byte[64 << 10];
    try {
      deleteButtonBitmap = decodeAsset(context.getAssets(), "Button/Delete.png", false);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      decodeBuffer = null;
    }
  }

  private static void loadButtonBitmaps(AssetManager assets, String cardsetPrefix) throws IOException {
    for (Mode mode : Mode.values()) {
      String basename = mode.toString();
      // Suit modes use a set-specific file, the prefix followed by the suit's toString(); other
      // modes use the mode's toString().
      if (mode.suit != null)
        basename = cardsetPrefix + mode.suit.toString();
      final Bitmap bitmap = decodeAsset(assets, "Button/" + basename + ".png", false);
      buttonBitmaps.put(mode, bitmap);
    }
  }

  /**
   * Chips are cached by file name. That name is the mode name, the card set plus suit for suit
   * modes, or "Unbekannt" for a null mode. For both slalom modes, an even round adds "Odd".
   */
  public static Bitmap getChipBitmap(Context context, Mode mode, int round) {
    StringBuilder resource = new StringBuilder("Unbekannt");
    if (mode != null) {
      resource.setLength(0);
      resource.append(mode.name());
      if (mode.suit != null) {
        resource.setLength(0);
        resource.append(cardSet).append("_").append(mode.suit.name());
      }
    }
    // (round & 1) == 0 picks even rounds: round 4 appends Odd, round 3 does not.
    if ((mode == Mode.SlalomUnde || mode == Mode.SlalomObe) && (round & 1) == 0)
      resource.append("Odd");
    // On a miss the chip is decoded and cached; outside a bulk load decodeBuffer is null, so
    // BitmapFactory gets no temp storage.
    Bitmap bitmap = (Bitmap) chipBitmaps.get(resource.toString());
    if (bitmap == null) {
      try {
        final AssetManager assets = context.getAssets();
        bitmap = decodeAsset(assets, "Chip/" + resource.toString() + ".png", false);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      chipBitmaps.put(resource.toString(), bitmap);
    }
    return bitmap;
  }

  private static void loadChipDigits(AssetManager assets) throws IOException {
    // Starts at 1, leaving slot 0 empty.
    for (int i = 1; i <= 13; i += 1) {
      final Bitmap bitmap = decodeAsset(assets, "Chip/x" + i + ".png", false);
      chipDigitBitmaps[i] = bitmap;
    }
  }

  /**
   * Returns the face for a card, decoding and scaling it on first request; lastWidth and
   * lastHeight are updated on cache hits too.
   */
  public static Bitmap getCardBitmap(Context context, Card card) {
    final int index = card.index;
    Bitmap bitmap = cardBitmaps[index];
    if (bitmap == null) {
      // Suit digit used in the file name: Herz 0, Ecke 1, Kreuz 2, Schaufel 3; any other suit
      // keeps 0.
      int suitId = 0;
      switch (card.suit) {
      case Ecke:
        suitId = 1;
        break;
      case Herz:
        suitId = 0;
        break;
      case Kreuz:
        suitId = 2;
        break;
      case Schaufel:
        suitId = 3;
        break;
      default:
      }
      final int rankId = card.rank.ordinal();
      try {
        // The name is set + rank ordinal + suit digit, e.g. set french, rank ordinal 3 and Ecke
        // give Cards/french31.bin; card files are read as encrypted.
        bitmap = decodeAsset(context.getAssets(), "Cards/" + BitmapCache.cardSet + rankId + suitId + ".bin",
                true);
        // Scaling runs after decryption and decoding, so the cache holds the scaled bitmap only.
        bitmap = scaleBitmap(bitmap, imageScale);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      cardBitmaps[card.index] = bitmap;
    }

    lastWidth = bitmap.getWidth();
    lastHeight = bitmap.getHeight();

    return bitmap;
  }


  /**
   * Returns the input unchanged at scale 1.0; otherwise it builds a filtered scaled copy and
   * recycles the original, so callers must use only the return value. At 0.8 a 200x300 bitmap
   * becomes 160x240.
   */
  private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
    if (scale != 1.0f) {
      final int orgWidth = bitmap.getWidth();
      final int orgHeight = bitmap.getHeight();
      final Matrix matrix = new Matrix();
      matrix.postScale(scale, scale);

      final Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, true);
      bitmap.recycle();
      bitmap = newBitmap;

    }
    return bitmap;
  }

  private static Bitmap decodeAsset(AssetManager assets, String asset, boolean encrypted)
      throws IOException {

    InputStream istream = null;
    int streamResourceLength = -1;

    // A null AssetManager makes it read from the first existing directory in a fixed list of local
    // paths; if none exists, the last path is used and opening the file fails.
    if (assets == null) {
      // Without an AssetManager, read the assets from a local workspace directory
      File rootDir = new File("D:/util/workspace/gameProject/assets");
      if (!rootDir.exists())
        rootDir = new File("D:/workspace/gameProject/assets");
      if (!rootDir.exists())
        rootDir = new File("C:/apps/workspace35/gameProject/assets");
      if (!rootDir.exists())
        rootDir = new File("C:/JavaDevelop/workspaces/helios/default/gameProject/assets");
      if (!rootDir.exists())
        rootDir = new File("C:/Dokumente und Einstellungen/developer/androidworkspace/gameProject/assets");

      final File file = new File(rootDir, asset);
      istream = new FileInputStream(file);
      streamResourceLength = (int) file.length();
    }
    else {
      istream = assets.open(asset);
      // openFd only works for assets stored uncompressed in the package; its length sizes the
      // buffer that decryption reads into.
      final AssetFileDescriptor fd = assets.openFd(asset);
      streamResourceLength = (int) fd.getLength();
      fd.close();
    }

    final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    // A sample size of 1 decodes at full resolution.
    bitmapOptions.inSampleSize = 1;
    bitmapOptions.inTempStorage = decodeBuffer;

    Bitmap bitmap;
    // Encrypted files are read completely, decrypted in memory and decoded from a byte stream;
    // plain files are decoded straight from the asset stream, which is closed afterwards.
    if (encrypted) {
      final byte[] resourceData = EncryptedAssetReader.readDecrypted(istream, asset, streamResourceLength);
      istream.close();
      bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(resourceData), null, bitmapOptions);
    }
    else {
      bitmap = BitmapFactory.decodeStream(istream, null, bitmapOptions);
      istream.close();
    }
    return bitmap;
  }

}
