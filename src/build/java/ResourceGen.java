/*
 * Generates the game's binary resource files at build time: per-language text tables, a bitmap
 * font, sprite image strips with their tile groups and sprite tables, the level file with images
 * and sounds, per-stage lane art and the replay animations. main reads both text files first and
 * then calls each writer once. The writers draw with Java2D, encode through the shared palette-PNG
 * helpers and lay out bytes with the big-endian Out builder. writeSprites must run before
 * writeLevelData, because spriteImage advances the static nextSlot, groups and entry counters that
 * /l later records. Any broken layout rule stops the build through check.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game reads from its jar, in the byte layouts of the reading code
 * (GMIDlet, Sprite, GameCanvas.run, Game.loadLevel). Run at build time, not shipped.
 * Usage: ResourceGen <folder of text_<code>.txt> <output folder>.
 *
 * Art is a flat-colour placeholder. Multi-frame images (loadFrames) are palette PNGs whose frames
 * are byte patches of frame 0: either the pixel data is stored uncompressed (small images, a
 * frame changes pixel bytes, the zlib Adler-32 and the IDAT CRC) or only PLTE/tRNS differ.
 */
public class ResourceGen {
  // Sprite ids in /spr; /l names the cursor, /tour the others.
  static final int SPR_CURSOR = 0, SPR_PIN_ICONS = 1, SPR_PIN_SLOTS = 2, SPR_BALL = 3, SPR_PINS = 4,
      SPR_SIDE = 5, SPR_EXTRA = 6, SPR_ACTORS = 7, SPR_COUNT = SPR_ACTORS + 11;
  /**
   * IMAGE_COUNT is the number of base image entries in /l, and sprite image frames take the slots
   * from IMAGE_COUNT onward. LEVELS and REPLAYS match the lengths of the TOUR_* and REPLAY_*
   * tables.
   */
  static final int IMAGE_COUNT = 42, LEVELS = 10, STAGES = 6, ARENAS = 3, REPLAYS = 8;
  static final String[] LANGS = { "en", "cs" };
  /**
   * Minimum string count per text section, indexed by section 0..9. readText only prints a warning
   * when a section is shorter; it does not stop the build.
   */
  static final int[] MIN_STRINGS = { 65, 11, 30, 30, 20, 40, 10, 9, 0, 0 };

  // Tour: lane stage (v1l frame, /tr and /bg number - 1), arena (/ba), opponent ball, alternate ball.
  static final int[] TOUR_STAGE = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
  /**
   * The TOUR_* tables are indexed by level 0..9, and writeLane writes one byte from each per
   * level.
   */
  static final int[] TOUR_ARENA = { 1, 1, 1, 1, 2, 2, 2, 3, 3, 3 };
  static final int[] TOUR_BALL = { 0, 1, 2, 1, 3, 2, 4, 3, 4, 5 };
  static final int[] TOUR_ALT_BALL = { 1, 2, 3, 3, 4, 4, 0, 4, 5, 4 };
  /**
   * Eleven skill values, written with their count in /tour.
   */
  static final int[] SKILL = { 30, 38, 46, 54, 62, 70, 76, 82, 88, 94, 96 };
  // Three bytes per ball type: control, weight, curve (pips show value + 2 of 4).
  static final int[] BALL_STATS = { 2, -2, -2, 1, -1, 0, 0, 1, 1, -1, 2, 0, -2, 0, 2, 1, 2, 2 };
  /**
   * One colour per ball type v (0..5). ballFrames gives palette entry 49 + 2v this colour for the
   * coloured ball tile of that type.
   */
  static final int[] BALL_COLOR = { 0x3070E0, 0xE03030, 0x30B040, 0xE0A020, 0xA040D0, 0x202020 };

  // Stage colours: lane surround, wall, trim, backdrop, decoration.
  static final int[][] STAGE = {
    { 0x4A5A6A, 0x34404C, 0x8090A0, 0x1E2A36, 0xC0C8D0 },
    { 0x2E6A66, 0x1E4A48, 0x60C0B0, 0x123A38, 0xF0D060 },
    { 0x5A3A7A, 0x3E2856, 0xB080E0, 0x24163A, 0x80E0FF },
    { 0x3A6A2E, 0x284A20, 0x90D070, 0x163010, 0xFFE080 },
    { 0x7A2E2E, 0x561E1E, 0xE07070, 0x3A1010, 0xFFD0A0 },
    { 0x2A3A7A, 0x1C2856, 0xE0C040, 0x101A40, 0xFFFFFF } };
  // Arena colours: meter frame, power fill, aim marker, spin fill.
  static final int[][] ARENA = {
    { 0xE0E0E0, 0xFF4020, 0xFFE040, 0x40A0FF },
    { 0xC0FFC0, 0x30C050, 0xFFFFFF, 0xFF8020 },
    { 0xFFD080, 0xE0A020, 0xFF60FF, 0x60E0E0 } };
  // Characters by portrait tile: skin, hair, shirt, background.
  static final int[][] CHARS = {
    { 0xF0C8A0, 0xA02818, 0xE04080, 0x503040 }, { 0xE8B890, 0x402010, 0x3060C0, 0x304060 },
    { 0xF0C8A0, 0xD08030, 0x40A060, 0x2E5040 }, { 0xD8A880, 0xC0C0C0, 0x806040, 0x4A4030 },
    { 0xC89070, 0x181818, 0xC03020, 0x502828 }, { 0xF0D0B0, 0x20A0A0, 0xE0C020, 0x505020 },
    { 0xF0C8A0, 0xF0E0A0, 0xF0F0F0, 0x404858 }, { 0xE0B090, 0x503080, 0x6030A0, 0x382850 },
    { 0xB07850, 0x303030, 0x707070, 0x383838 }, { 0xF0C8A0, 0xB06020, 0x20A0D0, 0x204858 },
    { 0xE8B890, 0x202020, 0xF06010, 0x583018 } };
  static final int WOOD = 0xD9A863, WOOD_DARK = 0xB08040, GUTTER = 0x383838, PIT = 0x141414;
  static final int PANEL = 0x2A3A4A, PANEL_EDGE = 0x5A7A9A;

  /**
   * Output folder, set once in main before any write call.
   */
  static File outDir;
  /**
   * spriteImage advances this by the frame count of each sprite image, so /s<n> uses n = slot -
   * IMAGE_COUNT and its frames fill consecutive slots.
   */
  static int nextSlot = IMAGE_COUNT; // next images[] slot for sprite image frames
  /**
   * Accumulates every group's header and tiles in call order. It is written as /fr after the last
   * spriteImage call.
   */
  static final Out groups = new Out(); // /fr groups
  /**
   * groupCount counts spriteImage calls. entryCount counts tiles over all groups, which gives each
   * tile its global entry number.
   */
  static int groupCount, entryCount;

  /**
   * Expects two arguments; with fewer, the array access throws before anything is written.
   */
  public static void main(String[] args) throws Exception {
    File textDir = new File(args[0]);
    outDir = new File(args[1]);
    outDir.mkdirs();
    // Indexed [language][section][string] in LANGS order, which writeTexts and writeFont both rely
    // on.
    List<List<List<String>>> texts = new ArrayList<>();
    for (String code : LANGS) {
      texts.add(readText(new File(textDir, "text_" + code + ".txt")));
    }
    writeTexts(texts);
    // The font comes after the texts because writeFont builds its special-character set and accent
    // map from every string of every language.
    writeFont(texts);
    // writeSprites must precede writeLevelData: /l records nextSlot - IMAGE_COUNT, which is only
    // final after the last spriteImage call.
    writeSprites();
    writeLevelData();
    writeLane();
    writeReplays();
    // /br is a single readImage entry. /lm holds two entries back to back: the splash top, then
    // its border tile.
    write("br", image(png(splashPicture())));
    write("lm", new Out().raw(image(png(splashTop()))).raw(image(png(splashBorder()))).bytes());
  }

  // ---------------------------------------------------------------------------------------------
  // Bytes and files

  static final class Out {
    /**
     * Every writer appends to this one buffer. data wraps it, so writeUTF output lands in order
     * between raw byte writes.
     */
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(buf);

    /**
     * b keeps the low 8 bits. s and i are big-endian, so i(0x12345678) writes 12 34 56 78.
     */
    Out b(int v) { buf.write(v); return this; }
    Out s(int v) { return b(v >> 8).b(v); }
    Out i(int v) { return s(v >> 16).s(v); }
    /**
     * Little-endian over n bytes, used by the zlib stored-block header and the WAV header:
     * le(0x1234, 2) writes 34 12.
     */
    Out le(int v, int n) { for (int k = 0; k < n; k++) b(v >> 8 * k); return this; }
    Out raw(byte[] a) { buf.write(a, 0, a.length); return this; }
    Out ascii(String t) { return raw(t.getBytes(StandardCharsets.US_ASCII)); }
    /**
     * Writes the two-byte length and modified UTF-8 bytes of writeUTF. An IOException, such as an
     * encoding longer than 65535 bytes, is rethrown unchecked so that method references like
     * o::utf can be passed to forEach.
     */
    Out utf(String t) {
      try {
        data.writeUTF(t);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return this;
    }
    byte[] bytes() { return buf.toByteArray(); }
  }

  /**
   * Creates or overwrites outDir/name with the whole array.
   */
  static void write(String name, byte[] data) throws IOException {
    Files.write(new File(outDir, name).toPath(), data);
  }

