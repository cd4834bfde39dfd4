/*
 * Plays each job end to end on the game as MicroEmulator runs it: a test starts the MIDlet through
 * Phone, presses keys, and reads, sets or calls the game's fields by dotted paths such as
 * Game.instance.pinMask. The phone field holds the running session; restart replaces it with a new
 * start, after which the tests expect stored settings, names, saves and scores to be back, and
 * quit ends the session after each test. Matches go through mainMenu, then playTourLevel or
 * enterNineFrames, and then playOut, which calls bowl on each of the player's turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The twelve jobs of NOTES.md, each played as a player would: GMIDlet started by MicroEmulator,
 * keys on its canvas, the outcome read from the game's state and record stores. A match's first
 * nine frames are entered on its score sheets, so that only the tenth is bowled with the keys.
 */
public class JobsTest {
    // Label indices of the language files' first section.
    private static final int EXIT = 1;
    private static final int SETTINGS = 3;
    private static final int PLAY = 4;
    private static final int NO_SCORES = 5;
    private static final int HELP = 7;
    private static final int ABOUT = 8;
    private static final int QUIT = 13;
    private static final int RESUME = 17;
    private static final int EMPTY = 20;
    private static final int OFF = 22;
    private static final int VERSION = 25;
    private static final int LOAD = 26;
    private static final int HIGH_SCORES = 28;
    private static final int SCORE = 32;
    private static final int HIGH = 35;
    private static final int TOTAL = 37;
    private static final int RESTART = 38;
    private static final int PRACTICE = 40;
    private static final int TOUR = 41;
    private static final int MULTI = 42;
    private static final int UNLOCKED = 44;
    private static final int CPU = 46;
    /** The names of the four player slots, set as they are chosen; then their tags. */
    private static final int FIRST_NAME = 48;
    /**
     * A slot k's name is label FIRST_NAME + k and its tag is label FIRST_TAG + k; job 9 reads slot
     * 1 this way.
     */
    private static final int FIRST_TAG = 52;
    private static final int WON = 58;
    private static final int LOST = 59;

    // Game states (Game.state).
    private static final int INTRO = 0;
    private static final int AIM = 1;
    private static final int POWER = 2;
    private static final int SPIN = 3;
    private static final int SCOREBOARD = 8;
    private static final int REPLAY = 10;
    private static final int BALL_CHOICE = 12;
    private static final int END_MESSAGE = 13;
    private static final int PIN_SETUP = 16;

    /**
     * enterNineFrames repeats a pattern for nine frames, so {10} gives nine strikes and {0, 0}
     * gives eighteen gutter balls.
     */
    private static final int[] STRIKES = {10};
    private static final int[] GUTTER_BALLS = {0, 0};

    private Phone phone;

    @After
    public void quit() {
        // Also ends a session that a restart put into phone.
        if (phone != null) {
            phone.quit();
        }
    }

    /** A first start, its language screen accepted: the main menu. */
    private void mainMenu() throws Exception {
        // A first start stops on the language screen, and the right soft key accepts the language
        // focused there.
        phone = Phone.firstStart();
        phone.press(Phone.RIGHT_SOFT);
    }

    /** Rolls at once, so the aim is nearly straight, with the power meter run up. */
    private void bowl() {
        // Confirming in AIM fixes the aim at once, before the bowler can move far, and the game
        // goes on to the power meter.
        phone.confirm();
        phone.awaitState(POWER, 3000);
        // Lets the meter run up before the next confirm stops it; the last confirm then accepts
        // the spin.
        Phone.pause(400);
        phone.confirm();
        phone.awaitState(SPIN, 3000);
        phone.confirm();
    }

    /**
     * Enters nine frames of the same rolls on each score sheet of a two-player match, and a first
     * ball of 0 in the tenth: one roll each is left to bowl.
     */
    private void enterNineFrames(int[] player, int[] cpu) {
        // One sheet per side: index 0 is the player and index 1 is the CPU.
        Object[] sheets = (Object[]) phone.get("Game.scores");
        for (int side = 0; side < 2; side++) {
            int[] frame = side == 0 ? player : cpu;
            // The 9 * frame.length rolls cycle through the pattern: {3, 4} gives nine open frames
            // of 7.
            for (int roll = 0; roll < 9 * frame.length; roll++) {
                phone.call(sheets[side], "addRoll", frame[roll % frame.length], 0);
            }
            // The tenth frame's first ball is 0, so only its second ball, plus a third after a
            // spare, is bowled with the keys.
            phone.call(sheets[side], "addRoll", 0, 0);
        }
    }

