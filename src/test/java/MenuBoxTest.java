import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** MenuBox's text field, typed by multi-tap as on the new-name screen, its line wrapping and its layout. */
public class MenuBoxTest {
    /** The key codes of /l for MicroEmulator's keypad. */
    private static final byte[] KEYS = {-6, -7, 0, -5, -5, 0, 35, -1, -2, -3, -4, -6, -7, -8, 42};

    private MenuBox box;
    private StringBuffer name;

    @BeforeClass
    public static void phone() throws IOException {
        Phone.device();
        System.arraycopy(KEYS, 0, GMIDlet.keyCodes, 0, KEYS.length);
        GameCanvas.labels = new String[65];
        for (int i = 0; i < GameCanvas.labels.length; i++) {
            GameCanvas.labels[i] = "label " + i;
        }
        MenuBox.canvas = new GameCanvas(new GMIDlet());
        // Three fonts, both cases, every glyph 4 px wide: 208 / 50 = 4; font 1 is the tallest.
        byte[] small = Bytes.png(208, 5, 0);
        GMIDlet.readFonts(new Bytes().utf("", "").shorts(0, 0, 3).block(small).utf("").shorts(0)
                .block(Bytes.png(208, 10, 0)).utf("").shorts(0).block(small).utf("").shorts(0).in());
        GMIDlet.graphics = Image.createImage(240, 320).getGraphics();
    }

    /** A focused, empty name field, opened for typing with select ('2' and '8' would move the focus). */
    @Before
    public void nameField() {
        box = new MenuBox(230, 320, -1, -1);
        name = new StringBuffer();
        box.appendItem(10, name, 2);
        box.refreshFocus();
        box.handleKey(-5);
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            box.handleKey(key);
        }
    }

    /** What the screen does between key presses: it draws, and commits a letter left alone for a second. */
    private void idle() {
        Phone.pause(1100);
        box.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void repeatedPressesCycleTheLettersOfAKeyThenItsDigit() {
        type("554446");
        assertEquals("another key starts the next letter at once", "KIM", name.toString());

        nameField();
        type("2222");
        assertEquals("after A, B, C comes the digit", "2", name.toString());
        type("2");
        assertEquals("A", name.toString());

        nameField();
        type("7777");
        assertEquals("7 carries four letters", "S", name.toString());
    }

    @Test
    public void sameKeyStartsANewLetterAfterASecondAndNamesStopAtSevenLetters() {
        type("2");
        idle();
        type("2");
        assertEquals("AA", name.toString());

        nameField();
        type("23456789");
        assertEquals("ADGJMPT", name.toString());
    }

    @Test
    public void hashSwitchesCaseClearDeletesAndBackRestoresTheName() {
        type("2#3");
        assertEquals("Ad", name.toString());
        idle();
        box.handleKey(-8);
        assertEquals("clear deletes the last letter", "A", name.toString());

        box.handleKey(-5);
        type("46");
        box.handleKey(-7);
        assertEquals("back leaves the name as it was", "A", name.toString());
    }

    @Test
    public void itemsAndTheBottomLabelTakeTheRoomThatTheyArePaintedIn() {
        Graphics g = GMIDlet.graphics;
        DrawItem captioned = new DrawItem(0, null, new DrawItem(1, null, "inner"));
        captioned.cursor = 3;
        captioned.paint(g, 20);
        assertEquals("a caption's shift is undone after a nested item", 0, g.getTranslateY());

        DrawItem lines = box.appendItemIcon(8, 4, null);
        lines.paint(g, 20);
        assertEquals("lines from a label id", GMIDlet.lineHeight(2) - 1, lines.getHeight());
        assertEquals("an image behind a label is not painted, nor measured", 0,
                new DrawItem(4, null, new Object[] {"Ball", new byte[] {0, 1}}).getHeight());

        // paint() draws the bottom label in font 1 and moves down by its line and a 4 px gap.
        assertEquals(320 - GMIDlet.lineHeight(1) - 4, new MenuBox(230, 320, -1, 5).height);
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth() {
        assertArrayEquals(new String[] {"a short line"}, MenuBox.wrapText("a short line", 48, 0));
        assertArrayEquals(new String[] {"aaa bbb", "ccc dd", "e"}, MenuBox.wrapText("aaa bbb ccc dd e", 30, 0));
        for (String line : MenuBox.wrapText("aaa bbb ccc dd e", 30, 0)) {
            assertTrue(GMIDlet.stringWidth(0, line) < 30);
        }
    }
}