  /**
   * Every layout rule in this class is enforced through here, and a failure stops the build with
   * the message.
   */
  static void check(boolean ok, String what) {
    if (!ok) {
      throw new IllegalStateException(what);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // PNG

  /** Palette PNG; pal holds ARGB. Stored pixel data keeps frames the same length for patching. */
  static byte[] png(int w, int h, int[] pal, byte[] px, boolean stored) {
    // Picks the smallest PNG palette depth that holds every index: 2 colours give 1 bit, 3 or 4
    // give 2, up to 16 give 4, more give 8. For example, the 61 entries of ballFrames take 8 bits.
    int bits = pal.length <= 2 ? 1 : pal.length <= 4 ? 2 : pal.length <= 16 ? 4 : 8;
    // Bytes per row, including the leading filter byte, which stays 0 (no filter). Width 40 at 4
    // bits is 20 pixel bytes plus 1, or 21.
    int stride = (w * bits + 7) / 8 + 1;
    byte[] raw = new byte[stride * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int bit = x * bits;
        // Packs indices most significant bit first: at 2 bits, x = 1 shifts by 8 - 2 - 2 = 4. Each
        // caller keeps indices below the palette size, so they fit the chosen depth.
        raw[y * stride + 1 + bit / 8] |= (px[y * w + x] & 0xff) << (8 - bits - bit % 8);
      }
    }
    // Every palette entry gets an alpha byte, so tRNS always has as many entries as PLTE, and
    // transparency is set per entry.
    Out rgb = new Out(), alpha = new Out();
    for (int c : pal) {
      rgb.b(c >> 16).b(c >> 8).b(c);
      alpha.b(c >>> 24);
    }
    Out o = new Out().raw(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
    // IHDR holds width, height, bit depth and colour type 3 (indexed), then compression, filter
    // and interlace, all 0.
    chunk(o, "IHDR", new Out().i(w).i(h).b(bits).b(3).b(0).b(0).b(0).bytes());
    chunk(o, "PLTE", rgb.bytes());
    chunk(o, "tRNS", alpha.bytes());
    // Stored data has a length fixed by the image size alone, which keeps the frames of a patched
    // image the same length. Deflated data may change length once pixels differ.
    chunk(o, "IDAT", stored ? storedZlib(raw) : deflate(raw));
    chunk(o, "IEND", new byte[0]);
    return o.bytes();
  }

  /**
   * Chunk layout: data length, four-character type, data, then the CRC-32 of type and data
   * together.
   */
  static void chunk(Out o, String type, byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(StandardCharsets.US_ASCII));
    crc.update(data);
    o.i(data.length).ascii(type).raw(data).i((int) crc.getValue());
  }

  static byte[] storedZlib(byte[] raw) {
    // A valid zlib header (0x7801 is a multiple of 31) for deflate with a 32K window.
    Out o = new Out().b(0x78).b(0x01);
    // Splits the data into stored blocks of at most 65535 bytes. The p == 0 test runs the loop
    // once even for empty input, giving one empty final block. 70000 bytes become a 65535-byte
    // block, then a final 4465-byte block.
    for (int p = 0; p == 0 || p < raw.length; p += 65535) {
      int n = Math.min(65535, raw.length - p);
      // Block header byte: BFINAL is set on the last block and the type is 00 (stored). Then come
      // LEN and its ones' complement NLEN, both little-endian.
      o.b(p + n >= raw.length ? 1 : 0).le(n, 2).le(~n, 2);
      o.buf.write(raw, p, n);
    }
    Adler32 adler = new Adler32();
    adler.update(raw);
    // The Adler-32 of the uncompressed bytes, big-endian, closes the zlib stream.
    return o.i((int) adler.getValue()).bytes();
  }

  static byte[] deflate(byte[] raw) {
    // Level 9 with the zlib wrapper kept, so the output already carries the header and Adler-32
    // that IDAT needs.
    Deflater d = new Deflater(9);
    d.setInput(raw);
    d.finish();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    // Each deflate call fills at most 4096 bytes; looping until finished drains all output after
    // finish().
    while (!d.finished()) {
      o.write(chunk, 0, d.deflate(chunk));
    }
    // Frees the deflater's native memory at once instead of at garbage collection.
    d.end();
    return o.toByteArray();
  }

  /** Encodes ARGB frames with one shared palette (index 0 transparent). */
  static byte[][] pngs(boolean stored, BufferedImage... frames) {
    // Insertion order gives each colour its palette index in order of first appearance across all
    // frames. Pre-seeding 0 makes index 0 the fully transparent entry.
    Map<Integer, Integer> map = new LinkedHashMap<>();
    map.put(0, 0);
    // Every frame is read over frame 0's size. Sharing one palette keeps PLTE and tRNS
    // byte-identical between frames.
    int w = frames[0].getWidth(), h = frames[0].getHeight();
    byte[][] px = new byte[frames.length][w * h];
    for (int f = 0; f < frames.length; f++) {
      for (int k = 0; k < w * h; k++) {
        int c = frames[f].getRGB(k % w, k / w);
        // Any pixel with zero alpha becomes 0, so all transparent pixels share index 0 whatever
        // their colour bits.
        c = c >>> 24 == 0 ? 0 : c;
        Integer index = map.get(c);
        if (index == null) {
          map.put(c, index = map.size());
        }
        px[f][k] = (byte) (int) index;
      }
    }
    // Checked once after all frames are scanned; a palette past 256 entries stops the build before
    // any PNG is encoded.
    check(map.size() <= 256, "too many colours: " + map.size());
    int[] pal = map.keySet().stream().mapToInt(Integer::intValue).toArray();
    byte[][] out = new byte[frames.length][];
    for (int f = 0; f < frames.length; f++) {
      out[f] = png(w, h, pal, px[f], stored);
    }
    return out;
  }

  /**
   * Single frame with deflated data, for images that are never patched.
   */
  static byte[] png(BufferedImage b) {
    return pngs(false, b)[0];
  }

  /** readImage entry: flags, length, PNG (null = empty entry, the slot stays null). */
  static byte[] image(byte[] png) {
    // The PNG length follows the 0 flag byte as a two-byte value.
    return png == null ? new Out().b(0).s(0).bytes() : new Out().b(0).s(png.length).raw(png).bytes();
  }

  /** loadFrames entry: frames after the first are stored as byte patches of the first. */
  static byte[] frames(byte[][] pngs) {
    // Layout: a flag (2 with patches, 0 for a single frame), the base length and the base PNG.
    // Then come a frame count and, for each later frame, a patch count byte and (offset short, new
    // byte) pairs.
    byte[] base = pngs[0];
    // Patch offsets are written as two-byte values; the check keeps the base within 32767 bytes,
    // so every offset stays positive as a signed short.
    check(base.length <= 32767, "PNG too long for a short offset: " + base.length);
    Out o = new Out().b(pngs.length > 1 ? 2 : 0).s(base.length).raw(base);
    if (pngs.length > 1) {
      o.s(pngs.length);
      for (int f = 1; f < pngs.length; f++) {
        // Patches replace bytes in place, so each frame must match the base length exactly. Stored
        // pixel data, or identical pixels under differing palettes, provide that.
        check(pngs[f].length == base.length, "frame " + f + " differs in length");
        Out patches = new Out();
        int count = 0;
        for (int i = 0; i < base.length; i++) {
          if (pngs[f][i] != base[i]) {
            patches.s(i).b(pngs[f][i]);
            count++;
          }
        }
        // The patch count is one byte, so a frame that differs in more than 255 bytes stops the
        // build.
        check(count <= 255, "frame " + f + " needs " + count + " patches");
        o.b(count).raw(patches.bytes());
      }
    }
    return o.bytes();
  }

  /** Writes /s<n> at the next free image slot with its /fr group; returns its first entry. */
  static int spriteImage(byte[][] pngs, int... tiles) throws IOException {
    // File number from the slot: the first call gets slot 42, giving /s0. Because each frame takes
    // a slot, the calls in writeSprites produce files 0, 1, 2, 12, 42 and 71.
    int n = nextSlot - IMAGE_COUNT;
    // Checks only the first slot of this image; the count after the last image is checked in
    // writeSprites.
    check(nextSlot <= 127, "image reference past 127");
    // Reads width and height from IHDR. After the 8-byte signature, 4-byte length and 4-byte type,
    // width sits at bytes 16-19 and height at 20-23; only the low two bytes of each are taken.
    int w = ((pngs[0][18] & 0xff) << 8) | (pngs[0][19] & 0xff), h = ((pngs[0][22] & 0xff) << 8) | (pngs[0][23] & 0xff);
    write("s" + n, frames(pngs));
    nextSlot += pngs.length;
    // Group header: tile count (short) and /s number (byte), then four bytes per tile.
    groups.s(tiles.length / 4).b(n);
    for (int t = 0; t < tiles.length; t += 4) {
      // x and y must fit a byte, width and height must stay below 128, and each tile must lie
      // inside the image.
      check(tiles[t] < 256 && tiles[t + 1] < 256 && tiles[t + 2] < 128 && tiles[t + 3] < 128
          && tiles[t] + tiles[t + 2] <= w && tiles[t + 1] + tiles[t + 3] <= h, "tile outside /s" + n);
      groups.b(tiles[t]).b(tiles[t + 1]).b(tiles[t + 2]).b(tiles[t + 3]);
    }
    groupCount++;
    entryCount += tiles.length / 4;
    // Entries are numbered across groups in call order: the misc sheet gets 0-4, actors 5-48,
    // icons 49, slots 50, pins 51 and the ball 52-58.
    return entryCount - tiles.length / 4;
  }

  // ---------------------------------------------------------------------------------------------
  // Drawing

  static BufferedImage canvas(int w, int h) {
    // TYPE_INT_ARGB starts all zero (fully transparent), which pngs maps to palette index 0.
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  static Graphics2D gfx(BufferedImage b) {
    Graphics2D g = b.createGraphics();
    // Anti-aliasing is off so shapes stay in flat colours, which keeps palettes small.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    return g;
  }

  /** Colours without an alpha byte are opaque. */
  static Graphics2D color(Graphics2D g, int c) {
    // A colour whose alpha byte is 0 is read as opaque: 0x3070E0 becomes 0xFF3070E0, while
    // 0x70000000 (the ball shadow) keeps its partial alpha. A fully transparent colour cannot be
    // set this way.
    g.setColor(new Color(c >>> 24 == 0 ? c | 0xff000000 : c, true));
    return g;
  }

  static void rect(Graphics2D g, int c, int x, int y, int w, int h) {
    color(g, c).fillRect(x, y, w, h);
  }

  static void oval(Graphics2D g, int c, int x, int y, int w, int h) {
    color(g, c).fillOval(x, y, w, h);
  }

  static void poly(Graphics2D g, int c, int... xy) {
    // Takes x, y pairs flattened: poly(g, c, 8, 0, 13, 5, 3, 5) fills the triangle (8,0), (13,5),
    // (3,5).
    int[] xs = new int[xy.length / 2], ys = new int[xy.length / 2];
    for (int k = 0; k < xs.length; k++) {
      xs[k] = xy[2 * k];
      ys[k] = xy[2 * k + 1];
    }
    color(g, c).fillPolygon(xs, ys, xs.length);
  }

  static Font font(String family, int style, int size) {
    // The Font constructor falls back to another family when the requested one is absent.
    // Comparing the family name catches a missing font instead of silently drawing with a
    // different one.
    Font f = new Font(family, style, size);
    check(f.getFamily().equals(family), "font not installed: " + family);
    return f;
  }

  static void text(Graphics2D g, int c, Font f, String s, int x, int y) {
    g.setFont(f);
    // y is the text baseline, not its top.
    color(g, c).drawString(s, x, y);
  }

  /** A pin standing on (cx, bottom), s pixels per unit. */
  static void pin(Graphics2D g, int cx, int bottom, int s) {
    // The body oval, neck, head and red band span 30 units above bottom, so at s = 1 a pin is 30
    // pixels tall.
    oval(g, 0xF4F4F4, cx - 5 * s, bottom - 17 * s, 10 * s, 17 * s);
    rect(g, 0xF4F4F4, cx - 2 * s, bottom - 24 * s, 4 * s, 9 * s);
    oval(g, 0xF4F4F4, cx - 3 * s, bottom - 30 * s, 6 * s, 8 * s);
    rect(g, 0xD02020, cx - 2 * s, bottom - 22 * s, 4 * s, 2 * s);
  }

  static void ball(Graphics2D g, int c, int x, int y, int d) {
    // Three finger holes sit at fixed fractions of d, each d / 7 + 1 wide. At d = 60 they are 9
    // pixels wide at (x+20, y+12), (x+30, y+12) and (x+25, y+24).
    oval(g, c, x, y, d, d);
    oval(g, 0x101010, x + d / 3, y + d / 5, d / 7 + 1, d / 7 + 1);
    oval(g, 0x101010, x + d / 2, y + d / 5, d / 7 + 1, d / 7 + 1);
    oval(g, 0x101010, x + d * 5 / 12, y + d * 2 / 5, d / 7 + 1, d / 7 + 1);
  }

  /** Head and shoulders of character t in a w x h box. */
  static void face(Graphics2D g, int t, int x, int y, int w, int mood) {
    // c holds skin, hair, shirt and background. The head is half the box width and centred: w = 28
    // gives a 14-pixel head starting 7 pixels in.
    int[] c = CHARS[t];
    int hw = w / 2, hx = x + (w - hw) / 2;
    // t % 3 picks the hair style: 0 adds long hair behind the head, 2 a hat brim instead of a
    // fringe.
    if (t % 3 == 0) {
      rect(g, c[1], hx - 2, y + hw / 3, hw + 4, hw + 4); // long hair
    }
    oval(g, c[0], hx, y, hw, hw * 6 / 5);
    if (t % 3 != 2) {
      rect(g, c[1], hx, y, hw, hw / 4 + 1); // fringe
    } else {
      rect(g, c[1], hx - 1, y - 1, hw + 2, 3); // hat brim
    }
    // Eyes sit half the head width down and a quarter in from each side; the mouth sits at nine
    // tenths of the head width.
    int eyeY = y + hw / 2;
    rect(g, 0x181818, hx + hw / 4, eyeY, 2, 2);
    rect(g, 0x181818, hx + hw * 3 / 4 - 2, eyeY, 2, 2);
    int mouthY = y + hw * 9 / 10;
    // mood follows the actor pose order: 0 neutral, 1 talking, 2 happy, 3 worried.
    switch (mood) {
      case 1: rect(g, 0x801010, hx + hw / 2 - 2, mouthY - 1, 4, 3); break; // talking
      // Happy: a six-pixel row over a four-pixel row, narrowing downward as a smile.
      case 2: rect(g, 0x801010, hx + hw / 2 - 3, mouthY, 6, 1); rect(g, 0x801010, hx + hw / 2 - 2, mouthY + 1, 4, 1); break;
      case 3: rect(g, 0x801010, hx + hw / 2 - 1, mouthY, 2, 2); break; // worried
      default: rect(g, 0x801010, hx + hw / 2 - 2, mouthY, 4, 1);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Texts and font

  static List<List<String>> readText(File file) throws IOException {
    check(file.isFile(), "missing text file " + file);
    // A line starting "@@ " opens section n, whose first number must equal the count of sections
    // so far (0, 1, 2...). Every other line, blank ones included, is one string of the current
    // section.
    List<List<String>> sections = new ArrayList<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      // Byte order marks and carriage returns are stripped, so files with CRLF line ends read the
      // same.
      line = line.replace("\uFEFF", "").replace("\r", "");
      if (line.startsWith("@@ ")) {
        // A non-numeric token after "@@ " throws NumberFormatException.
        int n = Integer.parseInt(line.substring(3).trim().split("\\s+")[0]);
        check(n == sections.size(), file + ": section " + n + " out of order");
        sections.add(new ArrayList<>());
      } else {
        check(!sections.isEmpty(), file + ": text before the first @@ line");
        // A backslash followed by n in the file becomes a real line break in the string.
        sections.get(sections.size() - 1).add(line.replace("\\n", "\n"));
      }
    }
    // Exactly ten sections are required, matching the length of MIN_STRINGS.
    check(sections.size() == 10, file + ": " + sections.size() + " sections, 10 expected");
    for (int s = 0; s < 10; s++) {
      if (sections.get(s).size() < MIN_STRINGS[s]) {
        System.err.println("ResourceGen: " + file.getName() + " section " + s + " has " + sections.get(s).size()
            + " strings, the game reads " + MIN_STRINGS[s]);
      }
    }
    return sections;
  }

  static void writeTexts(List<List<List<String>>> texts) throws IOException {
    // /lang holds the language count and each code. Each text__<code>.txt holds, per section, a
    // string count and the strings; no section count is written, just ten sections in order.
    Out lang = new Out().s(LANGS.length);
    for (int l = 0; l < LANGS.length; l++) {
      Out o = new Out();
      for (List<String> section : texts.get(l)) {
        o.s(section.size());
        section.forEach(o::utf);
      }
      write("text__" + LANGS[l] + ".txt", o.bytes());
      lang.utf(LANGS[l]);
    }
    write("lang", lang.bytes());
  }

  // Accent cells from left to right: slot 5 (codes 1-3), 4 (4-5), 3 (6-7), 2 (8+), 1 (the dot of i).
  static final String ACCENT_CELLS = "\u00B4\u02C7\u02DA\u00A8\u02D9";
  /**
   * Typographic characters are replaced position by position with PUNCT_TO. Both strings have 13
   * characters: the ellipsis becomes a single '.', the no-break space a space and the
   * multiplication sign 'x'.
   */
  static final String PUNCT_FROM = "\u2013\u2014\u2018\u2019\u201A\u201E\u201C\u201D\u00AB\u00BB\u2026\u00A0\u00D7";
  static final String PUNCT_TO = "--'''\"\"\"\"\". x";
  /**
   * Font blocks are written in this order, and only index 3 gets outlined arrows.
   */
  static final Object[][] FONTS = { // family, style, size, colour
    { "DejaVu Sans", Font.BOLD, 12, 0xD8D8D8 }, // 0 menu rows
    { "DejaVu Sans", Font.BOLD, 12, 0xFFC830 }, // 1 focused menu row
    { "DejaVu Sans", Font.PLAIN, 11, 0xFFFFFF }, // 2 texts and soft keys
    { "DejaVu Sans Condensed", Font.BOLD, 9, 0x101010 }, // 3 HUD and speech bubbles
    { "DejaVu Sans", Font.PLAIN, 11, 0xB0E0FF } }; // 4 player setup texts

  /**
   * ASCII letters only: accented letters fail this test, so they reach the mapping in writeFont.
   */
  static boolean letter(char c) {
    return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
  }

  /** /font: characters above 'z' map to a base letter and an accent code (GMIDlet.drawString). */
  static void writeFont(List<List<List<String>>> texts) throws IOException {
    // specials collects every non-letter glyph the fonts need, starting with digits and common
    // punctuation. TreeSet and TreeMap keep characters sorted, so the output does not depend on
    // text order.
    TreeSet<Character> specials = new TreeSet<>();
    for (char c : "0123456789:.,!?'-+*/%(){}[]".toCharArray()) {
      specials.add(c);
    }
    TreeMap<Character, int[]> mapped = new TreeMap<>();
    for (List<List<String>> lang : texts) {
      for (List<String> section : lang) {
        for (String s : section) {
          for (char c : s.toCharArray()) {
            // Letters, spaces and line breaks need no entry: letters are always in the glyph
            // strip, and the others are never added as glyphs.
            if (c == '\n' || c == ' ' || letter(c)) {
              continue;
            }
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            int p = PUNCT_FROM.indexOf(c);
            // Any remaining ASCII character up to 'z', plus the four ASCII characters after it, is
            // drawn as its own glyph.
            if (c <= 'z' || c == '{' || c == '}' || c == '|' || c == '~') {
              specials.add(c);
            } else if (d.length() > 1 && letter(d.charAt(0))) {
              mapped.put(c, new int[] { d.charAt(0), accentCode(d.charAt(0), d.charAt(1)) });
            } else if (p >= 0) {
              // Punctuation maps to its plain form with accent code 0. The plain form joins the
              // specials unless it is a space or letter, so the quotes and dash get glyphs.
              mapped.put(c, new int[] { PUNCT_TO.charAt(p), 0 });
              if (PUNCT_TO.charAt(p) != ' ' && !letter(PUNCT_TO.charAt(p))) {
                specials.add(PUNCT_TO.charAt(p));
              }
            } else {
              // Anything else, such as a character with no decomposition, gets a glyph of its own.
              specials.add(c);
            }
          }
        }
      }
    }
    StringBuilder set = new StringBuilder(), base = new StringBuilder(), special = new StringBuilder();
    Out accents = new Out();
    for (Map.Entry<Character, int[]> e : mapped.entrySet()) {
      set.append(e.getKey());
      base.append((char) e.getValue()[0]);
      accents.b(e.getValue()[1]);
    }
    specials.forEach(special::append);
    // /font layout: the mapped characters and their base letters as two UTF strings of equal
    // length, the mapped count, one accent code byte per mapped character, a zero short, the font
    // count, then each font block.
    Out o = new Out().utf(set.toString()).utf(base.toString()).s(set.length()).raw(accents.bytes()).s(0).s(FONTS.length);
    for (int f = 0; f < FONTS.length; f++) {
      Object[] d = FONTS[f];
      o.raw(fontBlock(font((String) d[0], (Integer) d[1], (Integer) d[2]), (Integer) d[3], special.toString(), f == 3));
    }
    write("font", o.bytes());
  }

  static int accentCode(char base, char mark) {
    // Codes fall in the accent cell ranges: acute 1, caron 4 or 2, ring 6, diaeresis 8. An unknown
    // mark prints a warning and returns 0, so the letter is drawn without an accent.
    switch (mark) {
      case '\u0301': return 1; // acute
      case '\u030C': return base == 'd' || base == 't' ? 2 : 4; // caron; d and t take a raised stroke
      case '\u030A': return 6; // ring
      case '\u0308': return 8; // diaeresis
      default:
        System.err.println("ResourceGen: no accent cell for U+" + Integer.toHexString(mark) + ", drawn as " + base);
        return 0;
    }
  }

  /** One font: glyph strip PNG, specials and properties (width table, accent offsets). */
  static byte[] fontBlock(Font f, int rgb, String specials, boolean hud) {
    // Glyph order in the strip is A-Z, a-h, the dotless i in place of i (its dot is the last
    // accent cell), j-z, then the specials. The widths table follows the same order plus five
    // accent cells.
    String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefgh\u0131jklmnopqrstuvwxyz" + specials;
    // scratch is four font sizes square with the baseline at pad = 2 x size, leaving room for
    // ascenders, descenders and accents.
    int size = f.getSize(), pad = size * 2;
    BufferedImage scratch = canvas(size * 4, size * 4);
    Graphics2D sg = scratch.createGraphics();
    sg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    sg.setFont(f);
    FontMetrics fm = sg.getFontMetrics();
    // ink rows of every glyph on a common baseline decide the cell
    int top = 99, bottom = -99, xTop = 0, capTop = 0;
    for (char c : glyphs.toCharArray()) {
      int[] ink = ink(sg, scratch, String.valueOf(c), pad);
      // The arrow characters are drawn as triangles, not glyphs, so their ink must not enlarge the
      // cell. Glyphs with no ink (null) are skipped.
      if (ink != null && "{}[]".indexOf(c) < 0) {
        top = Math.min(top, ink[1]);
        bottom = Math.max(bottom, ink[3]);
      }
      // The ink tops of 'x' and 'H' mark the x-height and cap height used for the accent offsets.
      if (c == 'x') {
        xTop = ink[1];
      } else if (c == 'H') {
        capTop = ink[1];
      }
    }
    // h is the union ink height. arrow is h - 1 forced odd, so a triangle has a centre row: h = 14
    // gives 13, and h = 13 gives 12 | 1 = 13.
    int h = bottom - top + 1, half = h >> 1, arrow = (h - 1) | 1;
    int[] widths = new int[glyphs.length() + 5];
    int total = 0;
    for (int k = 0; k < glyphs.length(); k++) {
      char c = glyphs.charAt(k);
      // With arrow = 13, the left and right arrows are 9 wide and the up and down arrows 15.
      widths[k] = "{}".indexOf(c) >= 0 ? arrow / 2 + 3 : "[]".indexOf(c) >= 0 ? arrow + 2 : fm.charWidth(c);
      total += widths[k];
    }
    for (int k = 0; k < 5; k++) {
      // Each accent cell is as wide as its copy box.
      int[] box = accentBox(sg, scratch, k, pad);
      widths[glyphs.length() + k] = box[2] - box[0] + 1;
      total += widths[glyphs.length() + k];
    }
    BufferedImage strip = canvas(total, h);
    Graphics2D g = strip.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setFont(f);
    g.setColor(new Color(rgb));
    // Drawing at pad - top moves scratch ink row top to strip row 0, because scratch glyphs sit on
    // baseline pad.
    int x = 0, baseline = pad - top;
    for (int k = 0; k < glyphs.length(); k++) {
      char c = glyphs.charAt(k);
      // The clip confines each glyph to its own cell, cutting any overhang into its neighbours.
      g.setClip(x, 0, widths[k], h);
      int p = "{}[]".indexOf(c);
      if (p >= 0) {
        // arrows: left, right, up, down
        int a = arrow, y0 = 0, m = a / 2;
        int[] xy = p == 0 ? new int[] { 1, y0 + m, m + 1, y0, m + 1, y0 + a - 1 }
            : p == 1 ? new int[] { m + 1, y0 + m, 1, y0, 1, y0 + a - 1 }
            : p == 2 ? new int[] { 1, y0 + a - 1, a, y0 + a - 1, m + 1, y0 + m / 2 }
            : new int[] { 1, y0 + m / 2, a, y0 + m / 2, m + 1, y0 + a - 1 };
        for (int i = 0; i < xy.length; i += 2) {
          xy[i] += x;
        }
        // Drawn on a copy because color() inside poly sets the copy's colour, so g keeps rgb for
        // later glyphs. The copy shares g's clip.
        Graphics2D ag = (Graphics2D) g.create();
        ag.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        poly(ag, hud ? 0xFFD040 : rgb, xy);
        // Outlined arrows get a 0x202020 border around the yellow fill.
        if (hud) {
          int[] xs = { xy[0], xy[2], xy[4] }, ys = { xy[1], xy[3], xy[5] };
          color(ag, 0x202020).drawPolygon(xs, ys, 3);
        }
      } else {
        g.drawString(String.valueOf(c), x, baseline);
      }
      x += widths[k];
    }
    g.setClip(null);
    // accentBox is called again rather than reusing the earlier boxes because it also renders the
    // cell into scratch, which the copy loop below reads.
    for (int k = 0; k < 5; k++) {
      // the accent's ink sits at the bottom of the upper half of its cell
      int[] box = accentBox(sg, scratch, k, pad);
      // Copies at most half rows of ink, bottom-aligned to row half - 1. With half = 6 and ink
      // rows 2-4, y runs 2-4 and lands on strip rows 3-5. Alpha comes from scratch and colour from
      // rgb.
      for (int y = Math.max(box[1], box[3] - half + 1); y <= box[3]; y++) {
        for (int ix = box[0]; ix <= box[2]; ix++) {
          strip.setRGB(x + ix - box[0], half - 1 - (box[3] - y), scratch.getRGB(ix, y) & 0xff000000 | rgb);
        }
      }
      x += widths[glyphs.length() + k];
    }
    // 16 alpha steps keep the palette small
    for (int y = 0; y < h; y++) {
      for (int ix = 0; ix < total; ix++) {
        // Alpha is cut to 16 levels: 200 becomes 200 * 15 / 255 = 11, times 17 = 187. Anything
        // below 17 becomes 0, a fully transparent pixel that matches palette index 0.
        int c = strip.getRGB(ix, y), a = (c >>> 24) * 15 / 255 * 17;
        strip.setRGB(ix, y, a == 0 ? 0 : a << 24 | c & 0xffffff);
      }
    }
    byte[] png = png(strip);
    // Block layout: PNG length and PNG, the specials string, a count of 3 and three tagged
    // entries. Tag 1 holds the width table; tags 6 and 7 hold the lower-case and capital accent
    // rows.
    Out o = new Out().s(png.length).raw(png).utf(specials).s(3);
    o.b(1).s(widths.length);
    for (int w : widths) {
      // Widths are single bytes and must be 1-127.
      check(w > 0 && w < 128, "glyph width " + w);
      o.b(w);
    }
    // accents sit one row above the x-height (lower case) or the capitals (BOTTOM anchor = last row)
    return o.b(6).b(xTop - top - 2).b(7).b(capTop - top - 2).bytes();
  }

  /**
   * Renders accent cell k into scratch and returns the box to copy {x0, y0, x1, y1}: the accent's
   * ink with a column either side, or for the last cell the dot of 'i' across the width of 'i'.
   */
  static int[] accentBox(Graphics2D g, BufferedImage scratch, int k, int pad) {
    // The first four cells are accent characters drawn alone; the box adds one column on each
    // side.
    if (k < 4) {
      int[] ink = ink(g, scratch, ACCENT_CELLS.substring(k, k + 1), pad);
      return new int[] { ink[0] - 1, ink[1], ink[2] + 1, ink[3] };
    }
    // stem is the top of the dotless i, so the dot of 'i' lies above it. The 'i' render must come
    // last, because blankRow reads scratch as that render left it.
    int stem = ink(g, scratch, "\u0131", pad)[1], y = stem - 1;
    int[] ink = ink(g, scratch, "i", pad);
    // Walks up from just above the stem over blank rows to the first row with ink, which is the
    // dot's lowest row.
    while (y > ink[1] && blankRow(scratch, y)) {
      y--;
    }
    // an odd width centres the dot exactly over the stem (HCENTER moves x by (width - 1) / 2)
    return new int[] { pad / 2, ink[1], pad / 2 + (g.getFontMetrics().charWidth('i') | 1) - 1, y };
  }

  static boolean blankRow(BufferedImage b, int y) {
    for (int x = 0; x < b.getWidth(); x++) {
      if (b.getRGB(x, y) >>> 24 != 0) {
        return false;
      }
    }
    return true;
  }

  /** Renders text on a baseline at pad and returns its ink box {x0, y0, x1, y1}, or null. */
  static int[] ink(Graphics2D g, BufferedImage scratch, String s, int pad) {
    // One scratch image is reused: Clear wipes it to transparent, then the text is drawn in white
    // at x = pad / 2 on baseline pad. The caller's colour is restored, but the composite stays
    // SrcOver.
    Color old = g.getColor();
    g.setComposite(java.awt.AlphaComposite.Clear);
    g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
    g.setComposite(java.awt.AlphaComposite.SrcOver);
    g.setColor(Color.WHITE);
    g.drawString(s, pad / 2, pad);
    g.setColor(old);
    // Scans the whole scratch for nonzero alpha; an inkless string leaves box null.
    int[] box = null;
    for (int y = 0; y < scratch.getHeight(); y++) {
      for (int x = 0; x < scratch.getWidth(); x++) {
        if (scratch.getRGB(x, y) >>> 24 != 0) {
          box = box == null ? new int[] { x, y, x, y }
              : new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y) };
        }
      }
    }
    return box;
  }

  // ---------------------------------------------------------------------------------------------
  // Sprites: /s files, /fr, /lb, /spr

  static final class Spr {
    /**
     * rows and tracks are built separately, and bytes() joins them with their counts.
     */
    final Out rows = new Out(), tracks = new Out();
    int rowCount, trackCount;

    /** One variant: type, left, top, right, then (x, y, entry) per element. */
    Spr row(int type, int left, int top, int right, int... elements) {
      // Row header: element count (short), type, left, top, right and a constant 1. Then each
      // element follows as x and y bytes and a /fr entry short; negative coordinates keep only
      // their low byte.
      rows.s(elements.length / 3).b(type).b(left).b(top).b(right).b(1);
      for (int k = 0; k < elements.length; k += 3) {
        rows.b(elements[k]).b(elements[k + 1]).s(elements[k + 2]);
      }
      rowCount++;
      return this;
    }

    /** One track of keyframes (duration, x, y, variant); type 0x12 = variant, velocity kept. */
    Spr track(int type, int loops, int endFlags, int... keys) {
      // Keys come four values per keyframe, each written as a short. The header holds the keyframe
      // count, type, loop count and end flags.
      tracks.s(keys.length / 4).b(type).b(loops).b(endFlags);
      for (int k : keys) {
        tracks.s(k);
      }
      trackCount++;
      return this;
    }

    byte[] bytes() {
      // Sprite layout: row count, rows, track count, tracks.
      return new Out().s(rowCount).raw(rows.bytes()).s(trackCount).raw(tracks.bytes()).bytes();
    }
  }

  /** Writes every sprite image (/s<n>), /fr, /lb and /spr. */
  static void writeSprites() throws IOException {
    // misc sheet: loader frame and segment, menu cursor, side strip, ball shadow
    BufferedImage misc = canvas(140, 20);
    Graphics2D g = gfx(misc);
    color(g, 0xFFFFFF).drawRect(0, 0, 115, 11);
    rect(g, 0xFF8020, 120, 0, 6, 8);
    poly(g, 0xFFD040, 128, 4, 136, 0, 136, 9);
    rect(g, PANEL, 0, 12, 70, 8);
    rect(g, PANEL_EDGE, 0, 12, 70, 1);
    oval(g, 0x70000000, 72, 12, 16, 5);
    // Tiles in order: the 116x12 loader frame (drawRect covers w + 1 by h + 1 pixels), the 6x8 bar
    // segment, the 8x9 cursor arrow, the 70x8 side strip and the 16x5 shadow.
    int miscEntry = spriteImage(pngs(false, misc), 0, 0, 116, 12, 120, 0, 6, 8, 128, 0, 8, 9, 0, 12, 70, 8, 72, 12, 16, 5);
    // Entry numbers follow the tile order of the call above.
    int frame = miscEntry, segment = miscEntry + 1, arrow = miscEntry + 2, side = miscEntry + 3, shadow = miscEntry + 4;

    // actors: 11 characters x 4 poses (neutral, talking, happy, worried), 32x44 cells, 8 per row
    BufferedImage actors = canvas(256, 264);
    // 44 cells = 11 characters x 4 poses; 8 cells per row gives 6 rows of 44 = 264 pixels.
    g = gfx(actors);
    int[] cells = new int[44 * 4];
    for (int c = 0; c < 44; c++) {
      // Cell c belongs to character c / 4 in pose c % 4, so character t in pose p is entry
      // actorEntry + 4t + p, as the actor sprites use.
      int t = c / 4, pose = c % 4, x = c % 8 * 32, y = c / 8 * 44;
      int[] col = CHARS[t];
      // Pose 2 raises both arms; pose 3 drops the face 2 pixels.
      int armY = pose == 2 ? y + 6 : y + 18, handY = pose == 2 ? y + 3 : y + 34, dy = pose == 3 ? 2 : 0;
      rect(g, col[2], x + 7, y + 18, 18, 26);
      rect(g, col[2], x + 3, armY, 4, 16);
      rect(g, col[2], x + 25, armY, 4, 16);
      rect(g, col[0], x + 3, handY, 4, 4);
      rect(g, col[0], x + 25, handY, 4, 4);
      face(g, t, x + 2, y + 2 + dy, 28, pose);
      cells[4 * c] = x;
      cells[4 * c + 1] = y;
      cells[4 * c + 2] = 32;
      cells[4 * c + 3] = 44;
    }
    int actorEntry = spriteImage(pngs(false, actors), cells);

    // pin icons: frame p shows far pin p of the rack
    BufferedImage[] icons = new BufferedImage[10];
    for (int p = 0; p < 10; p++) {
      icons[p] = canvas(40, 24);
      g = gfx(icons[p]);
      // Pin p is placed 5 pixels per half-step sideways and 2 pixels higher per row back.
      int x = 18 + RACK_X[p] * 5, bottom = 23 - RACK_ROW[p] * 2;
      rect(g, 0xF4F4F4, x, bottom - 10, 4, 11);
      rect(g, 0xF4F4F4, x + 1, bottom - 12, 2, 2);
      rect(g, 0xD02020, x, bottom - 8, 4, 1);
    }
    // Stored PNGs with a shared palette keep every frame the same length. Each frame then differs
    // from frame 0 only in a few pixel bytes plus the Adler-32 and IDAT CRC, which frames() checks
    // against its 255-patch limit.
    int iconEntry = spriteImage(pngs(true, icons), 0, 0, 40, 24);

    // pin slots: 2p pin p down, 2p+1 pin p standing, 20+c setup cursor on pin c
    BufferedImage[] slots = new BufferedImage[30];
    for (int f = 0; f < 30; f++) {
      slots[f] = canvas(38, 32);
      g = gfx(slots[f]);
      // f = 7 gives pin 3 standing at cx = 19 - 10 = 9 and cy = 28 - 16 = 12; f = 23 gives the
      // cursor on pin 3.
      int p = f < 20 ? f / 2 : f - 20, cx = 19 + RACK_X[p] * 5, cy = 28 - RACK_ROW[p] * 8;
      if (f >= 20) {
        color(g, 0xFFD040).drawRect(cx - 4, cy - 4, 7, 7);
      } else {
        oval(g, f % 2 == 1 ? 0xFFFFFF : 0x707070, cx - 2, cy - 2, 5, 5);
      }
    }
    int slotEntry = spriteImage(pngs(true, slots), 0, 0, 38, 32);

    // pins: 0 upright, 1+5k..5+5k falling to side k (right, right-back, back, left-back, left), 26/28 wobble
    BufferedImage[] pins = new BufferedImage[29];
    for (int f = 0; f < 29; f++) {
      // Frames 1..25 fall to side (f - 1) / 5 in 18-degree steps from 18 to 90 degrees. Frame 26
      // leans 10 degrees to side 4 (left), 27 is upright, and 28 leans 10 degrees to side 0
      // (right).
      int kind = f == 26 ? 4 : f > 26 ? 0 : Math.max(0, f - 1) / 5;
      double angle = f == 0 || f == 27 ? 0 : f > 25 ? 10 : 18 * ((f - 1) % 5 + 1);
      pins[f] = pinPose(kind, Math.toRadians(angle));
    }
    int pinEntry = spriteImage(pngs(true, pins), 0, 0, 66, 42);

    // The ball frames share pixel data and differ only in palette, so they are deflated rather
    // than stored.
    int ballEntry = spriteImage(ballFrames(), ballTiles());

    // /fr: total entries, group count, then the groups in spriteImage call order.
    write("fr", new Out().s(entryCount).s(groupCount).raw(groups.bytes()).bytes());
    // With these images this is 119 slots (161 - 42).
    check(nextSlot - IMAGE_COUNT <= 127, "too many sprite image slots");

    // loader (/lb): variant k = frame and k+1 bar segments; track 0 names variant k at keyframe k
    Spr loader = new Spr();
    int[] keys = new int[64];
    for (int k = 0; k < 16; k++) {
      // Variant k is the frame at (-58, -12) plus k + 1 segments 7 pixels apart; variant 15 places
      // its last segment at x = 49.
      int[] el = new int[3 * (k + 2)];
      el[0] = -58;
      el[1] = -12;
      el[2] = frame;
      for (int s = 0; s <= k; s++) {
        el[3 * s + 3] = -56 + 7 * s;
        el[3 * s + 4] = -10;
        el[3 * s + 5] = segment;
      }
      loader.row(0, -58, -12, 58, el);
      // Each keyframe has duration 1, x 0, y 0 and variant k, so the bar gains one segment per
      // step.
      keys[4 * k] = 1;
      keys[4 * k + 3] = k;
    }
    write("lb", loader.track(0x12, 0, 0, keys).bytes());

    Spr[] sprites = new Spr[SPR_COUNT];
    // Two variants put the arrow 2 pixels apart, and the track alternates them with a duration of
    // 4 each.
    sprites[SPR_CURSOR] = new Spr().row(0, -10, -12, 0, 2, -12, arrow).row(0, -10, -12, 0, 0, -12, arrow)
        .track(0x12, 0, 0, 4, 0, 0, 0, 4, 0, 0, 1);
    sprites[SPR_PIN_ICONS] = new Spr().row(0, -20, -24, 20, -20, -24, iconEntry);
    sprites[SPR_PIN_SLOTS] = new Spr().row(0, -19, -16, 19, -19, -16, slotEntry);
    sprites[SPR_PINS] = new Spr().row(0, -33, -37, 33, -33, -37, pinEntry);
    sprites[SPR_SIDE] = new Spr().row(0, 0, 0, 70, 0, 0, side);
    // SPR_EXTRA repeats the side strip sprite.
    sprites[SPR_EXTRA] = new Spr().row(0, 0, 0, 70, 0, 0, side);
    // ball: variant = ball type; element 0 shadow (lane only), 1 the rolling ball, 2 the coloured ball of frame 19
    Spr ball = new Spr();
    for (int v = 0; v < 6; v++) {
      // Element order per variant: shadow, the rolling ball (entry ballEntry, all 48 frames), then
      // the coloured ball tile of type v.
      ball.row(0, -20, -40, 20, -8, -3, shadow, -20, -40, ballEntry, -12, -24, ballEntry + 1 + v);
    }
    sprites[SPR_BALL] = ball.track(0x12, 0, 0); // one track: aim frame = frames.length - 1 = 0
    // Character t's sprite is SPR_ACTORS + t; writeLane gives level L the sprite SPR_ACTORS + L +
    // 1.
    for (int t = 0; t < 11; t++) {
      Spr a = new Spr();
      for (int pose = 0; pose < 4; pose++) {
        a.row(0, -16, -44, 16, -16, -44, actorEntry + 4 * t + pose);
      }
      // 0 idle, 1 behind (worried), 2 ahead (happy), 3 talking
      sprites[SPR_ACTORS + t] = a.track(0x12, 0, 0, 40, 0, 0, 0)
          .track(0x12, 3, 0, 6, 0, 0, 3, 6, 0, 0, 0)
          .track(0x12, 3, 0, 5, 0, 0, 2, 5, 0, 0, 0)
          .track(0x12, 8, 0, 3, 0, 0, 1, 3, 0, 0, 0);
    }
    // Every slot of sprites is filled above; a null slot would throw at s.bytes().
    Out spr = new Out().s(SPR_COUNT);
    for (Spr s : sprites) {
      spr.raw(s.bytes());
    }
    write("spr", spr.bytes());
  }

  // rack: column in half-steps and row (0 = head pin) for pins 0..9 (WaveController offsets)
  static final int[] RACK_X = { 0, -1, 1, -2, 0, 2, -3, -1, 1, 3 };
  /**
   * Indexed by pin 0..9. RACK_X is in half-steps, so pins 1 and 2 sit one half-step either side of
   * the head pin.
   */
  static final int[] RACK_ROW = { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3 };

  /** A deck pin (pit view) falling to side kind by angle a; base at (33, 37) of 66x42. */
  static BufferedImage pinPose(int kind, double a) {
    // dir holds the (x, depth) direction of each fall side: right, right-back, back, left-back,
    // left.
    double[] dir = { 1, 0, .71, .71, 0, 1, -.71, .71, -1, 0 };
    // Pin axis for tilt a: the vertical part is cos a, and the horizontal part is sin a along dir.
    double ax = StrictMath.sin(a) * dir[2 * kind], ay = StrictMath.cos(a), az = StrictMath.sin(a) * dir[2 * kind + 1];
    // Depth lifts a point on screen by 0.7 of its depth, so a pin falling back (kind 2) at 90
    // degrees spans 0.7 x 28 = 19.6 pixels upward. Upright, the axis runs from (33, 37) straight
    // up to (33, 9).
    double sx = ax, sy = -(ay + 0.7 * az), len = 28;
    // Radius along the pin in twelve steps from base to top; t = 1 gives index 11, the last entry.
    double[] profile = { 2.5, 4, 4.6, 4.6, 4, 3.2, 2.2, 2, 2.4, 2.8, 2.6, 1.2 };
    BufferedImage b = canvas(66, 42);
    int[][] fill = new int[42][66];
    for (int y = 0; y < 42; y++) {
      for (int x = 0; x < 66; x++) {
        // Samples 111 points along the axis; a pixel is filled when it lies within the profile
        // radius of any of them.
        for (int k = 0; k <= 110; k++) {
          double t = k / 110.0, r = profile[(int) (t * 11)];
          double dx = x + 0.5 - (33 + sx * t * len), dy = y + 0.5 - (37 + sy * t * len);
          if (dx * dx + dy * dy <= r * r) {
            // Points between 58% and 68% of the length mark the red band (2), which no body sample
            // (1) overwrites.
            fill[y][x] = t > 0.58 && t < 0.68 ? 2 : Math.max(fill[y][x], 1);
          }
        }
      }
    }
    for (int y = 0; y < 42; y++) {
      for (int x = 0; x < 66; x++) {
        // The border tests come first, so the neighbour lookups never index outside the array. A
        // filled pixel touching empty space or the image edge becomes grey outline.
        boolean edge = x == 0 || y == 0 || x == 65 || y == 41 || fill[y - 1][x] == 0 || fill[y + 1][x] == 0
            || fill[y][x - 1] == 0 || fill[y][x + 1] == 0;
        if (fill[y][x] != 0) {
          b.setRGB(x, y, edge ? 0xFF707070 : fill[y][x] == 2 ? 0xFFD02020 : 0xFFF8F8F8);
        }
      }
    }
    return b;
  }

  // ball diameter per depth block 0..11 (nearest first), from the lane projection of Game.projectBall
  static int ballSize(int block) {
    // Centre depth of the block and a distance term: block 0 gives depth 750 and distance 19950 >>
    // 7 = 155.
    int depth = block * 1500 + 750, distance = (19200 - depth + 1500) >> 7;
    long scaled = (long) depth * (98 + distance * distance / 160);
    // Traced: block 0 gives 36 pixels, block 4 gives 19, and block 11 gives 9.
    return (int) Math.max(5, (300 - scaled * 316 / 2457600) * 0.13);
  }

  /**
   * Ball image: 40x40 rolling ball (bottom centre at (20, 40)) and six coloured balls of block 4
   * size at x = 40 + 24v. Pixels are classed by the smallest block disc holding them and by a
   * 3-row band, so every frame (4 * block + phase) is a palette change only.
   */
  static byte[][] ballFrames() {
    // Width 184 = 40 for the rolling ball plus 6 x 24 for the coloured balls.
    int w = 184, h = 40, ring4 = ballSize(4);
    byte[] px = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int cls = 0;
        if (x < 40) {
          // Discs are tried smallest first (s = 0 is block 11), all bottom-aligned at row 40 and
          // centred at x = 20. A pixel takes the first disc holding it.
          for (int s = 0; s < 12 && cls == 0; s++) {
            int d = ballSize(11 - s);
            double dx = x + 0.5 - 20, dy = y + 0.5 - (40 - d / 2.0);
            if (dx * dx + dy * dy <= d * d / 4.0) {
              // Class 1 + 4s + band, where band counts 3-row stripes up from the bottom modulo 4,
              // giving classes 1 to 48.
              cls = 1 + 4 * s + (39 - y) / 3 % 4;
            }
          }
        } else {
          int v = (x - 40) / 24;
          double dx = x + 0.5 - (52 + 24 * v), dy = y + 0.5 - (40 - ring4 / 2.0), r = ring4 / 2.0;
          double d2 = dx * dx + dy * dy;
          // Coloured ball v uses class 49 + 2v inside, 50 + 2v on the outer 1.2-pixel rim and 0
          // outside, for 61 classes in all.
          cls = d2 > r * r ? 0 : 49 + 2 * v + (d2 > (r - 1.2) * (r - 1.2) ? 1 : 0);
        }
        px[y * w + x] = (byte) cls;
      }
    }
    byte[][] out = new byte[48][];
    int[] base = null;
    for (int f = 0; f < 48; f++) {
      // Frame f shows block f / 4 (ring = 11 - f / 4 in disc order) at stripe phase f % 4; frame
      // 19 is block 4, phase 3.
      int ring = 11 - f / 4, phase = f % 4;
      int[] pal = new int[61];
      for (int c = 1; c < 49; c++) {
        int s = (c - 1) / 4, band = (c - 1) % 4;
        // The current block's own ring is the dark outline. Smaller discs form the ball, lighter
        // in the band matching the phase, so the stripe moves as the phase steps.
        int rgb = s == ring ? 0x101840 : band == phase ? 0x304060 : 0x3040B0;
        // Discs larger than the current block turn transparent but keep frame 0's RGB, so only
        // their tRNS byte differs from the base frame.
        pal[c] = s > ring ? (base == null ? rgb : base[c] & 0xffffff) : 0xff000000 | rgb;
      }
      for (int v = 0; v < 6; v++) {
        // The coloured balls are opaque only in frame 19, whose size (block 4) matches ring4; in
        // every other frame their entries have alpha 0.
        pal[49 + 2 * v] = (f == 19 ? 0xff000000 : 0) | BALL_COLOR[v];
        pal[50 + 2 * v] = (f == 19 ? 0xff000000 : 0) | 0x101010;
      }
      if (base == null) {
        base = pal;
      }
      // Pixel data is the same in every frame, so the deflated IDAT matches and only PLTE, tRNS
      // and their CRCs can differ. That is at most 183 + 61 + 8 = 252 bytes, within the patch
      // limit.
      out[f] = png(w, h, pal, px, false);
    }
    return out;
  }

