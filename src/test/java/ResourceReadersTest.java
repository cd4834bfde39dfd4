/*
 * Feeds GMIDlet's static resource readers small streams built with Bytes and checks what lands in
 * the shared static tables: images, imageFlags, entryData, sounds, and the font metrics. Most
 * streams put an END byte after the entry, and assertAtEnd reads it to prove the reader consumed
 * exactly its entry and no more. initImages sizes the image tables before the image readers write
 * into them. One test also plays two read sounds in turn and checks how the current player is
 * handled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** GMIDlet's readers of the resource files, fed with small files written here, and the sounds they give played. */
public class ResourceReadersTest {
    /**
     * Pure colours, so one masked pixel is enough to tell which image or patched frame is showing.
     */
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;
    private static final int BLUE = 0x0000ff;
    /**
     * A sentinel byte that no reader should consume.
     */
    private static final int END = 0x7e;

    @BeforeClass
    public static void device() {
        Phone.device();
    }

    /**
     * Reads the top-left pixel and drops alpha, so the result compares directly against the RGB
     * constants.
     */
    private static int colour(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** A frame record: the bytes that turn one PNG into another of the same size, as patches. */
    private static Bytes patches(Bytes entry, byte[] from, byte[] to) throws IOException {
        // Both PNGs must have the same length, since only from's length is walked; each differing
        // byte becomes a two-byte offset plus the new byte.
        Bytes patches = new Bytes();
        int count = 0;
        for (int offset = 0; offset < from.length; offset++) {
            if (from[offset] != to[offset]) {
                patches.shorts(offset).bytes(to[offset]);
                count++;
            }
        }
        // The patch count is written as a single byte ahead of the patches.
        return entry.bytes(count).raw(patches.array());
    }

    private static void assertAtEnd(DataInputStream in) throws IOException {
        assertEquals("the reader stops at the end of its entry", END, in.readByte());
    }

    @Test
    public void readStringArrayReadsOneSection() throws IOException {
        // A section is a short count followed by that many UTF strings; reading twice shows the
        // reader stops at its section's end.
        DataInputStream in = new Bytes().shorts(2).utf("Play", "Hrát").shorts(1).utf("next").in();

        assertArrayEquals(new String[] {"Play", "Hrát"}, GMIDlet.readStringArray(in));
        assertArrayEquals(new String[] {"next"}, GMIDlet.readStringArray(in));
    }

    @Test
    public void readImageFillsItsSlotOrEmptiesIt() throws IOException {
        GMIDlet.initImages(4, 2);
        GMIDlet.images[1] = Image.createImage(1, 1);
        // Slot 0's entry is a leading byte (9) then a length-prefixed PNG; slot 1's entry is a
        // zero byte and a zero short, which clears the image put there just before.
        DataInputStream in = new Bytes().bytes(9).block(Bytes.png(3, 2, RED)).bytes(0).shorts(0).bytes(END).in();

        Image image = GMIDlet.readImage(in, 0);
        assertSame(image, GMIDlet.images[0]);
        assertEquals(3, GMIDlet.getImageWidth(0));
        assertEquals(RED, colour(image));
        assertNull("an empty entry leaves no image", GMIDlet.readImage(in, 1));
        assertNull(GMIDlet.images[1]);
        assertAtEnd(in);
    }

    @Test
    public void loadFramesPatchesEachFrameFromTheBaseImage() throws IOException {
        byte[] red = Bytes.png(1, 1, RED);
        byte[] green = Bytes.png(1, 1, GREEN);
        byte[] blue = Bytes.png(1, 1, BLUE);
        // Flags 0x2|0x4 mean a red base PNG, a frame count of 4 and four patch sets, each diffed
        // against the red base rather than the previous frame.
        Bytes entry = new Bytes().bytes(0x2 | 0x4).block(red).shorts(4);
        patches(patches(patches(entry, red, green), red, blue), red, green).bytes(END);
        GMIDlet.initImages(2, 10);

        DataInputStream in = entry.in();
        GMIDlet.loadFrames(in, 2, -1);
        assertEquals(RED, colour(GMIDlet.images[2]));
        assertEquals(GREEN, colour(GMIDlet.images[3]));
        assertEquals("frame 2 is the base with its own patches only", BLUE, colour(GMIDlet.images[4]));
        assertEquals(GREEN, colour(GMIDlet.images[5]));
        assertEquals("four frames, flag 0x4", (byte) 0x84, GMIDlet.imageFlags[2]);
        assertAtEnd(in);

        in = entry.in();
        // With 2 as the third argument, only frame 2 (blue) is built, into slot 7, leaving slot 8
        // empty; the whole entry is still consumed.
        GMIDlet.loadFrames(in, 7, 2);
        assertEquals(BLUE, colour(GMIDlet.images[7]));
        assertNull(GMIDlet.images[8]);
        assertAtEnd(in);

        in = new Bytes().bytes(0).block(green).bytes(END).in();
        GMIDlet.loadFrames(in, 9, 1);
        assertEquals("without flag 0x2 there is one frame", GREEN, colour(GMIDlet.images[9]));
        assertEquals(1, GMIDlet.imageFlags[9]);
        assertAtEnd(in);
    }

    @Test
    public void readEntryDataTagsEveryTileWithItsGroupsImage() throws IOException {
        // The first short, 4, gives five bytes per tile and sizes entryData to 20, so the unused
        // fourth tile stays zero. Each group lists its tiles after an image byte, and every
        // four-byte tile is followed by a tag that follows that byte: image 3 gives 45 and image 5
        // gives 47.
        DataInputStream in = new Bytes().shorts(4, 2)
                .shorts(2).bytes(3, 1, 2, 3, 4, 200, 201, 7, 8)
                .shorts(1).bytes(5, 9, 10, 11, 12).bytes(END).in();

        GMIDlet.readEntryData(in);

        assertArrayEquals(new byte[] {1, 2, 3, 4, 45, (byte) 200, (byte) 201, 7, 8, 45, 9, 10, 11, 12, 47, 0, 0, 0, 0, 0},
                GMIDlet.entryData);
        assertAtEnd(in);
    }

    @Test
    public void readSoundsFillsTheSlotsOfEachSoundUntilAnUnknownType() throws IOException {
        // Type 4 is length-prefixed media bytes plus a type byte, stored as one array shared by
        // the slots listed (0 and 1). Type 5 stores three values as a short array in slot 7. The
        // type 9 byte ends reading, so the last record never fills slot 8.
        DataInputStream in = new Bytes().shorts(4)
                .bytes(4).shorts(2).bytes('M', 'T', 0).shorts(2).bytes(0, 1).shorts(0)
                .bytes(5, 60).shorts(200).bytes(50).shorts(1).bytes(7).shorts(0)
                .bytes(9)
                .bytes(5, 62).shorts(100).bytes(50).shorts(1).bytes(8).shorts(0).in();

        GMIDlet.readSounds(in);

        assertArrayEquals("the media bytes and the audio type", new byte[] {'M', 'T', 0}, (byte[]) GMIDlet.sounds[0]);
        assertSame(GMIDlet.sounds[0], GMIDlet.sounds[1]);
        assertArrayEquals(new short[] {60, 200, 50}, (short[]) GMIDlet.sounds[7]);
        assertNull("reading stops at an unknown type", GMIDlet.sounds[8]);
        assertEquals(14, GMIDlet.sounds.length);
    }

    @Test
    public void aOneShotSoundThatHasEndedIsClosedWhenTheNextPlays() throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // A minimal valid WAVE file: eight silent frames at 8000 Hz, 8-bit signed mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8]), new AudioFormat(8000, 8, 1, true, false), 8),
                AudioFileFormat.Type.WAVE, wav);
        // Sound 4 a wave (audio subtype 1) played once, sound 5 a tone.
        GMIDlet.readSounds(new Bytes().shorts(2).bytes(4).shorts(wav.size()).raw(wav.toByteArray()).bytes(1)
                .shorts(1).bytes(4).shorts(0)
                .bytes(5, 60).shorts(100).bytes(50).shorts(1).bytes(5).shorts(0).in());
        GMIDlet.soundFlags = 3;

