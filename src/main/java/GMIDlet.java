/*
 * Runs as the application entry point and keeps, in static fields, the images, bitmap fonts,
 * sounds and entry data that the drawing and sound helpers share. startApp builds the display and
 * GameCanvas once and calls its run method. Every draw helper paints through the static graphics
 * field, so that field must hold a Graphics before any helper runs. Sounds loaded by readSounds
 * play through one current Player, with soundFlags holding switch bits and a two-bit volume level.
 * Fonts read by readFonts are drawn by drawString and measured by stringWidth, charWidth and
 * lineHeight from the same per-font arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet
  extends MIDlet
  implements PlayerListener
{
  public static final byte[] keyCodes = new byte[15];
  /**
   * Nothing in this class assigns it, so the caller sets it before any draw helper is used.
   */
  public static Graphics graphics;

  private static Display display;
  private static GameCanvas gameCanvas;

  /**
   * Stays at Integer.MAX_VALUE until initImages stores the number of primary image slots.
   */
  public static int imageCount = Integer.MAX_VALUE;
  private static GMIDlet instance;
  public static Image[] images;
  /**
   * Parallel to images: loadFrames stores a record's frame count here and sets bit 0x80 when the
   * record's flag byte has bit 0x4.
   */
  public static byte[] imageFlags;
  /**
   * Indexed by volume level minus one, so levels 1, 2 and 3 give VolumeControl levels 33, 66 and
   * 100.
   */
  public static final byte[] volumeLevels = { 33, 66, 100 };
  /**
   * 29 is binary 11101: the low two bits hold volume level 1, and bits 0x4, 0x8 and 0x10 start as
   * set switches that getSoundFlag reads.
   */
  public static byte soundFlags = 29;
  /**
   * Each slot holds a byte[] of encoded audio whose last byte picks the subtype, or a short[] of
   * note, duration and volume for Manager.playTone; several slots may share one object.
   */
  public static Object[] sounds;
  /**
   * The trailing byte of a byte[] sound indexes this table, and the entry is appended to "audio/"
   * to form the content type, so 0 gives "audio/midi".
   */
  private static final String[] audioSubtypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

  public static Player currentPlayer;

  /**
   * -1 means no sound is tracked; slots 0 and 1 are the looping sounds and every other slot plays
   * once.
   */
  public static int currentSoundIndex = -1;
  /**
   * fontCharSet and fontCharMapped are parallel: the character at position m of the first is drawn
   * as the character at m of the second, with fontCharFlags[m] choosing its accent mark.
   */
  private static String fontCharSet;
  private static String fontCharMapped;
  private static byte[] fontCharFlags;
  private static Image[] fontImages;
  private static String[] fontSpecialChars;
  private static byte[] charWidths;
  private static byte[] charHeights;
  private static byte[] charOffsetX;
  private static byte[] charLeftSpacing;
  private static byte[] charRightSpacing;
  private static byte[][] charWidthTable;
  private static boolean[] fontUppercase;
  private static boolean[] fontFlagged;
  /**
   * Added after every glyph by drawString and included in every width that charWidth returns.
   */
  private static byte[] charBaseOffsets;
  public static byte[] extraData;
  public static byte savedVolume;
  public static byte volumeLevel = 3;
  /**
   * Index of the font whose property 3 supplied extraData, or -1 when no font did.
   */
  public static byte extraDataIndex;
  public static byte[] entryData;

  public final void startApp()
    throws MIDletStateChangeException
  {
    instance = this;

    // pauseApp and a later startApp do not rebuild anything; only the first call creates the
    // display and the canvas.
    if (display == null)
    {
      display = Display.getDisplay(this);

      gameCanvas = new GameCanvas(this);
      gameCanvas.setFullScreenMode(true);

      display.setCurrent(gameCanvas);
      gameCanvas.run();
    }
  }
  public final void pauseApp() {
    // The platform may pause the MIDlet before startApp has created the canvas.
    if (gameCanvas != null) {
      gameCanvas.hideNotify();
    }
  }

  public final void destroyApp(boolean unconditional)
  {
  }

  /**
   * The current player is released before notifyDestroyed so its audio resources do not outlive
   * the MIDlet.
   */
  public final void exit()
  {
    stopSound();
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Reads a short count and then that many modified-UTF strings; a negative count makes the array
   * allocation throw.
   */
  public static final String[] readStringArray(DataInputStream stream)
    throws IOException
  {
    short count = stream.readShort();
    String[] strings = new String[count];

    for (int index = 0; index < count; index++) {
      strings[index] = stream.readUTF();
    }
    return strings;
  }

  /**
   * Slots 0 to count-1 are primary and the extra slots follow, so initImages(10, 4) gives 14 slots
   * with imageCount 10.
   */
  public static final void initImages(int count, int extra)
  {
    imageCount = count;
    images = new Image[count + extra];
    imageFlags = new byte[images.length];
  }

  public static final int getImageWidth(int id)
  {
    return images[id].getWidth();
  }

  public static final int getImageHeight(int id)
  {
    return images[id].getHeight();
  }

  /**
   * A record is a flag byte, a short length and that many bytes of base image data; with flag bit
   * 0x2 a short frame count follows, then one patch block per extra frame: an unsigned count byte
   * and that many three-byte (short offset, byte value) pairs. A negative frame decodes every
   * frame into slots index, index+1 and so on; otherwise only the requested frame goes into slot
   * index and the other blocks are skipped, so the stream always ends just past the record.
   */
  public static final void loadFrames(DataInputStream stream, int index, int frame)
    throws IOException
  {
    Image image = null;
    byte flags = stream.readByte();

    short length = stream.readShort();
    int single = 0;

    // Without bit 0x2 the record holds one image and no frame count, so any requested frame,
    // negative ones included, becomes frame 0.
    if ((flags & 0x2) == 0) {
      single = 1;
      frame = 0;
    }

    // A zero-length record returns before imageFlags is written, so the slot keeps its old flags.
    if (length == 0) {
      return;
    }

    byte[] data = new byte[length];
    stream.readFully(data);

    short frameCount = 1;
    if (single == 0) {
      frameCount = stream.readShort();
    }
    if (frame < 0) {
      int slot = index;

      // every frame after the first is the base image with byte patches applied
      byte[] frameData = new byte[length];
      for (int f = 0; f < frameCount; f++) {
        // Copying the base again before each frame keeps patches from building up: frame 2 is the
        // base plus frame 2's patches only.
        System.arraycopy(data, 0, frameData, 0, data.length);
        if (f > 0)
        {
          int patchCount = Sprite.toUnsigned(stream.readByte());
          for (int p = 0; p < patchCount; p++) {
            // The offset is a signed short, so patches reach only the first 32767 bytes of the
            // image data.
            int offset = stream.readShort();
            frameData[offset] = stream.readByte();
          }
        }
        // A filled slot is kept, but its patch block has already been read, so the stream stays
        // aligned.
        if (images[slot] == null)
          try
          {
            image = Image.createImage(frameData, 0, frameData.length);

            images[slot] = image;

            // Pauses 50 ms after each decode; an interrupt only ends the pause early.
            Thread.sleep(50L);
          }
          catch (InterruptedException interruptedexception) {
          }
        slot++;
      }
    }
    else {
      int current = 0;

      // For frame 3 the loop skips the blocks of frames 1 and 2, stops with current at 3, and
      // frame 3's block is then applied to data; for frame 1 it stops at once.
      if (frame > 0) {
        // skip the patches of the frames before the requested one
        while (true) { current++; if (current >= frame) break;
          int count = Sprite.toUnsigned(stream.readByte());
          int skip = 3 * count;
          stream.skipBytes(skip);
        }
        int patchCount = Sprite.toUnsigned(stream.readByte());
        for (int p = 0; p < patchCount; p++) {
          int offset = stream.readShort();
          data[offset] = stream.readByte();
        }
      }
      if (images[index] == null) {
        image = Image.createImage(data, 0, data.length);
        try
        {
          Thread.sleep(50L);
        }
        catch (InterruptedException interruptedexception) {
        }
        images[index] = image;
      }
      // Consumes the blocks after the chosen frame; with frame 3 of 5 it skips only frame 4's
      // block, and a single image skips nothing.
      while (true) {
        current++; if (current >= frameCount) {
          break;
        }
        int count = Sprite.toUnsigned(stream.readByte());
        int skip = 3 * count;
        stream.skipBytes(skip);
      }
    }

    // The frame count is stored against the first slot only, even when several slots were filled.
    imageFlags[index] = (byte)frameCount;

    if ((flags & 0x4) != 0)
      imageFlags[index] = (byte)(imageFlags[index] | 0x80);
  }

  /**
   * The slot is cleared first, so a zero-length record leaves it null and the method returns null;
   * a negative index decodes without storing anything.
   */
  public static final Image readImage(DataInputStream stream, int index)
    throws IOException
  {
    if (index >= 0) {
      images[index] = null;
    }
    // The flag byte has the same place as in loadFrames but is not used here.
    stream.readByte();

    short length = stream.readShort();
    Image image = null;

    if (length > 0) {
      byte[] data = new byte[length];
      stream.readFully(data, 0, length);
      image = Image.createImage(data, 0, length);
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException interruptedexception) {
      }
      if (index >= 0) {
        images[index] = image;
      }
    }
    return image;
  }

  public static final void drawImage(Image image, int x, int y, int anchor)
  {
    graphics.drawImage(image, x, y, anchor);
  }

  public static final void drawImageById(int id, int x, int y, int anchor)
  {
    graphics.drawImage(images[id], x, y, anchor);
  }

  public static final void drawTile(int file, int x, int y, int cols, int rows, int col, int row)
  {
    // A sheet 100 pixels wide cut into 11 columns gives 9-pixel cells, so column 3 starts at x 27.
    Image img = images[file];
    // Integer division drops leftover pixels.
    int tileWidth = img.getWidth() / cols;

    int tileHeight = img.getHeight() / rows;
    graphics.drawRegion(img, col * tileWidth, row * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final void drawTileImage(Image img, int x, int y, int width, int height, int cols, int rows, int col, int row)
  {
    // The width and height come from the caller rather than the image, so cells can be cut from a
    // part of the image.
    int tileWidth = width / cols;

    int tileHeight = height / rows;
    graphics.drawRegion(img, col * tileWidth, row * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // digits are drawn right to left; tile 10 is the blank digit
  public static final void drawNumber(int id, int value, int digits, int x, int y, int spacing, boolean leadingZeros)
  {
    // The sheet holds 11 equal cells, digits 0 to 9 and then the blank, and x marks the right edge
    // of the number. Value 1205 with 6 digits and no leading zeros draws 5, 0, 2, 1 and then two
    // blanks; value 0 still draws one 0; a negative value draws only blanks.
    int digitWidth = getImageWidth(id) / 11;
    int digit = 1;

    x = x - digitWidth;
    while (true) { if (digit > digits) break;
      int tile = 10;

      if (value > 0) {
        tile = value % 10;
      } else if ((value == 0) && ((leadingZeros) || (digit == 1))) {
        tile = 0;
      }
      drawTile(id, x, y, 11, 1, tile, 0);

      // After every third digit the gap is three times spacing, so with spacing 1 the thousands
      // group sits 3 pixels apart instead of 1.
      x = x - (digitWidth + (digit % 3 == 0 ? spacing * 3 : spacing));
      value /= 10;

      digit++;
    }
  }

  public static final void drawNumberImage(Image img, int value, int digits, int x, int y, int spacing, boolean leadingZeros, int width, int height)
  {
    // Same digit layout as drawNumber, but the cell size comes from the given width instead of an
    // images slot.
    int digitWidth = width / 11;
    int digit = 1;

    x = x - digitWidth;
    while (true) { if (digit > digits) break;
      int tile = 10;

      if (value > 0) {
        tile = value % 10;
      } else if ((value == 0) && ((leadingZeros) || (digit == 1))) {
        tile = 0;
      }
      drawTileImage(img, x, y, width, height, 11, 1, tile, 0);

      x = x - (digitWidth + (digit % 3 == 0 ? spacing * 3 : spacing));
      value /= 10;

      digit++;
    }
  }

  /**
   * The destination anchor is always top-left, so transform only changes how the source region is
   * drawn.
   */
  public static final void drawRegionById(int id, int x, int y, int srcX, int srcY, int width, int height, int transform)
  {
    Image image = images[id];
    graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }
  public static final void drawRegionImage(Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
    graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * type is a bit mask into soundFlags: 3 selects the two volume bits and level 0 to 3; any other
   * type is a switch bit set by any nonzero level. With flags 29, setSoundLevel(3, 2) gives 28 | 2
   * = 30.
   */
  public static final void setSoundLevel(int type, int level)
  {
    // Read before the update so the code below can tell that sound has just been turned on from
    // level 0.
    int wasOff = (soundFlags & 0x3) == 0 ? 1 : 0;

    if ((type != 3) && (level != 0)) {
      // -1 has every bit set, so type & level becomes type and the switch bit is set; level 0
      // clears it.
      level = -1;
    }
    soundFlags = (byte)(soundFlags & (type ^ 0xFFFFFFFF) | type & level);
    if (type == 3) {
      if (level == 0) {
        stopSound();
      } else {
        // Only a running player gets the new volume.
        if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED)) {
          VolumeControl volumecontrol = (VolumeControl)currentPlayer.getControl("VolumeControl");

          if (volumecontrol != null) {
            // level is expected between 1 and 3 here, matching the three volumeLevels entries.
            volumecontrol.setLevel(volumeLevels[(level - 1)]);
          }
        }
        // Sound 0 is restarted only when sound comes back on from silence and GameCanvas.game is
        // null.
        if ((GameCanvas.game == null) && (wasOff != 0))
          playSound(0);
      }
    }
  }

  /**
   * Type 3 returns the volume level 0 to 3; any other type returns 1 or 0, so with flags 29,
   * getSoundFlag(8) is 1 and getSoundFlag(2) is 0.
   */
  public static final int getSoundFlag(int type) {
    if (type == 3) {
      return type & soundFlags;
    }

    return ((type & soundFlags) > 0 ? 1 : 0);
  }

  /**
   * Each release step has its own try so a failing stop does not block deallocate or close.
   */
  public static final void stopSound() {
    if ((currentSoundIndex >= 0) && (currentPlayer != null)) {
      try
      {
        currentPlayer.stop();
      }
      catch (Exception exception)
      {
      }
      try {
        currentPlayer.deallocate();
      }
      catch (Exception exception) {
      }
      try {
        currentPlayer.close();
      }
      catch (Exception exception) {
      }
      currentPlayer = null;
    }
    // Reset even when no player exists, so resumeSound after stopSound restarts nothing.
    currentSoundIndex = -1;
  }

  public static final void resumeSound() {
    if ((soundFlags & 0x3) == 0) {
      return;
    }

    // Only the looping slots are restarted; a one-shot sound that was cut off stays silent.
    if ((currentSoundIndex == 0) || (currentSoundIndex == 1))
      playSound(currentSoundIndex);
  }

  /**
   * Volume bits of zero mean muted, and nothing plays.
   */
  public static final void playSound(int index)
  {
    if ((soundFlags & 0x3) == 0) {
      return;
    }

    try
    {
      // A missing slot plays nothing, and asking for a missing slot 1 also stops whatever sound is
      // tracked.
      if ((sounds == null) || (index < 0) || (index >= sounds.length) || (sounds[index] == null)) {
        if ((index == 1) && (currentSoundIndex >= 0)) {
          stopSound();
        }
        return;
      }
      // A one-shot player (any sound but 0 and 1) is stopped and closed even after it has ended.
      if ((currentSoundIndex >= 0) && (currentPlayer != null) && ((currentPlayer.getState() == Player.STARTED) || (currentSoundIndex > 1))) {
        // Asking for a looping sound that is already current leaves it running instead of
        // restarting it.
        if ((currentSoundIndex == index) && ((index == 0) || (index == 1))) {
          return;
        }
        stopSound();
      }

      if ((sounds[index] instanceof byte[]))
      {
        // the last byte selects the audio subtype
        byte[] data = (byte[])sounds[index];
        // The stream stops before the last byte, so the subtype index is not fed to the player; a
        // last byte of 1 gives "audio/x-wav".
        InputStream inputstream = new ByteArrayInputStream(data, 0, data.length - 1);
        Player player = null;
        try {
          try {
            player = Manager.createPlayer(inputstream, new StringBuffer().append("audio/").append(audioSubtypes[data[(data.length - 1)]]).toString());

            // realize and prefetch run before start, and the listener goes on the running MIDlet
            // instance, whose playerUpdate ignores every event.
            player.realize();
            player.prefetch();
            player.addPlayerListener(instance);

            // A loop count of -1 repeats without end, so slots 0 and 1 loop and others play once.
            player.setLoopCount((index == 1) || (index == 0) ? -1 : 1);
            VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");

            if (volumecontrol != null)
              volumecontrol.setLevel(volumeLevels[((soundFlags & 0x3) - 1)]);
            player.start();

            // Set only after start returns; if any step throws, the player is closed and these
            // fields are not changed.
            currentSoundIndex = index;
            currentPlayer = player;
          } catch (Exception exception) {
            try {
              // player is still null if createPlayer threw, and the exception from that call is
              // caught here.
              player.close();
            }
            catch (Exception closeException) {
            }
          }
        }
        finally {
          try {
            inputstream.close();
          }
          catch (IOException ioexception) {
          }
        }
      } else {
        // A tone never becomes currentPlayer or changes currentSoundIndex.
        short[] tone = (short[])sounds[index];
        try {
          Manager.playTone(tone[0], tone[1], tone[2]);
        }
        catch (Exception exception) {
        }
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Fills a fixed table of 14 slots. Each record is a type byte, then for type 4 a short length
   * and length+1 bytes, or for type 5 a note byte, a duration short and a volume byte, then a
   * short slot count, the slot bytes and one unused short. An unknown type ends the read; an
   * exception inside a record is caught and the next record is tried.
   */
  public static final void readSounds(DataInputStream stream)
    throws IOException
  {
    sounds = new Object[14];
    Object sound = null;
    for (int count = stream.readShort(); count-- > 0; )
      try
      {
        byte type = stream.readByte();
        sound = null;

        switch (type) {
        case 4:
          // One extra byte holds the subtype index that playSound reads from the end.
          byte[] data = new byte[stream.readShort() + 1];
          stream.readFully(data);
          sound = data;
          break;
        case 5:
          short note = stream.readByte();
          short duration = stream.readShort();
          short volume = stream.readByte();
          short[] tone = { note, duration, volume };
          sound = tone;
          break;
        default:
          return;
        }
        int slots = stream.readShort();
        while (slots-- > 0) {
          sounds[stream.readByte()] = sound;
        }
        stream.readShort();
      }
      catch (Exception exception)
      {
      }
  }

  public void playerUpdate(Player player, String string, Object object)
  {
  }

  /**
   * Reads the character map, its flag bytes and one unused short, then for each font an image, its
   * string of special characters and a list of properties keyed by a code byte. Every per-font
   * array is sized by the font count and filled at the same index.
   */
  public static final void readFonts(DataInputStream stream)
    throws IOException
  {
    fontCharSet = stream.readUTF();

    fontCharMapped = stream.readUTF();
    fontCharFlags = new byte[stream.readShort()];
    stream.readFully(fontCharFlags, 0, fontCharFlags.length);

    // Stays -1 unless some font carries property 3.
    extraDataIndex = -1;
    stream.readShort();

    short fontCount = stream.readShort();
    fontImages = new Image[fontCount];
    fontSpecialChars = new String[fontCount];
    charHeights = new byte[fontCount];
    charWidths = new byte[fontCount];
    charOffsetX = new byte[fontCount];
    charLeftSpacing = new byte[fontCount];
    charRightSpacing = new byte[fontCount];
    fontUppercase = new boolean[fontCount];
    fontFlagged = new boolean[fontCount];
    charWidthTable = new byte[fontCount][];
    charBaseOffsets = new byte[fontCount];

    for (int font = 0; font < fontCount; font++) {
      byte[] data = new byte[stream.readShort()];
      stream.readFully(data);
      fontImages[font] = Image.createImage(data, 0, data.length);
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException interruptedexception) {
      }
      fontSpecialChars[font] = stream.readUTF();

      // specialCount sets the fixed-width divisor below: a mixed-case image 300 pixels wide with
      // 10 specials gives 300 / (50 + 10) = 5 pixels per glyph.
      int specialCount = fontSpecialChars[font].length();
      // Glyphs lie in one row, so the image height is the glyph height.
      charHeights[font] = (byte)fontImages[font].getHeight();

      fontUppercase[font] = false;
      charWidthTable[font] = null;
      charBaseOffsets[font] = 0;

      int propertyCount = stream.readShort();
      while (--propertyCount >= 0)
        switch (stream.readByte()) {
        case 0:
          fontUppercase[font] = stream.readBoolean();
          break;
        case 1:
          charWidthTable[font] = new byte[stream.readShort()];
          stream.readFully(charWidthTable[font]);
          break;
        case 2:
          charBaseOffsets[font] = stream.readByte();
          break;
        case 8:
          fontFlagged[font] = (stream.readByte() != 0);
          break;
        case 5:
          charOffsetX[font] = stream.readByte();
          break;
        case 6:
          charLeftSpacing[font] = stream.readByte();
          break;
        case 7:
          charRightSpacing[font] = stream.readByte();
          break;
        case 4:
          // Property 4 sets both the live and the saved volume level.
          volumeLevel = (savedVolume = stream.readByte());
          break;
        case 3:
          extraData = new byte[stream.readShort()];
          stream.readFully(extraData);

          // Property 3 also records which font carried the data and copies the current volumeLevel
          // into savedVolume.
          extraDataIndex = (byte)font;
          savedVolume = volumeLevel;
        }

      // -1 marks a font with per-glyph widths
      if (charWidthTable[font] != null) {
        charWidths[font] = -1;
      } else if (fontUppercase[font])
        charWidths[font] = (byte)(fontImages[font].getWidth() / (25 + specialCount));
      else
        charWidths[font] = (byte)(fontImages[font].getWidth() / (50 + specialCount));
    }
  }

  public static final void drawString(int font, String text, int x, int y, int anchor)
  {
    // Fonts not yet read or an out-of-range index draw nothing.
    if ((fontImages == null) || (font >= fontImages.length)) {
      return;
    }

    short leftSpacing = charLeftSpacing[font];
    short rightSpacing = charRightSpacing[font];
    boolean uppercase = fontUppercase[font];
    // A per-glyph font uses its first table entry, the 'A' cell, as the starting width.
    byte width = charWidths[font] != -1 ? charWidths[font] : charWidthTable[font][0];
    byte height = charHeights[font];
    // Spaces advance by this width, so a run of spaces takes the same room in both kinds of font.
    byte spaceWidth = width;
    byte letterSpacing = charBaseOffsets[font];

    // An anchor without RIGHT, HCENTER, BOTTOM or VCENTER draws from the top-left.
    if ((anchor & Graphics.RIGHT) != 0)
      x -= stringWidth(font, text);
    else if ((anchor & Graphics.HCENTER) != 0) {
      x -= stringWidth(font, text) >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= charHeights[font];
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= charHeights[font] >> 1;
    }
    int srcY = 0;
    int glyph = 0;
    int length = text.length();
    int tableLength = charWidths[font] != -1 ? 0 : charWidthTable[font].length;
    // Specials follow 52 letter cells in a mixed-case font and 26 in an uppercase font.
    int specialBase = 52;
    if (uppercase) {
      specialBase = 26;
    }

    int pos = 0;
    while (pos < length) {
      char ch;

      if (uppercase) {
        char original = text.charAt(pos);
        // The uppercase conversion leaves 'ß' and 'ç' as they are.
        ch = (original == 'ß') || (original == 'ç') ? original : Character.toUpperCase(original);
      }
      else {
        ch = text.charAt(pos);
      }
      int letter = 0;
      glyph = 0;
      byte accent = 0;
      // characters beyond 'z' map to a base letter plus an accent
      if (ch > 'z') {
        int mapLength = fontCharSet.length();
        for (int m = 0; m < mapLength; m++) {
          if (fontCharSet.charAt(m) == ch)
          {
            ch = fontCharMapped.charAt(m);
            accent = fontCharFlags[m];
            if (uppercase) {
              ch = Character.toUpperCase(ch);
            }
            break;
          }
        }
      } else if (ch == 'i') {
        // Accent -1 draws the dot of a lowercase 'i'; in an uppercase font the 'i' has become 'I'
        // and gets none.
        accent = -1;
      }if ((ch >= 'A') && (ch <= 'Z')) {
        // In an uppercase font capitals count as letters, which picks leftSpacing for any accent.
        glyph = ch - 'A';
        if (uppercase)
          letter = 1;
      } else if ((ch >= 'a') && (ch <= 'z')) {
        letter = 1;
        // Lowercase cells follow the 26 capitals, so 'c' uses cell 28.
        glyph = ch - 'a' + 25 + 1;
      } else if (ch == ' ') {
        x += spaceWidth + letterSpacing;
        pos++;
        continue;
      } else {
        // A character found nowhere keeps glyph 0 and draws the 'A' cell.
        int specialCount = fontSpecialChars[font].length();
        for (int s = 0; s < specialCount; s++) {
          if (fontSpecialChars[font].charAt(s) == ch)
          {
            glyph = s + specialBase;
            break;
          }
        }
      }
      int srcX;
      if (charWidths[font] == -1) {
        int tableIndex = 0;
        srcX = 0;
        // srcX is the sum of the widths before the glyph: with widths 5, 6, 4 glyph 2 starts at 11
        // and is 4 wide; a glyph past the table draws cell 0.
        while ((glyph > tableIndex) && (glyph < tableLength)) {
          srcX += charWidthTable[font][tableIndex];
          tableIndex++;
        }
        width = charWidthTable[font][tableIndex];
      } else {
        srcX = glyph * width;
      }
      graphics.drawRegion(fontImages[font], srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);

      if (accent != 0) {
        // accent glyphs sit at the end of the font image
        int accentX = width >> 1;
        // Accent marks fill the last cells of the image, counted from the right: accent 4 or 5
        // uses slot 4, 6 or 7 slot 3, above 7 slot 2, -1 slot 1, and others slot 5.
        int accentSlot = 5;
        if ((accent == 4) || (accent == 5)) {
          accentSlot = 4;
        } else if ((accent == 6) || (accent == 7)) {
          accentSlot = 3;
        } else if (accent > 7) {
          accentSlot = 2;
        } else if (accent == -1) {
          accentSlot = 1;
        }
        byte accentWidth;
        int accentSrcX;
        if (charWidths[font] == -1)
        {
          // Slot k's width sits at table index length-k, and its left edge is the image width
          // minus the widths of the last accentSlot cells.
          accentWidth = charWidthTable[font][(tableLength - accentSlot)];
          accentSrcX = fontImages[font].getWidth();
          for (int k = accentSlot; k > 0; k--) {
            accentSrcX -= charWidthTable[font][(tableLength - k)];
          }
        } else {
          accentWidth = width;
          // With 6-pixel cells in a 300-pixel image, slot 4 starts at 300 - 24 = 276.
          accentSrcX = fontImages[font].getWidth() - accentWidth * accentSlot;
        }

        if (accentWidth > 0) {
          if ((accent == 3) || (accent == 5) || (accent == 7) || (accent == 9))
          {
            // Odd accents 3, 5, 7 and 9 take the lower half of the mark cell and the others the
            // upper half; accent 2 also moves right by half the mark width.
            srcY = height >> 1;
          }if (accent == 2) accentX += (accentWidth >> 1);
          // The mark is centred on the glyph, then shifted by the font's charOffsetX.
          int offsetX = accentX + charOffsetX[font];
          // With the HCENTER | BOTTOM anchor, y plus this offset is where the mark's bottom edge
          // lands.
          int offsetY = rightSpacing;
          if ((letter != 0) || (uppercase)) {
            offsetY = leftSpacing;
          }
          // Only half the glyph height is drawn.
          graphics.drawRegion(fontImages[font], accentSrcX, srcY, accentWidth, height >> 1, 0, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Reset so the next glyph reads from the top of the image.
        srcY = 0;
      }
      x += width + letterSpacing;
      pos++;
    }
  }

  /**
   * Because charWidth already includes the base offset, the sum matches the x advance of
   * drawString; an unusable font gives -1 per character.
   */
  public static final int stringWidth(int font, String text)
  {
    int width = 0;
    int length = text.length();
    for (int pos = 0; pos < length; pos++) {
      width += charWidth(font, text.charAt(pos));
    }
    return width;
  }

  public static final int charWidth(int font, char ch)
  {
    if ((fontImages == null) || (font >= fontImages.length)) {
      return -1;
    }
    boolean uppercase = fontUppercase[font];

    // A fixed-width font returns the same width for every character.
    int width = charWidths[font];
    if (width == -1) {
      int index = 0;
      if (ch > 'z') {
        int mapLength = fontCharSet.length();
        for (int m = 0; m < mapLength; m++) {
          if (fontCharSet.charAt(m) == ch)
          {
            ch = fontCharMapped.charAt(m);
            break;
          }
        }
      }
      if ((ch >= 'A') && (ch <= 'Z')) {
        index = ch - 'A';
      } else if ((ch >= 'a') && (ch <= 'z')) {
        index = ch - 'a' + 25 + 1;
        if (uppercase) {
          // Uppercase fonts have no lowercase cells, so 'c' falls back to cell 2, the 'C' cell.
          index -= 26;
        }
      } else if (ch != ' ') {
        int specialCount = fontSpecialChars[font].length();
        for (int s = 0; s < specialCount; s++) {
          if (fontSpecialChars[font].charAt(s) == ch)
          {
            // 50 - 25 + 1 is 26 and 50 + 2 is 52, the same special bases drawString uses; an
            // unknown character measures as cell 0.
            index = s + (uppercase ? 50 - 25 + 1 : 50 + 2);

            break;
          }
        }
      }
      width = charWidthTable[font][index];
    }
    // Every width includes the font's base offset, the spacing drawString adds after each character.
    return width + charBaseOffsets[font];
  }

  /**
   * Glyphs under 8 pixels get half their height as line gap and taller ones a quarter, so 6 gives
   * 9 and 12 gives 15.
   */
  public static final int lineHeight(int font) {
    if ((fontImages == null) || (font >= fontImages.length)) {
      return -1;
    }
    if (charHeights[font] < 8) {
      return charHeights[font] + (charHeights[font] >> 1);
    }

    return charHeights[font] + (charHeights[font] >> 2);
  }

  // each entry is four raw bytes followed by its group's value
  public static void readEntryData(DataInputStream stream) throws IOException {
    // The leading short is the total entry count, five bytes each, before the group count is read.
    entryData = new byte[stream.readShort() * 5];
    short entrys = stream.readShort();
    int idx = 0;
    while (entrys-- > 0)
    {
      short tiles = stream.readShort();
      // The stored value is the group byte plus 42, so group 3 writes 45.
      byte entry = (byte) (stream.readByte() + 40 + 2);
      while (tiles-- > 0) {
        stream.readFully(entryData, idx, 4);
        idx += 4;
        entryData[(idx++)] = entry;
      }
    }
  }
}