  static int[] ballTiles() {
    // Seven tiles: the 40x40 rolling ball at (0, 0), then six 24x24 coloured balls at x = 40 +
    // 24v, y = 16.
    int[] t = new int[28];
    t[2] = 40;
    t[3] = 40;
    for (int v = 0; v < 6; v++) {
      t[4 + 4 * v] = 40 + 24 * v;
      t[5 + 4 * v] = 16;
      t[6 + 4 * v] = 24;
      t[7 + 4 * v] = 24;
    }
    return t;
  }

  // ---------------------------------------------------------------------------------------------
  // /l: key codes, images 0..41, levels, cursor, ball stats, sounds

  static void writeLevelData() throws IOException {
    // MicroEmulator key codes: left/right soft, -, fire, fire, -, case '#', up, down, left, right,
    // accept (left soft), back (right soft), clear, extra text key '*'
    Out o = new Out().s(0);
    // Key codes are single bytes, so negative codes keep only their low byte (-6 becomes 0xFA).
    for (int key : new int[] { -6, -7, 0, -5, -5, 0, 35, -1, -2, -3, -4, -6, -7, -8, 42 }) {
      o.b(key);
    }
    // The sprite slot count (119 here), then the base image count.
    o.b(nextSlot - IMAGE_COUNT).b(IMAGE_COUNT);
    // Unassigned slots stay null and are written as empty entries.
    BufferedImage[] slots = new BufferedImage[IMAGE_COUNT];
    slots[0] = logo();
    slots[1] = titlePicture(false);
    slots[2] = titlePicture(true);
    slots[3] = arrows();
    slots[4] = digits(5, 7, false, 0xFFFFFF);
    slots[5] = marks();
    slots[6] = softKeys();
    slots[14] = strip(240, 14, 0x7A3A10, 0xC06020);
    slots[15] = portraits();
    slots[25] = digits(6, 8, true, 0xFFFFFF);
    slots[26] = pips();
    slots[35] = trophy();
    slots[37] = sidePanel();
    slots[40] = bubble();
    for (BufferedImage b : slots) {
      o.raw(image(b == null ? null : png(b)));
    }
    // Level count, cursor sprite id, then the ball stats table with a short count (18 = 6 types x
    // 3).
    o.b(LEVELS).b(SPR_CURSOR).s(BALL_STATS.length);
    for (int v : BALL_STATS) {
      o.b(v);
    }
    o.s(0);
    // sounds 0 and 1 loop (x-wav), the rest are tones: note, ms, volume
    int[][] tones = { {}, {}, { 72, 600, 80 }, { 48, 600, 80 }, { 84, 30, 60 }, { 79, 60, 70 }, { 72, 200, 70 },
      { 40, 120, 90 }, { 36, 300, 70 }, { 88, 400, 90 }, { 83, 300, 90 }, { 45, 300, 80 }, { 76, 700, 90 }, { 43, 700, 80 } };
    // Each sound is type 4 (WAV length, data, then a byte 1) for the two tunes, or type 5 (note,
    // duration short, volume) for tones. A short 1, the slot number and a short 0 follow.
    o.s(tones.length);
    for (int slot = 0; slot < tones.length; slot++) {
      if (slot < 2) {
        // Two 16-note tunes; the zeros in the second are rests.
        byte[] wav = slot == 0 ? wav(60, 64, 67, 72, 67, 64, 60, 64, 62, 65, 69, 74, 69, 65, 62, 67)
            : wav(57, 0, 60, 64, 57, 0, 64, 60, 55, 0, 59, 62, 55, 0, 62, 59);
        o.b(4).s(wav.length).raw(wav).b(1);
      } else {
        o.b(5).b(tones[slot][0]).s(tones[slot][1]).b(tones[slot][2]);
      }
      o.s(1).b(slot).s(0);
    }
    write("l", o.bytes());
  }