    /** Plays a match on as a player: bowls on the player's turn, confirms boards and messages. */
    private void playOut() {
        // Two minutes of wall-clock time for the whole match, so a stuck game fails the test
        // instead of looping forever.
        long end = System.currentTimeMillis() + 120000;
        for (int state = phone.state(); state >= 0; state = phone.state()) {
            assertTrue("the match ends, now in state " + state, System.currentTimeMillis() < end);
            if (state == AIM) {
                bowl();
            } else if (state == INTRO || state == SCOREBOARD || state == REPLAY || state == END_MESSAGE) {
                phone.confirm();
            } else {
                Phone.pause(20);
            }
        }
    }

    /** From the main menu: a tour level with the first bowler, played out from its tenth frame. */
    private void playTourLevel(int[] player, int[] cpu) {
        phone.choose(PLAY);
        phone.choose(TOUR);
        phone.press(Phone.SELECT);
        // Allows up to a minute for the level to load and reach its intro.
        phone.awaitState(INTRO, 60000);
        enterNineFrames(player, cpu);
        playOut();
    }

    private static boolean stored(String store) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no record stores at all.
        return stores != null && Arrays.asList(stores).contains(store);
    }

    private boolean music(int sound) {
        // Sound index 0 is the menu music and 1 the game music, as jobs 1 and 11 expect.
        return phone.num("GMIDlet.currentSoundIndex") == sound;
    }

    @Test
    public void job1StartShowsSplashLoadingTitleAndMainMenuWithMusic() throws Exception {
        phone = Phone.firstStart();
        assertEquals(Arrays.asList("splash", "loading", "menu"), Arrays.asList(phone.startScreens.toArray()));
        assertTrue("menu music", music(0));
        phone.press(Phone.RIGHT_SOFT);

        assertEquals(Arrays.asList(phone.label(PLAY), phone.label(SETTINGS), phone.label(HELP),
                phone.label(ABOUT), phone.label(EXIT)), phone.screen());
        phone.await("the title to slide in", 5000, () -> phone.num("GameCanvas.titleState") == 1);
    }

    @Test
    public void job2LanguageChosenOnFirstStartOrInSettingsSwitchesAllTextsAndIsKept() throws Exception {
        phone = Phone.firstStart();
        List<String> languages = Arrays.asList((String[]) phone.get("GameCanvas.languageCodes"));
        String english = phone.label(PLAY);
        // RIGHT on the language screen steps to the next code in languageCodes, here expected to
        // be cs, and the labels switch at once.
        phone.press(Phone.RIGHT);
        assertEquals("cs", languages.get(phone.num("GameCanvas.languageIndex")));
        assertNotEquals(english, phone.label(PLAY));
        phone.press(Phone.RIGHT_SOFT);
        List<String> czechMenu = phone.screen();

        phone = phone.restart();
        assertEquals("no language screen after the first start", czechMenu, phone.screen());
        phone.choose(SETTINGS);
        // Two DOWNs reach the language row of the settings, RIGHT steps from Czech back to
        // English, and RIGHT_SOFT leaves, keeping the choice.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals(english, phone.label(PLAY));
        assertEquals(english, phone.screen().get(0));

        phone = phone.restart();
        assertEquals(english, phone.screen().get(0));
    }

    @Test
    public void job3SettingsSetSoundAndChallengesAndAreKeptOverARestart() throws Exception {
        mainMenu();
        phone.choose(SETTINGS);
        // LEFT on the sound row steps to OFF, which stops the music, and a second LEFT reaches
        // HIGH.
        phone.press(Phone.LEFT);
        assertEquals(phone.label(OFF), phone.focused());
        assertFalse("sound off stops the music", music(0));
        phone.press(Phone.LEFT);
        assertEquals(phone.label(HIGH), phone.focused());
        assertTrue(music(0));
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("challenges off", 0, phone.num("GameCanvas.challenges"));
        phone.press(Phone.RIGHT_SOFT);

        phone = phone.restart();
        // After the restart, the low two bits of soundFlags must read 3, the value the HIGH
        // setting is expected to leave.
        assertEquals(3, phone.num("GMIDlet.soundFlags") & 3);
        assertEquals(0, phone.num("GameCanvas.challenges"));
        phone.choose(SETTINGS);
        assertEquals(Arrays.asList(phone.label(HIGH), phone.label(OFF)), phone.screen().subList(0, 2));
    }

    @Test
    public void job4HelpTurnsItsPagesAndAboutEndsWithTheVersion() throws Exception {
        mainMenu();
        phone.choose(HELP);
        List<String> first = phone.screen();
        assertTrue(phone.flag("GameCanvas.currentScreen.showDownArrow"));
        phone.press(Phone.RIGHT);
        List<String> second = phone.screen();
        assertNotEquals(first, second);
        phone.press(Phone.LEFT);
        assertEquals(first, phone.screen());
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(ABOUT);
        List<String> about = phone.screen();
        // The last About line is the Version label, then ': ', then the MIDlet-Version property of
        // the running MIDlet.
        assertEquals(phone.label(VERSION) + ": " + Phone.device().getAppProperty("MIDlet-Version"), about.get(about.size() - 1));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(phone.label(PLAY), phone.screen().get(0));
    }

    @Test
    public void job5ExitEndsTheMidlet() throws Exception {
        mainMenu();
        Object midlet = phone.get("GameCanvas.midlet");
        // Phone.running() gives the MIDlet the emulator runs now; after EXIT it must be a
        // different one.
        assertSame(midlet, Phone.running());
        phone.choose(EXIT);

        assertTrue(phone.flag("GameCanvas.midlet.destroyed"));
        assertNotSame("the phone is back at its launcher", midlet, Phone.running());
        assertFalse(music(0));
    }

    @Test
    public void job6PracticeChoosesBallSetsPinsAndScoresARoll() throws Exception {
        mainMenu();
        phone.choose(PLAY);
        phone.choose(PRACTICE);
        phone.awaitState(AIM, 60000);

        // The right soft key in AIM opens the ball choice, and holding RIGHT steps on until ball
        // type 1 is focused.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(BALL_CHOICE, phone.state());
        phone.hold(Phone.RIGHT, "the next ball", () -> phone.num("Game.instance.ballType") == 1);
        phone.confirm();
        phone.awaitState(AIM, 3000);
        // STAR switches between AIM and PIN_SETUP, where a confirm takes the head pin off.
        phone.press(Phone.STAR);
        assertEquals(PIN_SETUP, phone.state());
        phone.confirm();
        // 1022 is all ten pin bits, 1023, less bit 0, so only the head pin is gone.
        phone.await("the head pin taken off", 3000, () -> phone.num("Game.instance.pinMask") == 1022);
        phone.press(Phone.STAR);
        assertEquals(AIM, phone.state());

        bowl();
        phone.await("the roll", 30000, () -> phone.state() == AIM && phone.num("Game.instance.currentScore") > 0);
        // After the roll, the rack is set again as the pin setup left it, not full, and the chosen
        // ball is kept.
        assertEquals("the pins set up again", 1022, phone.call(phone.get("Game.instance.physics"), "getAliveMask"));
        assertEquals(1, phone.num("Game.instance.ballType"));
    }

    @Test
    public void job7TourLevelWonAgainstTheCpuUnlocksTheNext() throws Exception {
        mainMenu();
        phone.choose(PLAY);
        phone.choose(TOUR);
        // RIGHT on the bowler choice focuses the second bowler, index 1.
        phone.press(Phone.RIGHT);
        assertEquals("the second bowler", 1, phone.num("GameCanvas.selectedOption"));
        phone.press(Phone.SELECT);
        phone.awaitState(INTRO, 60000);
        String[] intro = (String[]) phone.get("GameCanvas.introPages");
        phone.await("the intro", 3000, () -> phone.get("Game.instance.messageLines") != null);
        // The first message shown is the first intro page, its words joined by spaces.
        assertEquals(intro[0], String.join(" ", (String[]) phone.get("Game.instance.messageLines")));
        // With the pages after the first empty, the intro still ends: a page skipped, then left.
        Arrays.fill(intro, 1, 4, "");
        phone.confirm();
        phone.confirm();
        phone.awaitState(AIM, 3000);
        enterNineFrames(STRIKES, GUTTER_BALLS);
        playOut();

        // Winning level 0 steps currentLevel and highestLevel to 1, and the unlock screen names
        // opponent 1.
        assertEquals(1, phone.num("GameCanvas.currentLevel"));
        assertEquals(1, phone.num("GameCanvas.instance.highestLevel"));
        String[] opponents = (String[]) phone.get("GameCanvas.characterNames");
        assertTrue(phone.screen().containsAll(Arrays.asList(phone.label(UNLOCKED), opponents[1])));
        phone.press(Phone.SELECT);
        assertEquals(phone.label(WON), phone.screen().get(0));
        int total = phone.num("GameCanvas.scoreBase");
        // Nine strikes, a tenth-frame first ball of 0 and a bowled second ball x make the sheet 7
        // * 30 + 20 + (10 + x) + x, at least 240, whatever the keys knock down.
        assertTrue(total >= 240);
        assertTrue(phone.screen().contains(phone.label(TOTAL) + " " + total));

        phone.press(Phone.SELECT);
        assertEquals("the next level starts", 1, phone.num("GameCanvas.game.level"));
    }

    @Test
    public void job8WonLevelSavedIntoASlotIsLoadedAfterARestart() throws Exception {
        mainMenu();
        playTourLevel(STRIKES, GUTTER_BALLS);
        int total = phone.num("GameCanvas.scoreBase");
        // SELECT leaves the result screen, and RIGHT_SOFT opens the four save slots, all of them
        // empty.
        phone.press(Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList(phone.label(EMPTY), phone.label(EMPTY), phone.label(EMPTY), phone.label(EMPTY)),
                phone.screen());
        // DOWN and SELECT save into the second slot, then RIGHT_SOFT goes back to the main menu.
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(phone.label(PLAY), phone.screen().get(0));

        phone = phone.restart();
        phone.choose(PLAY);
        phone.choose(LOAD);
        String[] opponents = (String[]) phone.get("GameCanvas.characterNames");
        // LOAD lists only the filled slot: the next level's opponent and the saved total.
        assertEquals(Arrays.asList(opponents[1] + " " + phone.label(SCORE) + ": " + total), phone.screen());
        phone.press(Phone.SELECT);
        assertEquals("the tour starts again at the next level", 1, phone.num("GameCanvas.game.level"));
        assertEquals(total, phone.num("GameCanvas.scoreBase"));
    }

    @Test
    public void job9MultiPlayerWithANewNameAndACpuNamesTheWinner() throws Exception {
        mainMenu();
        phone.choose(PLAY);
        phone.choose(MULTI);
        // '*' opens the new name: 5 5 is K, 4 4 4 is I, 6 is M; select ends it, down and right pick
        // the second picture, the left soft key adds the player.
        phone.press(Phone.STAR);
        phone.press('5', '5', '4', '4', '4', '6', Phone.SELECT, Phone.DOWN, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals("KIM", phone.label(FIRST_NAME));
        // itemStates[0][2] holds the first slot's picture, which DOWN and RIGHT set to 1.
        assertEquals("the picture", 1, ((byte[][]) phone.get("GameCanvas.itemStates"))[0][2]);
        // The second slot: empty, the two first names, KIM, then the CPU of the first level.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        String cpu = phone.label(FIRST_NAME + 1);
        assertEquals(phone.label(CPU), phone.label(FIRST_TAG + 1));

        // As after a tour's level: a multi-player game files no tour total.
        phone.set("GameCanvas.inGame", true);
        phone.set("GameCanvas.gameMode", 1);
        phone.set("GameCanvas.scoreBase", 70);
        // LEFT_SOFT starts the match with the two slots chosen.
        phone.press(Phone.LEFT_SOFT);
        phone.awaitState(AIM, 60000);
        enterNineFrames(STRIKES, GUTTER_BALLS);
        playOut();
        // The first entry of scoreValues stays 0 although scoreBase held 70 when the match began.
        assertEquals(0L, ((long[]) phone.get("GameCanvas.instance.scoreValues"))[0]);

        List<String> results = phone.screen();
        // Nine strikes beat the CPU's gutter balls, so the last line names KIM as the winner.
        assertTrue(results.get(results.size() - 1).startsWith("KIM "));
        assertTrue(results.contains(cpu + " " + phone.call(((Object[]) phone.get("Game.scores"))[1], "getTotal")));

        phone = phone.restart();
        phone.choose(PLAY);
        phone.choose(MULTI);
        // Three RIGHTs step the first slot from empty past the two first names to KIM.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("the name is kept", "KIM", phone.label(FIRST_NAME));
        assertEquals(1, ((byte[][]) phone.get("GameCanvas.itemStates"))[0][2]);
    }

    @Test
    public void job10TourTotalEntersTheHighScoresWhichResetAfterYes() throws Exception {
        mainMenu();
        // Nine frames of 7 give the player 63 plus a tenth frame of at most 20, which cannot reach
        // the CPU's 240 or more, so the level is lost.
        playTourLevel(new int[] {3, 4}, STRIKES);
        assertEquals(phone.label(LOST), phone.screen().get(0));
        int total = phone.num("GameCanvas.scoreBase");
        String bowler = ((String[]) phone.get("GameCanvas.playerNames"))[phone.num("GameCanvas.selectedOption")];
        // A lost level still files its total: one row at rank 1 with the chosen bowler's name.
        List<String> table = Arrays.asList("1: " + bowler + " " + total);

        phone.press(Phone.SELECT);
        phone.choose(PLAY);
        phone.choose(HIGH_SCORES);
        assertEquals(table, phone.screen());
        // LEFT_SOFT asks to reset the table and RIGHT_SOFT answers No; twice LEFT_SOFT asks again
        // and answers Yes.
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("No keeps them", table, phone.screen());
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        // The no-scores text may span several lines on screen, so they are joined before
        // comparing.
        assertEquals(phone.label(NO_SCORES), String.join(" ", phone.screen()));

        phone = phone.restart();
        phone.choose(PLAY);
        phone.choose(HIGH_SCORES);
        assertEquals(phone.label(NO_SCORES), String.join(" ", phone.screen()));
    }

    @Test
    public void job11InGameMenuPausesResumesRestartsAndQuits() throws Exception {
        mainMenu();
        phone.choose(PLAY);
        phone.choose(PRACTICE);
        phone.awaitState(AIM, 60000);

        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.flag("Game.instance.paused"));
        assertEquals(phone.label(RESUME), phone.focused());
        phone.press(Phone.SELECT);
        assertFalse(phone.flag("Game.instance.paused"));
        assertTrue("game music", music(1));

        // Moving the bowler off the centre lets the test see RESTART put aimX back to 0.
        phone.hold(Phone.LEFT, "the bowler to move", () -> phone.num("Game.instance.aimX") < 0);
        // Leaving the MIDlet's screen pauses the game and opens its menu with RESUME focused.
        phone.leave();
        assertTrue("leaving the game pauses it", phone.flag("Game.instance.paused"));
        assertEquals(phone.label(RESUME), phone.focused());
        phone.choose(RESTART);
        assertFalse(phone.flag("Game.instance.paused"));
        assertEquals(0, phone.num("Game.instance.aimX"));

        phone.press(Phone.LEFT_SOFT);
        phone.choose(QUIT);
        // RIGHT_SOFT answers No to quitting and returns to the in-game menu; LEFT_SOFT after the
        // second QUIT answers Yes.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("No goes back", phone.get("GameCanvas.instance.menuScreen"), phone.get("GameCanvas.currentScreen"));
        phone.choose(QUIT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(phone.label(PLAY), phone.screen().get(0));
        assertNull(phone.get("GameCanvas.game"));
        assertTrue(music(0));
    }

    @Test
    public void job12ServiceCodesDeleteTheSettingsAndThePlayerNames() throws Exception {
        mainMenu();
        assertTrue(stored("op"));
        assertTrue(stored("pl"));
        phone.choose(ABOUT);

        // On the About screen, #57* deletes the store op and keeps pl, then #58* deletes pl.
        phone.press(Phone.POUND, '5', '7', Phone.STAR);
        assertFalse(stored("op"));
        assertTrue(stored("pl"));
        phone.press(Phone.POUND, '5', '8', Phone.STAR);
        assertFalse(stored("pl"));

        phone = phone.restart();
        // With both stores gone, the restart behaves as a first start and shows the language
        // screen again.
        assertNotNull("a first start again: the language screen", phone.get("GameCanvas.instance.languageScreen"));
    }
}
