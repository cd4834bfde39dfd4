/*
 * Feeds BowlingScore whole games of rolls and checks its frame scores, totals, game-over state and
 * the kinds it records for frames and rolls. The bowl and after helpers build a sheet from a plain
 * list of pin counts, each with a standing-pin mask of 0, and assertFrames compares all ten frame
 * scores at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The score sheet: ten frames, strikes and spares with their bonus rolls, the tenth frame, splits. */
public class BowlingScoreTest {

    private static BowlingScore bowl(int... rolls) {
        BowlingScore sheet = new BowlingScore();
        for (int pins : rolls) {
            sheet.addRoll(pins, 0);
        }
        return sheet;
    }

    /** Zero-pin rolls for the given number of frames, then the given rolls. */
    private static int[] after(int frames, int... rolls) {
        // copyOf pads with zeros, so the first frames * 2 entries are gutter balls and the rolls
        // are copied in after them; after(9, 9, 0) gives 18 zeros, then 9 and 0, twenty rolls in
        // all.
        int[] all = Arrays.copyOf(new int[frames * 2], frames * 2 + rolls.length);
        System.arraycopy(rolls, 0, all, frames * 2, rolls.length);
        return all;
    }

    private static void assertFrames(BowlingScore sheet, int... expected) {
        // Pads expected with zeros to ten entries, so trailing frames that score nothing need not
        // be written.
        assertArrayEquals(Arrays.copyOf(expected, 10), sheet.getFrameScores());
    }

    @Test
    public void openFramesAddTheirPinsAndTheGameEndsAfterTwentyRolls() {
        int[] rolls = new int[20];
        for (int i = 0; i < 20; i++) {
            rolls[i] = i % 2 == 0 ? 0 : 4;
        }
        BowlingScore sheet = bowl(rolls);

        assertTrue(sheet.isGameOver());
        assertEquals(40, sheet.getTotal());
        assertEquals("a zero-pin roll is marked as such", 4, sheet.getRollKinds()[0]);
        sheet.addRoll(7, 0);
        assertEquals("no roll counts after the game", 40, sheet.getTotal());
    }

    @Test
    public void spareCollectsTheNextRoll() {
        BowlingScore sheet = bowl(6, 4, 3, 2);

        assertFrames(sheet, 13, 5);
        assertEquals(2, sheet.getFrameKinds()[0]);
        assertEquals(2, sheet.getRollKinds()[1]);
    }

    @Test
    public void strikeCollectsTheNextTwoRollsOnly() {
        // Three strikes, then 1 and 0: 10+10+10 = 30, 10+10+1 = 21, 10+1+0 = 11, then an open
        // frame of 1.
        assertFrames(bowl(10, 10, 10, 1, 0), 30, 21, 11, 1);
        // Faults: a strike also collects rolls two frames later when the frame between is open.
        assertFrames(bowl(10, 3, 4, 5, 2), 17, 7, 7);
        // Strike, strike, 3, 4: 10+10+3 = 23 and 10+3+4 = 17, so each strike takes its next two
        // rolls even when one of them is a strike.
        assertFrames(bowl(10, 10, 3, 4, 2, 0), 23, 17, 7, 2);
        assertFrames(bowl(after(7, 10, 10, 10, 3, 4)), 0, 0, 0, 0, 0, 0, 0, 30, 23, 17);
    }

    @Test
    public void perfectGameScoresThreeHundred() {
        BowlingScore sheet = bowl(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);

        assertTrue(sheet.isGameOver());
        assertEquals(300, sheet.getTotal());
    }

    @Test
    public void tenthFrameGivesExtraRollsOnlyForAMark() {
        BowlingScore open = bowl(after(9, 9, 0));
        assertTrue("an open tenth frame ends the game", open.isGameOver());

        BowlingScore spare = bowl(after(9, 5, 5));
        assertFalse("a spare earns a third roll", spare.isGameOver());
        spare.addRoll(5, 0);
        assertTrue(spare.isGameOver());
        assertEquals(15, spare.getTotal());

        // Eight zero frames, a ninth-frame strike, then 10 and 3 in the tenth: the ninth scores
        // 10+10+3 = 23, and the tenth scores 10+3+4 = 17 once the last roll is in.
        BowlingScore strike = bowl(after(8, 10, 10, 3));
        assertFalse("a strike earns two more rolls", strike.isGameOver());
        strike.addRoll(4, 0);
        assertTrue(strike.isGameOver());
        assertFrames(strike, 0, 0, 0, 0, 0, 0, 0, 0, 23, 17);
    }

    @Test
    public void splitNeedsTheHeadPinDownAndAGapBetweenStandingPins() {
        BowlingScore sheet = new BowlingScore();
        // Mask bit i stands for pin i + 1, so bits 6 and 9 leave pins 7 and 10 standing.
        sheet.addRoll(8, 1 << 6 | 1 << 9);
        assertEquals("8 pins leaving the 7-10 mark the frame as a split", 1, sheet.getFrameKinds()[0]);

        assertFalse("head pin standing", sheet.canStrike(3, 1 | 1 << 6 | 1 << 9));
        assertFalse("a single pin", sheet.canStrike(1, 1 << 9));
        assertFalse("9 and 10 side by side", sheet.canStrike(2, 1 << 8 | 1 << 9));
        assertTrue("4-5 with the 2 down", sheet.canStrike(2, 1 << 3 | 1 << 4));
    }
}