  /** 8 kHz 8-bit mono square-wave tune, 150 ms per note, 0 = rest. */
  static byte[] wav(int... notes) {
    // 150 ms at 8 kHz is 1200 samples per note, so 16 notes give 19200 samples.
    int rate = 8000, step = rate * 150 / 1000;
    byte[] pcm = new byte[notes.length * step];
    for (int n = 0; n < notes.length; n++) {
      // Equal-tempered pitch from the MIDI note number: 69 is 440 Hz, and 60 is about 261.6 Hz.
      double hz = 440 * StrictMath.pow(2, (notes[n] - 69) / 12.0);
      for (int i = 0; i < step; i++) {
        // Amplitude decays linearly over each note from 36 to 6; rests are silent.
        int level = notes[n] == 0 ? 0 : 30 * (step - i) / step + 6;
        // Square wave: the half-period index (int)(2 hz i / rate) alternates the sign. Samples are
        // unsigned 8-bit around 128.
        pcm[n * step + i] = (byte) (128 + ((int) (2 * hz * i / rate) % 2 == 0 ? level : -level));
      }
    }
    // Standard PCM WAV header: RIFF size 36 + data, a 16-byte fmt chunk, format 1, one channel,
    // the sample rate, a byte rate equal to the rate, block align 1 and 8 bits.
    return new Out().ascii("RIFF").le(36 + pcm.length, 4).ascii("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2).le(rate, 4)
        .le(rate, 4).le(1, 2).le(8, 2).ascii("data").le(pcm.length, 4).raw(pcm).bytes();
  }

  static BufferedImage logo() {
    BufferedImage b = canvas(200, 30);
    Graphics2D g = gfx(b);
    Font f = font("DejaVu Sans", Font.BOLD, 26);
    // Centres the word; the dark copy 2 pixels right and down forms a drop shadow.
    int x = (200 - g.getFontMetrics(f).stringWidth("BOWLING")) / 2;
    text(g, 0x401000, f, "BOWLING", x + 2, 27);
    text(g, 0xFF9020, f, "BOWLING", x, 25);
    return b;
  }

  static BufferedImage titlePicture(boolean second) {
    BufferedImage b = canvas(96, 200);
    Graphics2D g = gfx(b);
    rect(g, second ? 0x402030 : 0x203050, 0, 0, 96, 200);
    if (second) {
      // At s = 3 each pin rises 90 pixels from row 120; the single pin at s = 5 reaches from row
      // 180 up to row 30.
      pin(g, 30, 120, 3);
      pin(g, 66, 120, 3);
      ball(g, 0x3070E0, 18, 130, 60);
    } else {
      pin(g, 48, 180, 5);
    }
    return b;
  }

  static BufferedImage arrows() {
    // tiles as 1x2 (up, down) and as 2x1 (previous, next)
    BufferedImage b = canvas(16, 16);
    Graphics2D g = gfx(b);
    poly(g, 0xFFD040, 8, 0, 13, 5, 3, 5);
    poly(g, 0xFFD040, 8, 16, 13, 11, 3, 11);
    poly(g, 0xFFD040, 0, 8, 5, 3, 5, 13);
    poly(g, 0xFFD040, 16, 8, 11, 3, 11, 13);
    return b;
  }

  /**
   * Each string is a 4-wide, 7-high digit read row by row, where '#' is lit.
   */
  static final String[] DIGITS_4X7 = { ".##.#..##..##..##..##..#.##.", "..#..##...#...#...#...#..###",
    ".##.#..#...#..#..#..#...####", "###....#...#.##....#...####.", "#..##..##..#####...#...#...#",
    "#####...###....#...##..#.##.", ".##.#...#...###.#..##..#.##.", "####...#..#...#..#...#...#..",
    ".##.#..##..#.##.#..##..#.##.", ".##.#..##..#.###...#...#.##." };

  /** 11 tiles of w x h: digits 0-9 (4x7 glyphs, doubled sideways when bold) and a blank. */
  static BufferedImage digits(int w, int h, boolean bold, int rgb) {
    // Tile d starts at x = d w, and glyphs are bottom-aligned by h - 7; tile 10 stays blank.
    BufferedImage b = canvas(11 * w, h);
    for (int d = 0; d < 10; d++) {
      for (int k = 0; k < 28; k++) {
        if (DIGITS_4X7[d].charAt(k) == '#') {
          for (int x = 0; x <= (bold ? 1 : 0); x++) {
            // Bold draws each lit pixel twice side by side, making digits 5 wide.
            b.setRGB(d * w + k % 4 + x, k / 4 + h - 7, 0xff000000 | rgb);
          }
        }
      }
    }
    return b;
  }

  /**
   * Each string is 3 wide and 5 high, read row by row, where '1' is lit.
   */
  static final String[] DIGITS_3X5 = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
    "101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111" };

