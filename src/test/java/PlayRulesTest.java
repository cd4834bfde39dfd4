import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The "op" save record, written by the running game and read back by its next start. */
public class PlayRulesTest {
    private Phone phone;

    @Before
    public void mainMenu() throws Exception {
        phone = Phone.firstStart();
        phone.press(Phone.RIGHT_SOFT);
    }

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void saveRecordBringsBackEverySlotAndTheHighScoresAtTheNextStart() throws Exception {
        byte[] longSlot = new byte[300];
        for (int i = 0; i < longSlot.length; i++) {
            longSlot[i] = (byte) i;
        }
        // Slot 0 empty; slot 1 long enough that the coding key runs through all its values.
        byte[][] slots = {null, longSlot, {5, -1, 0, 127, -128}, null, {42}};
        long[] scores = {900, 500, 20, 0, 0};
        String[] names = {"Ann", "Bob", "Cid", null, null};
        Object canvas = phone.get("GameCanvas.instance");
        Phone.write(canvas, "saveSlots", slots);
        Phone.write(canvas, "scoreValues", scores);
        Phone.write(canvas, "scoreNames", names);
        phone.call(canvas, "saveGame");

        phone = phone.restart();
        canvas = phone.get("GameCanvas.instance");
        assertArrayEquals(slots, (byte[][]) Phone.read(canvas, "saveSlots"));
        assertArrayEquals(scores, (long[]) Phone.read(canvas, "scoreValues"));
        assertArrayEquals(new String[] {"Ann", "Bob", "Cid", "", ""}, (String[]) Phone.read(canvas, "scoreNames"));
    }
}
