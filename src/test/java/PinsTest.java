import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pin deck: a ball through the pins (WaveController), the CPU's choice of shot (Roulette), the geometry. */
public class PinsTest {
    private static final int ALL_PINS = 1023;
    private static final int HEAD_PIN_X = 760;

    /** Rolls a ball from (x, 0) with the given velocity until the deck is still again. */
    private static WaveController roll(int standing, boolean chain, int fireChance, int x, int vx, int vy) {
        WaveController deck = new WaveController();
        deck.setFireChance(fireChance);
        deck.setAutoFire(chain);
        deck.reset(standing);
        deck.start(0, x, 0, vx, vy, 0, 0);
        for (int tick = 20; deck.getPhase() != 0; tick += 20) {
            assertTrue("the roll ends", tick < 60000);
            deck.update(tick);
        }
        return deck;
    }

    @Test
    public void angleIsInTwoHundredFiftySixthsOfATurnAndDistanceIsTheLength() {
        assertEquals("straight ahead", 64, RandomSource.angle(100, 0));
        assertEquals(0, RandomSource.angle(0, 100));
        assertEquals(32, RandomSource.angle(100, 100));
        assertEquals(128, RandomSource.angle(0, -100));
        assertEquals(192, RandomSource.angle(-100, 0));
        // throwBall divides its direction by this length and multiplies by the speed.
        int length = RandomSource.calcDistanceSquared(600, 4800);
        assertEquals(4837, length);
        assertEquals(5000, Math.hypot(5000 * 600 / length, 5000 * 4800 / length), 2);
    }

    @Test
    public void ballThroughTheRackKnocksPinsAndAGutterBallNone() {
        WaveController strikeLine = roll(ALL_PINS, true, 0, HEAD_PIN_X, 0, 5000);
        assertTrue(strikeLine.getKills() >= 5);
        assertEquals("the head pin falls", 0, strikeLine.getAliveMask() & 1);
        assertEquals(10, strikeLine.getKills() + strikeLine.getMisses());
        assertEquals(Integer.bitCount(ALL_PINS & ~strikeLine.getAliveMask()), strikeLine.getKills());

        WaveController gutter = roll(ALL_PINS, true, 0, 200, 0, 5000);
        assertEquals(0, gutter.getKills());
        assertEquals(ALL_PINS, gutter.getAliveMask());
    }

    @Test
    public void pinFallsAwayFromTheBall() {
        // Fall directions 0..4 run from right to left: 0 falls right, 2 straight back, 4 left.
        assertEquals("ball passing left of the pin", 0, roll(1, false, 0, HEAD_PIN_X - 150, 0, 5000).getShotState()[0]);
        assertEquals("ball dead on", 2, roll(1, false, 0, HEAD_PIN_X, 0, 5000).getShotState()[0]);
        assertEquals("ball passing right of the pin", 4, roll(1, false, 0, HEAD_PIN_X + 150, 0, 5000).getShotState()[0]);
    }

    @Test
    public void wobblingPinsSettleAndTheRollEnds() {
        // With a high fire chance the pins the ball knocks into others make those wobble first.
        WaveController deck = new WaveController();
        deck.setFireChance(100);
        deck.setAutoFire(true);
        deck.start(0, HEAD_PIN_X, 0, 0, 5000, 0, 0);
        int wobbled = 0;
        for (int tick = 20; deck.getPhase() != 0; tick += 20) {
            assertTrue("the roll ends", tick < 60000);
            deck.update(tick);
            wobbled |= deck.getPendingMask();
        }
        assertNotEquals(0, wobbled);
        assertEquals(0, deck.getPendingMask());
        assertEquals(Integer.bitCount(ALL_PINS & ~deck.getAliveMask()), deck.getKills());
    }

    @Test
    public void cpuPicksAShotThatReachesTheLastPin() {
        Roulette cpu = new Roulette();
        for (int pin = 0; pin < 10; pin++) {
            WaveController deck = new WaveController();
            deck.reset(1 << pin);
            int shot = cpu.pickIndex(deck, 1);
            // throwOpponentBall rolls the chosen shot with these arguments.
            WaveController replay = roll(1 << pin, true, 0, Roulette.speeds[shot], Roulette.sines[shot], Roulette.cosines[shot]);
            assertEquals("pin " + (pin + 1) + " with shot " + shot, 1, replay.getKills());
        }
    }
}