  /** Score marks: 3x6 digits at x = 3d, then 5x6 spare '/', strike 'X' and miss '-' at 30, 35, 40. */
  static BufferedImage marks() {
    BufferedImage b = canvas(45, 6);
    for (int d = 0; d < 10; d++) {
      for (int k = 0; k < 15; k++) {
        if (DIGITS_3X5[d].charAt(k) == '1') {
          // Digits occupy rows 1-5, leaving row 0 blank.
          b.setRGB(3 * d + k % 3, 1 + k / 3, 0xFFFFFFFF);
        }
      }
    }
    for (int y = 0; y < 6; y++) {
      // x falls from 4 at the top to 0 at row 5, so the spare stroke runs from top right to bottom
      // left. Mirrored by 39 - x, it forms the strike cross.
      int x = 4 - y * 4 / 5;
      b.setRGB(30 + x, y, 0xFFFFFFFF);
      b.setRGB(35 + x, y, 0xFFFFE040);
      b.setRGB(39 - x, y, 0xFFFFE040);
    }
    // The miss mark is a three-pixel dash on row 3.
    for (int x = 41; x < 44; x++) {
      b.setRGB(x, 3, 0xFFFFFFFF);
    }
    return b;
  }

  static BufferedImage softKeys() {
    BufferedImage b = canvas(42, 14);
    Graphics2D g = gfx(b);
    // Three 14x14 buttons, each a grey frame with a dark face; a pause sign, a ball and a tick are
    // then drawn on them in turn.
    for (int k = 0; k < 3; k++) {
      rect(g, 0x606060, 14 * k, 0, 14, 14);
      rect(g, 0x303030, 14 * k + 1, 1, 12, 12);
    }
    rect(g, 0xFFFFFF, 4, 3, 2, 8);
    rect(g, 0xFFFFFF, 8, 3, 2, 8);
    ball(g, 0x3070E0, 16, 2, 10);
    poly(g, 0x40E040, 30, 7, 33, 10, 38, 3, 39, 5, 33, 12, 29, 8);
    return b;
  }