        // Playing the wave leaves currentPlayer set; once the tone plays, the ended one-shot
        // player is closed and the field cleared.
        GMIDlet.playSound(4);
        assertNotNull(GMIDlet.currentPlayer);
        GMIDlet.playSound(5);
        assertNull("the wave's player is closed", GMIDlet.currentPlayer);
    }

    @Test
    public void readFontsGivesWidthsAndLineHeightsOfEachFont() throws IOException {
        // Font 0: capitals only, a width per glyph and 1 px between letters; every kind of property.
        byte[] widths = new byte[27];
        // Widths cycle 4, 5, 6 over the 27 glyphs.
        for (int glyph = 0; glyph < widths.length; glyph++) {
            widths[glyph] = (byte) (4 + glyph % 3);
        }
        Bytes fonts = new Bytes().utf("É").utf("E").block(new byte[] {2}).shorts(0).shorts(2)
                .block(Bytes.png(200, 10, 0)).utf("!").shorts(9)
                .bytes(0, 1).bytes(1).block(widths).bytes(2, 1).bytes(3).block(new byte[] {5, 6})
                .bytes(4, 2).bytes(5, 1).bytes(6, 2).bytes(7, 3).bytes(8, 0)
                // Font 1: both cases, one width for all: 3 px, from an image 3 * (52 + 2) wide.
                .block(Bytes.png(162, 5, 0)).utf("{}").shorts(0);

        GMIDlet.readFonts(fonts.in());

        // Traced: 'A' is glyph 0 (4), 'a' is read as 'A' (4), and '!' is glyph 26 (26 % 3 = 2, so
        // 6), each plus 1, giving 17.
        assertEquals("A, a as A, the special '!' at 26, each plus 1", (4 + 1) + (4 + 1) + (6 + 1),
                GMIDlet.stringWidth(0, "Aa!"));
        assertEquals("É is measured as E", 5 + 1, GMIDlet.stringWidth(0, "É"));
        // All five characters, the space and braces included, measure 3 px with no gap between
        // letters.
        assertEquals(5 * 3, GMIDlet.stringWidth(1, "Ab{ z"));
        // 10 + 10/4 = 12 and 5 + 5/2 = 7: each image height plus a quarter or a half of it.
        assertEquals(10 + 10 / 4, GMIDlet.lineHeight(0));
        assertEquals(5 + 5 / 2, GMIDlet.lineHeight(1));
    }
}
