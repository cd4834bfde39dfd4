/*
 * Checks what the game keeps between runs. It covers how insertScore places a result in the
 * five-entry high-score table, how a tour's state round-trips through Game.saveState, loadState
 * and readSaveInfo, and how loadPrefs reads the "pl" record of player names and pictures or falls
 * back to defaults. It also checks that GameCanvas.encode and decode invert each other for every
 * key, shift and byte value. The class setup fills the static GameCanvas tables that readSaveInfo
 * and loadPrefs read, so the tests share those statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the game keeps: the high-score table, a tour's save state, the player names ("pl"), the save slots' coding. */
public class RecordsTest {

    /**
     * Runs once before any test; the names "opponent N" let each assertion show which level's
     * character a listing or default used.
     */
    @BeforeClass
    public static void phone() {
        Phone.device();
        GameCanvas.characterNames = new String[11];
        for (int level = 0; level < 11; level++) {
            GameCanvas.characterNames[level] = "opponent " + level;
        }
        // Only label 32 is set, and the tour listing's "Score: 1234" line is built from it.
        GameCanvas.labels = new String[65];
        GameCanvas.labels[32] = "Score";
        GameCanvas.levelCount = 10;
    }

    /**
     * Each test that needs an instance builds a fresh canvas, so tables written into one do not
     * leak into another.
     */
    private static GameCanvas canvas() {
        return new GameCanvas(new GMIDlet());
    }

    @Test
    public void insertScoreKeepsTheFiveBestInOrder() {
        GameCanvas canvas = canvas();
        Phone.write(canvas, "scoreValues", new long[] {50, 30, 0, 0, 0});
        Phone.write(canvas, "scoreNames", new String[] {"Ann", "Bob", null, null, null});
        Phone.write(canvas, "playerName", "Cid");

        // Traced from {50,30,0,0,0}: 40 lands at 1 giving {50,40,30,0,0}, a second 40 goes below
        // the first at 2, 20 beats the trailing 0 at 4, 10 and 0 do not beat 20, and 60 takes 0
        // and pushes 20 out.
        assertEquals(1, canvas.insertScore(40));
        assertEquals("a tie goes below", 2, canvas.insertScore(40));
        assertEquals(4, canvas.insertScore(20));
        assertEquals("not better than the fifth", -1, canvas.insertScore(10));
        assertEquals(-1, canvas.insertScore(0));
        assertEquals(0, canvas.insertScore(60));

        assertArrayEquals(new long[] {60, 50, 40, 40, 30}, (long[]) Phone.read(canvas, "scoreValues"));
        assertArrayEquals(new String[] {"Cid", "Ann", "Cid", "Cid", "Bob"}, (String[]) Phone.read(canvas, "scoreNames"));
    }

    @Test
    public void saveStateGivesBackTheTourAndItsListing() throws IOException {
        GameCanvas.saveVersion = 0;
        GameCanvas.scoreBase = 1234;
        GameCanvas.currentLevel = 3;
        GameCanvas.difficulty = 2;
        GameCanvas.selectedOption = 1;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Game.saveState(new DataOutputStream(saved));
        // A null stream starts a new tour and sets currentLevel back to 0, so the later load
        // proves its values come from the saved bytes.
        Game.loadState(null);
        assertEquals("no tour loaded: a new one", 0, GameCanvas.currentLevel);

        // readSaveInfo fills this two-line buffer: the saved level's character name, then the
        // score line.
        String[] lines = new String[2];
        assertEquals(0, Game.readSaveInfo(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), lines));
        assertArrayEquals(new String[] {"opponent 3", "Score: 1234"}, lines);
        Game.loadState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(1234, GameCanvas.scoreBase);
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(1, GameCanvas.selectedOption);

        // At level 9 with option 0, the listing names character 10 rather than 9.
        GameCanvas.currentLevel = 9;
        GameCanvas.selectedOption = 0;
        saved.reset();
        Game.saveState(new DataOutputStream(saved));
        Game.readSaveInfo(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), lines);
        assertEquals("the final's other opponent", "opponent 10", lines[0]);
    }

    @Test
    public void playerNamesComeBackFromTheirRecordOrFromTheDefaults() throws Exception {
        // With no "pl" store, loadPrefs uses characters 9 and 10 with pictures 10 and 0 and writes
        // that record; its bytes are kept for the comparison at the end.
        deleteNames();
        canvas().loadPrefs();
        assertArrayEquals(new String[] {"opponent 9", "opponent 10"}, (String[]) Phone.read(GameCanvas.class, "playerNames"));
        assertArrayEquals("the pictures", new byte[] {10, 0}, (byte[]) Phone.read(GameCanvas.class, "playerTiles"));

        RecordStore names = RecordStore.openRecordStore("pl", false);
        byte[] record = names.getRecord(1);
        names.closeRecordStore();
        deleteNames();
        GameCanvas canvas = canvas();
        // Layout as written here: a count byte, then for each player a UTF name and a picture
        // byte.
        canvas.writeRecord("pl", new Bytes().bytes(3).utf("Kim").bytes(4).utf("Ivo").bytes(7).utf("Eva").bytes(2).array());
        canvas.loadPrefs();
        assertArrayEquals(new String[] {"Kim", "Ivo", "Eva"}, (String[]) Phone.read(GameCanvas.class, "playerNames"));
        assertArrayEquals(new byte[] {4, 7, 2}, (byte[]) Phone.read(GameCanvas.class, "playerTiles"));
        // The count claims three players but only one follows, so loadPrefs discards the whole
        // record, uses the defaults and rewrites a byte-equal default record.
        canvas.writeRecord("pl", new Bytes().bytes(3).utf("Kim").bytes(4).array());
        canvas.loadPrefs();
        assertArrayEquals("a broken record gives the defaults", new String[] {"opponent 9", "opponent 10"},
                (String[]) Phone.read(GameCanvas.class, "playerNames"));
        names = RecordStore.openRecordStore("pl", false);
        assertArrayEquals("and they are written back", record, names.getRecord(1));
        names.closeRecordStore();
    }

    /**
     * Deleting a store that does not exist throws, which is ignored so each test starts without
     * "pl".
     */
    private static void deleteNames() {
        try {
            RecordStore.deleteRecordStore("pl");
        } catch (Exception e) {
            // there was none
        }
    }

    @Test
    public void saveSlotBytesDecodeToWhatWasEncoded() {
        // saveGame's key runs over the whole byte range and its shift over 0..7; run() decodes with
        // the same sequence read back as signed bytes.
        for (int key = -128; key < 128; key++) {
            for (int shift = 0; shift < 8; shift++) {
                for (int value = -128; value < 128; value++) {
                    // The encoded value is cut to a byte as it would be stored, and the decoded
                    // result is compared as a signed byte; 256 keys × 8 shifts × 256 values gives
                    // 524,288 checks.
                    byte stored = (byte) GameCanvas.encode(key, shift, value);
                    assertEquals(key + "/" + shift, value, (byte) GameCanvas.decode(key, shift, stored));
                }
            }
        }
    }
}