  static BufferedImage strip(int w, int h, int fill, int line) {
    BufferedImage b = canvas(w, h);
    Graphics2D g = gfx(b);
    rect(g, fill, 0, 0, w, h);
    // A two-pixel line along the bottom edge.
    rect(g, line, 0, h - 2, w, 2);
    return b;
  }

  /** 12 tiles of 30x36: 0 empty, t+1 the face of character t. */
  static BufferedImage portraits() {
    // 12 tiles x 36 = 432 rows; tile 0 is the placeholder '?'.
    BufferedImage b = canvas(30, 432);
    Graphics2D g = gfx(b);
    rect(g, 0x303030, 0, 0, 30, 36);
    text(g, 0x909090, font("DejaVu Sans", Font.BOLD, 20), "?", 9, 26);
    for (int t = 0; t < 11; t++) {
      int y = 36 * (t + 1);
      rect(g, CHARS[t][3], 0, y, 30, 36);
      // Shirt band beneath the face.
      rect(g, CHARS[t][2], 3, y + 26, 24, 10);
      face(g, t, 1, y + 3, 28, 0);
    }
    return b;
  }

  static BufferedImage pips() {
    BufferedImage b = canvas(16, 8);
    Graphics2D g = gfx(b);
    oval(g, 0xFF9020, 0, 0, 7, 7);
    // A filled pip at x 0 and an empty outlined pip at x 8.
    color(g, 0x808080).drawOval(8, 0, 6, 6);
    return b;
  }

  static BufferedImage trophy() {
    BufferedImage b = canvas(64, 64);
    Graphics2D g = gfx(b);
    color(g, 0xE0B020).drawOval(2, 8, 16, 20);
    color(g, 0xE0B020).drawOval(46, 8, 16, 20);
    poly(g, 0xF0C030, 10, 4, 54, 4, 46, 34, 18, 34);
    rect(g, 0xD0A020, 28, 34, 8, 14);
    rect(g, 0xA07010, 16, 48, 32, 6);
    rect(g, 0x603808, 12, 54, 40, 8);
    pin(g, 32, 30, 1);
    return b;
  }

  static BufferedImage sidePanel() {
    BufferedImage b = canvas(70, 32);
    Graphics2D g = gfx(b);
    rect(g, PANEL, 0, 0, 70, 32);
    rect(g, PANEL_EDGE, 0, 0, 1, 32);
    rect(g, PANEL_EDGE, 65, 0, 1, 32);
    return b;
  }

  /** Speech bubble caps: left 12 px with the tail, right 10 px; rows 0/34 black, 1/33 grey. */
  static BufferedImage bubble() {
    BufferedImage b = canvas(22, 35);
    Graphics2D g = gfx(b);
    poly(g, 0x000000, 0, 28, 8, 20, 8, 27);
    // Layered rounded rectangles give a black outer row, a grey second row and a white inside; the
    // tail polygons sit left of x = 8.
    color(g, 0x000000).fillRoundRect(4, 0, 18, 35, 10, 10);
    color(g, 0xA0A0A0).fillRoundRect(5, 1, 16, 33, 8, 8);
    color(g, 0xFFFFFF).fillRoundRect(6, 2, 14, 31, 6, 6);
    poly(g, 0xFFFFFF, 2, 27, 8, 22, 8, 26);
    // The white fill squares off the inner corners left rounded by the last rounded rectangle.
    rect(g, 0xFFFFFF, 6, 2, 14, 31);
    return b;
  }

  static BufferedImage splashPicture() {
    BufferedImage b = canvas(96, 96);
    Graphics2D g = gfx(b);
    // A ball 80 across, centred in the 96x96 picture.
    ball(g, 0x3070E0, 8, 8, 80);
    return b;
  }

  static BufferedImage splashTop() {
    BufferedImage b = canvas(160, 80);
    Graphics2D g = gfx(b);
    ball(g, 0x203060, 60, 0, 40);
    text(g, 0x203060, font("DejaVu Sans", Font.BOLD, 24), "BOWLING", 22, 72);
    return b;
  }

  static BufferedImage splashBorder() {
    BufferedImage b = canvas(20, 8);
    Graphics2D g = gfx(b);
    rect(g, 0xFF9020, 0, 0, 10, 8);
    rect(g, 0x203060, 10, 0, 10, 8);
    return b;
  }

  // ---------------------------------------------------------------------------------------------
  // Lane: /tour, /v1l, /tr<N>, /v2l, /bg<N>, /ba<N>

  static void writeLane() throws IOException {
    // /tour layout: five sprite-id bytes (0 in the second), the skill table with its count, the
    // replay count and eight pools. Then come three (byte, sprite id) pairs, a zero short, and per
    // level the stage, arena, opponent sprite, two ball types and a zero short.
    Out o = new Out().b(SPR_PIN_ICONS).b(0).b(SPR_PIN_SLOTS).b(SPR_BALL).b(SPR_PINS).s(SKILL.length);
    for (int s : SKILL) {
      o.b(s);
    }
    o.b(REPLAYS);
    for (int pool = 0; pool < 8; pool++) { // miss, hit, spare, strike, double, turkey, split, bonus
      // Pool k holds one replay, replay k.
      o.s(1).b(pool);
    }
    o.s(3).b(0).b(SPR_SIDE).b(1).b(SPR_EXTRA).b(2).b(SPR_ACTORS);
    o.s(0);
    for (int level = 0; level < LEVELS; level++) {
      // Levels 0-9 use actor sprites 1-10 as opponents.
      o.b(TOUR_STAGE[level]).b(TOUR_ARENA[level]).b(SPR_ACTORS + level + 1).b(TOUR_BALL[level]).b(TOUR_ALT_BALL[level]).s(0);
    }
    write("tour", o.bytes());

    // lane (slot 8): left half of the near lane, frame = stage recolours the surround
    int w = 120, h = 150;
    // Rows map to screen rows 170-319, covering only the lane's left half.
    byte[] px = new byte[w * h];
    for (int r = 0; r < h; r++) {
      int y = 170 + r;
      // Half the lane width grows linearly down the screen: 150 at y = 314 and about 30 at y =
      // 170. edge is the lane's left edge, and gutter is a fifth of the half width.
      double half = (300 - 1.663 * (314 - y)) / 2, edge = 120 - half, gutter = half * 0.2;
      for (int x = 0; x < w; x++) {
        double cx = x + 0.5;
        // Role is the palette index: 0 surround, 1 gutter, 2 wood, 3 a dark line on rows 312-314,
        // 4 the light area below, 5 aiming arrows.
        int role = cx < edge - gutter ? 0 : cx < edge ? 1 : y >= 312 && y < 315 ? 3 : y >= 315 ? 4 : 2;
        for (int k = 1; k < 4 && role == 2; k++) {
          // Three arrows sit at quarters of the half width from the edge, starting at row 250.
          // There half is about 96.8 and edge 23.2, so tips fall near x = 47, 72 and 96, widening
          // a third of a pixel per row for 8 rows.
          double ax = edge + half * k / 4, ay = 250;
          if (y >= ay && y < ay + 8 && Math.abs(cx - ax) < (y - ay) / 3 + 0.5) {
            role = 5; // aiming arrows
          }
        }
        px[r * w + x] = (byte) role;
      }
    }
    byte[][] lanes = new byte[STAGES][];
    for (int s = 0; s < STAGES; s++) {
      // Only entry 0, the surround, changes with the stage, so pixels and IDAT stay equal and each
      // frame patches at most three PLTE bytes and the CRC.
      lanes[s] = png(w, h, new int[] { 0xff000000 | STAGE[s][0], 0xff000000 | GUTTER, 0xff000000 | WOOD,
        0xff402010, 0xffE6C08A, 0xff000000 | WOOD_DARK }, px, false);
    }
    // frames() keeps stage 0 whole and the other five stages as patches.
    write("v1l", frames(lanes));

    for (int s = 0; s < STAGES; s++) {
      int[] c = STAGE[s];
      BufferedImage wall = canvas(120, 40);
      Graphics2D g = gfx(wall);
      rect(g, c[1], 0, 0, 120, 40);
      rect(g, c[2], 0, 6, 120, 2);
      rect(g, c[2], 0, 33, 120, 7);
      rect(g, c[1], 0, 35, 120, 2);
      BufferedImage deck = canvas(120, 30);
      g = gfx(deck);
      rect(g, c[1], 0, 0, 120, 30);
      rect(g, c[0], 60, 4, 60, 26);
      rect(g, PIT, 86, 8, 34, 22);
      poly(g, WOOD, 92, 30, 120, 30, 120, 24, 98, 24);
      // /tr<N>, with N = stage + 1: the wall, then the deck, as two image entries.
      write("tr" + (s + 1), new Out().raw(image(png(wall))).raw(image(png(deck))).bytes());

      BufferedImage back = canvas(240, 60);
      g = gfx(back);
      rect(g, c[3], 0, 0, 240, 60);
      rect(g, c[2], 0, 56, 240, 4);
      int d = c[4];
      // The backdrop decoration cycles with the stage: bars, a ball, or a diamond.
      switch (s % 3) {
        case 0: rect(g, d, 70, 12, 100, 4); rect(g, d, 70, 24, 100, 4); rect(g, d, 70, 36, 100, 4); break;
        case 1: ball(g, d, 100, 8, 40); break;
        default: poly(g, d, 120, 6, 150, 30, 120, 54, 90, 30);
      }
      pin(g, 86, 50, 1);
      pin(g, 154, 50, 1);
      write("bg" + (s + 1), image(png(back)));
    }

    // pit view: deck (10), masking panel behind the pins (21), front strip (23)
    BufferedImage pit = deckView(230, 58), front = deckView(32, 288);
    // pit covers screen rows 58-287 and front covers rows 288-319 of the same deck projection; the
    // mask is a plain panel with two lighter stripes.
    BufferedImage mask = canvas(120, 40);
    Graphics2D g = gfx(mask);
    rect(g, 0x202830, 0, 0, 120, 40);
    rect(g, 0x506070, 0, 10, 120, 3);
    rect(g, 0x506070, 0, 36, 120, 4);
    // /v2l: deck, mask and front strip, in that order.
    write("v2l", new Out().raw(image(png(pit))).raw(image(png(mask))).raw(image(png(front))).bytes());

    for (int a = 0; a < ARENAS; a++) {
      int[] c = ARENA[a];
      Out ba = new Out();
      BufferedImage meter = canvas(16, 100), fill = canvas(16, 100);
      g = gfx(meter);
      // Meter: the frame colour around a dark inside, with tick marks every 10 rows on the left.
      rect(g, c[0], 0, 0, 16, 100);
      rect(g, 0x202020, 2, 2, 12, 96);
      for (int y = 10; y < 100; y += 10) {
        rect(g, 0x606060, 2, y, 3, 1);
      }
      g = gfx(fill);
      rect(g, c[1], 2, 2, 12, 96);
      rect(g, 0xFFFF80, 2, 2, 12, 12);
      BufferedImage marker = canvas(12, 10);
      g = gfx(marker);
      // Marker: a black triangle with the arena's aim colour inset.
      poly(g, 0x000000, 0, 0, 12, 0, 6, 10);
      poly(g, c[2], 2, 1, 10, 1, 6, 8);
      ba.raw(image(png(meter))).raw(image(png(fill))).raw(image(png(marker)));
      for (int k = 0; k < 4; k++) {
        BufferedImage bar = canvas(80, 10);
        g = gfx(bar);
        // Bars 0 and 1 are framed bars whose dark inner strip starts at x 0 or 2; bars 2 and 3 are
        // spin fills, also offset by 0 or 2.
        if (k < 2) {
          rect(g, c[0], 0, 0, 80, 10);
          rect(g, 0x202020, k == 0 ? 0 : 2, 2, 78, 6);
        } else {
          rect(g, c[3], k == 2 ? 0 : 2, 2, 78, 6);
        }
        ba.raw(image(png(bar)));
      }
      write("ba" + (a + 1), ba.bytes());
    }
  }

  /** Left half of the pin deck seen from the foul line, h rows starting at screen row top. */
  static BufferedImage deckView(int h, int top) {
    BufferedImage b = canvas(120, h);
    for (int r = 0; r < h; r++) {
      int y = top + r;
      // The lane edge moves 0.093 pixels right per row up the screen. At y = 100 the edge is about
      // 40.5, so x below 22.5 is floor and the next 18 pixels are gutter. Rows above 73 are pit
      // and the rest are wood.
      double edge = 20 + 0.093 * (320 - y);
      for (int x = 0; x < 120; x++) {
        double cx = x + 0.5;
        int c = cx < edge - 18 ? 0x5A4A3A : cx < edge ? GUTTER : y < 73 ? PIT : WOOD;
        b.setRGB(x, r, 0xff000000 | c);
      }
    }
    return b;
  }

  // ---------------------------------------------------------------------------------------------
  // Replays: /lcd<id>, 64x16 one bit per pixel

  static final String[] REPLAY_WORDS = { "MISS", "HIT", "SPARE", "STRIKE", "DOUBLE", "TURKEY", "SPLIT", "BONUS" };
  // pins left standing after the ball arrives (bit = pin), per replay
  static final int[] REPLAY_LEFT = { 0x3FF, 0x0C8, 0, 0, 0, 0, 0x240, 0 };

  static void writeReplays() throws IOException {
    Font f = font("DejaVu Sans Condensed", Font.BOLD, 13);
    for (int id = 0; id < REPLAYS; id++) {
      List<int[]> shapes = new ArrayList<>();
      Out headers = new Out();
      int frameCount = 0;
      for (int k = 0; k < 22; k++) {
        BufferedImage b = canvas(64, 16);
        Graphics2D g = gfx(b);
        if (k < 12) {
          // Frames 0-9 show the full rack, frames 10 and 11 the pins left for this replay, and
          // frames 12 on the word.
          int standing = k < 10 ? 0x3FF : REPLAY_LEFT[id];
          for (int p = 0; p < 10; p++) {
            // The rack is turned sideways: rows run left to right from x = 54, and half-steps
            // become 2 pixels vertically. Standing pins are 1x2 and fallen ones 3x1.
            int x = 54 + RACK_ROW[p] * 3, y = 7 + RACK_X[p] * 2;
            rect(g, 0xFFFFFF, x, y, (standing >> p & 1) != 0 ? 1 : 3, (standing >> p & 1) != 0 ? 2 : 1);
          }
          // The ball moves 5 pixels per frame and stops at x 48. In the miss replay it also drifts
          // down to row 15 by frame 11.
          int bx = Math.min(k * 5, 48), by = id == 0 ? 5 + k * 10 / 11 : 5;
          oval(g, 0xFFFFFF, bx, by, 6, 6);
        } else {
          text(g, 0xFFFFFF, f, REPLAY_WORDS[id], (64 - g.getFontMetrics(f).stringWidth(REPLAY_WORDS[id])) / 2, 14);
        }
        int[] bits = new int[32];
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 64; x++) {
            // A pixel is lit when its blue channel is above 128, and transparent pixels read 0.
            // Each row is two ints with the leftmost pixel in the top bit, so x = 40 sets bit 23
            // of the second int.
            if ((b.getRGB(x, y) & 0xff) > 128) {
              bits[2 * y + x / 32] |= 1 << (31 - x % 32);
            }
          }
        }
        int shape = shapes.size();
        // Frames 0-12 get their own shapes, 13 in all; frames 13-21 reuse shape 12, the word.
        if (k <= 12) {
          shapes.add(bits);
        } else {
          shape = shapes.size() - 1;
        }
        // the word blinks by inverting every other frame near the end
        boolean invert = k >= 16 && k % 2 == 1;
        // Frame header: bit 31 inverts the frame and bits 16 and up hold the shape index; frames
        // 17, 19 and 21 are inverted.
        headers.i((invert ? 0x80000000 : 0) | shape << 16);
        frameCount++;
      }
      // /lcd<id> layout: a zero int, width 64, height 16, a byte 1, the shape count, the frame
      // count (22), the frame headers, then 32 ints per shape.
      Out o = new Out().i(0).s(64).s(16).b(1).b(shapes.size()).s(frameCount).raw(headers.bytes());
      for (int[] s : shapes) {
        for (int v : s) {
          o.i(v);
        }
      }
      write("lcd" + id, o.bytes());
    }
  }
}
