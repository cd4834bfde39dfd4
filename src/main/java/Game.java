/*
 * Runs one bowling match on a MIDP canvas. start() launches run, which loads the tour data, lane
 * images, sprites and bit-packed replay clips through loadLevel, then calls update and requests a
 * repaint about every 50 ms until stop() clears the thread. The int field state selects what both
 * update and paint do: a human roll passes through aim (1), power (2), spin (3), rolling (4),
 * falling and settling pins (5, 6), replay (10) and wipe (15) to finishRoll (7). finishRoll then
 * returns to aiming in mode 1, goes straight to state 9 for an automatic player's second ball, or
 * passes through the comment step (11) to the scoreboard (8). Key handlers only set and clear
 * action bits in keys, which the update methods read; the WaveController in physics moves ball and
 * pins, and the shared BowlingScore array keeps each player's frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {
   /**
    * Per-pin drift of a falling pin in drawPins, packed as driftX << 16 | liftY; -1 marks a pin
    * whose drift has not been rolled yet, and every reset refills all ten slots with -1. liftY is
    * clamped to 0..32767, so a packed drift never equals the -1 marker.
    */
   private static int[] slotState;
   /**
    * Skill bytes read from the tour resource. loadLevel takes the entry at the level number for
    * the versus opponent, while mode 3 takes entry opponentId - 1 for each automatic player;
    * larger values shrink the random drift and slowdown in throwOpponentBall.
    */
   private static byte[] opponentSkills;
   /**
    * Display names of the current players, filled by init from GameCanvas.labels[48 + low byte of
    * each players entry].
    */
   private static String[] labels = new String[4];
   /**
    * Bowler sprites: index 0 is the player's actor in modes 0 to 2 and index 1 the versus opponent
    * in mode 2; in mode 3 index i belongs to player i.
    */
   private static Sprite[] actors = new Sprite[4];
   /**
    * Scratch buffers that drawPins fills with the world position and pin index of each pin in its
    * fall animation, then hands to physics.fireAll together with the number of entries used.
    */
   private static int[] screenXs = new int[10];
   private static int[] screenYs = new int[10];
   private static byte[] drawOrder = new byte[10];
   /**
    * Pin sprite frames cycled every 80 ms for a wobbling pin; drawPins offsets the cycle by the
    * pin index so neighbouring pins do not sway in step.
    */
   private static final byte[] animOffsets = new byte[]{0, 26, 26, 0, 28, 28};
   /**
    * Cursor moves for the pin setup screen: entries 0 to 9 give the target for up from each pin,
    * entries 10 to 19 the target for down, and -1 leaves the cursor where it is.
    */
   private static final byte[] navTable = new byte[]{1, 3, 4, 6, 7, 8, -1, -1, -1, -1, -1, 0, 0, 1, 2, 2, 3, 4, 5, 5};
   /**
    * Base sideways drift and lift per hit kind for a falling pin; drawPins adds
    * RandomSource.next() % 6, multiplies by ball speed and the pin's cooldown byte, then shifts
    * right by 6.
    */
   private static final byte[] swayX = new byte[]{14, 6, 0, -6, -14};
   private static final byte[] swayY = new byte[]{5, 14, 16, 14, 5};
   /**
    * Lookup indexed by the absolute swing offset in pixels: drawAim raises the target marker by
    * the entry, and throwBall shifts it left by 7 into the forward component of the aim, so the
    * index must stay within its 91 entries.
    */
   private static final byte[] sineTable = new byte[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 8, 8, 8, 8, 7, 7, 7, 7, 6, 6, 6, 6, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
   /**
    * Image sizes cached by loadLevel after the level images are read; the draw methods lay out
    * lane, gutter, wall, pit and meter pieces from these instead of querying the images every
    * frame.
    */
   private static int laneWidth;
   private static int laneHeight;
   private static int pitWidth;
   private static int pitHeight;
   private static int wallWidth;
   private static int wallHeight;
   private static int gutterWidth;
   private static int gutterHeight;
   private static int backHeight;
   private static int sideWidth;
   private static int meterHeight;
   private static int spinWidth;
   /**
    * Set by loadLevel from the ball sprite's frame count: lastBallFrame is the final frame, drawn
    * while aiming, and ballFrameOffset, half of it, is added to the rolling frame in physics phase
    * 2. A 49-frame sprite gives 48 and 24.
    */
   private static int ballFrameOffset;
   private static int lastBallFrame;
   private static int backdropHeight;
   private static int panelHeight;
   /**
    * Lane image set: read from the tour record in mode 2 and fixed per mode otherwise, then
    * incremented by one before it is used to build the /tr and /bg resource names.
    */
   private static int stage;
   /**
    * Three bytes per ball type, read at ballType * 3 + 0, 1 and 2 as control, weight and curve by
    * applyBallStats, throwBall, throwOpponentBall and the ball select screen.
    */
   public static byte[] ballStats;
   /**
    * One-shot guards so each sound plays at most once per roll; finishRoll, init and resetGame
    * clear all of them.
    */
   private static boolean hitSoundPlayed;
   private static boolean rollSoundPlayed;
   private static boolean markSoundPlayed;
   private static boolean missSoundPlayed;
   private static boolean winSoundPlayed;
   private static boolean loseSoundPlayed;
   private boolean extraSoundPlayed;
   /**
    * Decoded replay clips indexed by clip id. The eight id lists below say which ids belong to
    * each roll outcome, and loadReplays stores each clip at replays[id], so every listed id must
    * be below the tour's replay count.
    */
   private static int[][] replays;
   private static byte[] missReplays;
   private static byte[] hitReplays;
   private static byte[] spareReplays;
   private static byte[] strikeReplays;
   private static byte[] doubleReplays;
   private static byte[] turkeyReplays;
   private static byte[] splitReplays;
   private static byte[] bonusReplays;
   /**
    * Clip being shown; replayFrames and replayFrameSize are its frame count and 32-bit words per
    * frame, and nextReplays holds a pool that still has to play after a bonus clip.
    */
   private int[] replay;
   private byte[] nextReplays;
   private int replayWidth;
   private int replayHeight;
   private byte replayDepth;
   private int replayFrames;
   private int replayFrameSize;
   private String tourName;
   private byte opponentSkill;
   /**
    * Set to the running game once loading finishes and cleared when run returns; the static
    * running flag lets a newly started thread wait in run until an earlier loop has ended.
    */
   public static Game instance;
   private static Thread thread;
   private static boolean running;
   private static GameCanvas canvas;
   private boolean paused;
   /**
    * Mode 1 re-racks pinMask after every roll and allows the pin setup screen; mode 2 loads an
    * opponent from the tour data and is judged by checkWin; mode 3 loads one actor per player and
    * lets players with bits 8 to 11 set throw through throwOpponentBall.
    */
   public int mode;
   /**
    * Current step of the state machine read by update and paint; previousState remembers where the
    * ball select and pin setup screens return to.
    */
   private int state;
   private int previousState;
   private int width;
   private int height;
   /**
    * Action bits from keyToAction, or'ed in by keyPressed and cleared by keyReleased; update
    * methods also clear the confirm bit themselves 100 ms after a press so a held key acts only
    * once.
    */
   private int keys;
   /**
    * Timing in milliseconds: time is elapsed() sampled once per loop pass and delta the gap since
    * the previous sample; the update methods scale all motion by delta so speed does not depend on
    * frame rate.
    */
   private long startTime;
   private long pauseTime;
   private int lastTime;
   private int time;
   private int delta;
   private int frameCount;
   /**
    * Paint count at the throw; the rolling ball's four-frame spin cycle is measured from it.
    */
   private int ballFrameStart;
   /**
    * Alive mask captured just before a throw; drawPins only draws pins whose bit was set here.
    */
   private int pinsBefore;
   /**
    * Redraw counters: zeroing one makes the following paints redraw the whole lane or panel until
    * the counter reaches its limit (2 or 3), after which only the changing parts are drawn.
    */
   private byte laneRedraw;
   private byte panelRedraw;
   private int replayTime;
   /**
    * Number of pins drawPins found falling or wobbling in its last pass; states 5 and 6 wait until
    * it drops to 0.
    */
   private byte movingPins;
   /**
    * Screen position of the rolling ball, written by projectBall and read by drawBall.
    */
   private int ballX;
   private int ballY;
   /**
    * Slide offsets in pixels: aimOffset moves the aiming ball in from 32 below the screen,
    * powerOffset the meter in from 50 to the right, spinOffset the spin bars in from 120, and
    * replaySlide the replay panel down in steps of 20 up to 100.
    */
   private int aimOffset;
   private int powerOffset;
   private int spinOffset;
   private int replaySlide;
   private int replayCount;
   /**
    * Width of the black bars of the wipe transition: updateWipe grows it by 2 up to 10, and the
    * next aiming or scoreboard paint shrinks it back to 0 to reveal the new screen.
    */
   private int wipe;
   private WaveController physics;
   /**
    * Up to four score sheets, created once and kept across matches; only the first playerCount are
    * reset and used.
    */
   private static BowlingScore[] scores;
   private int playerCount;
   private int currentPlayer;
   private int opponentId;
   private int currentScore;
   /**
    * Per-player packed ints: the low byte indexes the name labels from 48, bits 8 to 11 mark a
    * player who throws automatically, and bits 16 to 23 give the id used for that player's actor
    * and skill.
    */
   private int[] players;
   private Roulette shots;
   private int frameTotal;
   /**
    * Rack used in mode 1, with all ten pin bits set by default and edited on the pin setup screen.
    */
   public int pinMask = 1023;
   private byte level;
   private byte scoreboardInit;
   private byte scrollDir;
   private int scrollX;
   private int scrollYDir;
   private int scrollY;
   private int bowlerX;
   private int frameIndex;
   private int commentFrame;
   private byte finishedPlayers;
   private int commentTimer;
   /**
    * Challenge bonus count from checkChallenge or checkWin, worth 30 points each; aimPenalty is
    * added to the next automatic throw's drift and then cleared.
    */
   private int bonus;
   private int aimPenalty;
   /**
    * Current ball, kept within 0 to 5 by init and resetGame; ballTypes keeps each player's choice
    * and is copied back here at every turn change.
    */
   private byte ballType;
   /**
    * Selected pin, 0 to 9, on the pin setup screen.
    */
   private byte cursor;
   /**
    * won is checkWin's pass result and beatOpponent whether the player outscored the opponent;
    * they differ on level 5 with challenges, where 90% of the opponent's total already passes.
    */
   private boolean won;
   private boolean beatOpponent;
   private static int[] ballTypes;
   private byte opponentBall;
   private byte opponentAltBall;
   /**
    * Wrapped text lines for the current message screen; null tells the owning update method to
    * build them on its next call.
    */
   private String[] messageLines;
   private int messageTime;
   private byte messagePage;
   /**
    * Chosen in init: when keyCodes[0] equals keyCodes[11], keyCodes[0] is the select key drawn on
    * the left and keyCodes[1] the menu key on the right; otherwise the two swap roles and sides.
    */
   private byte selectKey;
   private byte menuKey;
   private int selectKeyX;
   private int menuKeyX;
   private int softKeyY;
   private Sprite pinIcons;
   private Sprite pinSprite;
   private Sprite pinSlots;
   private Sprite setupSprite;
   private Sprite ballSprite;
   private Sprite sideSprite;
   private Sprite extraSprite;
   /**
    * Set while a confirm press is pending; the step acts on release, and confirmTime lets update
    * methods clear the confirm bit after 100 ms so a held key still acts once.
    */
   private boolean confirmHeld;
   /**
    * Blocks repeated cursor moves until every direction key has been released.
    */
   private boolean navHeld;
   private int confirmTime;
   /**
    * Direction of the aim swing and the spin sweep, +1 or -1, flipped at each end of the range.
    */
   private int aimDirection;
   /**
    * Per-millisecond rates from applyBallStats for the aim swing, the power fill and the spin
    * sweep.
    */
   private int aimSpeed;
   private int powerSpeed;
   private int spinSpeed;
   /**
    * Fixed-point throw inputs: aimX and aimSwing run from -419840 to 419840 across the lane (start
    * point and target), power sweeps 2048000 to 6144000 and spin -49152 to 49152.
    */
   private int aimX;
   private int aimSwing;
   private int power;
   private int spin;

   /**
    * Only creates the physics and shot picker; init and loadLevel must run before the loop, since
    * updates and drawing rely on the sprites and arrays they set.
    */
   public Game(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      physics = new WaveController();
      shots = new Roulette();
   }

   /**
    * Restarts a match with the players, mode and level from init without reloading resources,
    * returning scores, pins, throw inputs and sound guards to their starting values. ballSprite
    * must already exist, since its frameMask is set unconditionally.
    */
   public void resetGame() {
      physics.resetAll();
      for(int i = 0; i < playerCount; i++) {
         scores[i].reset();
      }
      for(int i = 0; i < 10; i++) {
         slotState[i] = -1;
      }
      bonus = 0;
      currentPlayer = 0;
      bowlerX = 240;
      aimX = 0;
      aimSwing = 0;
      aimDirection = 1;
      // power and spin get their real starting values only when the power and spin steps begin.
      spin = -49152;
      power = -419840;
      frameTotal = 0;
      commentFrame = -1;
      frameIndex = 0;
      bonus = 0;
      aimPenalty = 0;
      currentScore = 0;
      scoreboardInit = 0;
      messagePage = 0;
      messageLines = null;
      // Player 0 takes back the ball remembered in ballTypes[0], clamped to 0 to 5 as in init.
      ballType = (byte)ballTypes[0];
      won = false;
      laneRedraw = 0;
      if(ballType < 0 || ballType > 5) {
         ballType = 0;
      }
      applyBallStats();
      if(ballSprite != null) {
         ballSprite.variant = ballType;
      }
      // In a versus match the opponent's starting ball is restored, undoing any switch nextPlayer
      // made to opponentAltBall.
      if(mode == 2 && opponentBall > -1) {
         ballTypes[1] = opponentBall;
      }
      state = 0;
      hitSoundPlayed = false;
      rollSoundPlayed = false;
      winSoundPlayed = false;
      loseSoundPlayed = false;
      markSoundPlayed = false;
      missSoundPlayed = false;
      extraSoundPlayed = false;
      ballSprite.frameMask = 255;
      // Mode 1 rebuilds the custom rack from pinMask; modes 0 and 1 start at aiming, mode 2 stays
      // in state 0 for the intro pages, and mode 3 starts an automatic first player in state 9.
      if(mode == 1) {
         aimOffset = 32;
         state = 1;
         physics.reset(pinMask);
      } else if(mode == 0) {
         aimOffset = 32;
         state = 1;
      } else if(mode == 3) {
         // opponentId is bits 16 to 23 of the entry: 0x030100 gives 3 and, with bit 8 set, selects
         // opponentSkills[2].
         opponentId = players[currentPlayer] >> 16 & 0xff;
         if((players[0] & 0xf00) != 0) {
            state = 9;
            // opponentSkills is indexed by opponentId - 1, so a flagged player needs an id of 1 or
            // more.
            opponentSkill = opponentSkills[opponentId - 1];
         } else {
            aimOffset = 32;
            state = 1;
         }
      }
      // In a versus intro both actors start animation 3; otherwise only actor 0 restarts animation
      // 0.
      if(mode == 2 && state == 0) {
         playAnimation(actors[1], 3);
         actors[1].update();
         playAnimation(actors[0], 3);
         actors[0].update();
      } else {
         playAnimation(actors[0], 0);
         actors[0].update();
      }
      GMIDlet.playSound(1);
   }

   /**
    * Sets up a new match: screen size, players, cleared scores and pin drift, soft key layout and
    * opening state. It loads no images; run calls loadLevel afterwards, and that reads the mode,
    * level and players stored here.
    */
   public void init(int width, int height, int level, byte ballType, int[] players, int playerCount, int mode) {
      int margin = 2;
      // The shared arrays are allocated on the first call only and reused by later matches.
      if(slotState == null) {
         slotState = new int[10];
      }
      this.playerCount = playerCount;
      this.players = players;
      currentPlayer = 0;
      if(scores == null) {
         ballTypes = new int[4];
         scores = new BowlingScore[4];
         for(int i = 0; i < 4; i++) {
            scores[i] = new BowlingScore();
         }
      }
      for(int i = 0; i < this.playerCount; i++) {
         scores[i].reset();
         ballTypes[i] = 0;
      }
      for(int i = 0; i < 10; i++) {
         slotState[i] = -1;
      }
      finishedPlayers = 0;
      this.width = width;
      this.height = height;
      bowlerX = 240;
      aimX = 0;
      aimSwing = 0;
      aimDirection = 1;
      spin = -49152;
      power = -419840;
      this.mode = mode;
      frameTotal = 0;
      commentFrame = -1;
      frameIndex = 0;
      bonus = 0;
      aimPenalty = 0;
      scoreboardInit = 0;
      this.ballType = ballType;
      won = false;
      currentScore = 0;
      laneRedraw = 0;
      if(this.ballType < 0 || this.ballType > 5) {
         this.ballType = 0;
      }
      // In mode 2 the chosen ball is recorded as player 0's, so resetGame and turn changes can
      // restore it.
      if(this.mode == 2) {
         ballTypes[0] = this.ballType;
      }
      applyBallStats();
      this.level = (byte)level;
      state = 0;
      hitSoundPlayed = false;
      rollSoundPlayed = false;
      winSoundPlayed = false;
      loseSoundPlayed = false;
      markSoundPlayed = false;
      missSoundPlayed = false;
      extraSoundPlayed = false;
      if(GMIDlet.keyCodes[0] == GMIDlet.keyCodes[11]) {
         selectKey = GMIDlet.keyCodes[0];
         menuKey = GMIDlet.keyCodes[1];
         selectKeyX = margin;
         // Image 6 holds three soft key tiles side by side, so one tile is a third of its width;
         // the right-hand key is placed that far in from the right margin.
         menuKeyX = this.width - margin - GMIDlet.getImageWidth(6) / 3;
      } else {
         selectKey = GMIDlet.keyCodes[1];
         menuKey = GMIDlet.keyCodes[0];
         selectKeyX = this.width - margin - GMIDlet.getImageWidth(6) / 3;
         menuKeyX = margin;
      }
      softKeyY = GMIDlet.getImageHeight(6) + 1;
      // Each player's name comes from the low byte of their entry, offset by 48 into
      // GameCanvas.labels.
      for(int i = 0; i < this.playerCount; i++) {
         labels[i] = GameCanvas.labels[48 + (players[i] & 0xff)];
      }
      if(this.mode == 1) {
         aimOffset = 32;
         state = 1;
         physics.reset(pinMask);
      } else if(this.mode == 0) {
         aimOffset = 32;
         state = 1;
      } else if(this.mode == 3) {
         opponentId = players[currentPlayer] >> 16 & 0xff;
         if((players[0] & 0xf00) != 0) {
            state = 9;
         } else {
            aimOffset = 32;
            state = 1;
         }
      }
   }

   /**
    * Reads the tour resource, then the lane, track, pit, backdrop and arena images and every
    * replay clip, and creates the sprites. A failure in the tour part is printed and loading goes
    * on with whatever was read; a failure in the image part is swallowed and the cached sizes keep
    * their earlier values.
    */
   public void loadLevel() {
      byte arenaId = 1;
      try {
         // The tour resource is read strictly in order: sprite ids, the skill list, the replay
         // count, eight replay id lists, tagged entries and, in mode 2, one record per level.
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/tour"));
         byte sideId = -1;
         byte extraId = -1;
         int actorBase = -1;
         byte pinIconsId = stream.readByte();
         stream.readByte();
         byte pinSlotsId = stream.readByte();
         byte ballSpriteId = stream.readByte();
         byte pinSpriteId = stream.readByte();
         int opponentActorId = 0;
         byte opponentBallId = -1;
         byte opponentAltBallId = -1;
         short count = stream.readShort();
         // Arrays are reallocated only when the stored size does not match, so repeated loads
         // reuse them; opponentSkills may stay longer than count.
         if(opponentSkills == null || opponentSkills.length < count) {
            opponentSkills = new byte[count];
         }
         stream.readFully(opponentSkills);
         // The versus skill is the entry at the level number, so level must be below the skill
         // count.
         opponentSkill = opponentSkills[level];
         byte replayCount = stream.readByte();
         if(replays == null || replays.length != replayCount) {
            replays = new int[replayCount][];
         }
         short missCount = stream.readShort();
         if(missReplays == null || missReplays.length != missCount) {
            missReplays = new byte[missCount];
         }
         stream.readFully(missReplays);
         short hitCount = stream.readShort();
         if(hitReplays == null || hitReplays.length != hitCount) {
            hitReplays = new byte[hitCount];
         }
         stream.readFully(hitReplays);
         short spareCount = stream.readShort();
         if(spareReplays == null || spareReplays.length != spareCount) {
            spareReplays = new byte[spareCount];
         }
         stream.readFully(spareReplays);
         short strikeCount = stream.readShort();
         if(strikeReplays == null || strikeReplays.length != strikeCount) {
            strikeReplays = new byte[strikeCount];
         }
         stream.readFully(strikeReplays);
         short doubleCount = stream.readShort();
         if(doubleReplays == null || doubleReplays.length != doubleCount) {
            doubleReplays = new byte[doubleCount];
         }
         stream.readFully(doubleReplays);
         short turkeyCount = stream.readShort();
         if(turkeyReplays == null || turkeyReplays.length != turkeyCount) {
            turkeyReplays = new byte[turkeyCount];
         }
         stream.readFully(turkeyReplays);
         short splitCount = stream.readShort();
         if(splitReplays == null || splitReplays.length != splitCount) {
            splitReplays = new byte[splitCount];
         }
         stream.readFully(splitReplays);
         short bonusCount = stream.readShort();
         if(bonusReplays == null || bonusReplays.length != bonusCount) {
            bonusReplays = new byte[bonusCount];
         }
         stream.readFully(bonusReplays);
         // Tags 0, 1 and 2 carry one value byte each; for any other tag only the tag byte is
         // consumed.
         int entries = stream.readShort();
         while(entries > 0) {
            entries--;
            switch(stream.readByte()) {
            case 0:
               sideId = stream.readByte();
               continue;
            case 1:
               extraId = stream.readByte();
               continue;
            case 2:
               actorBase = stream.readByte();
               continue;
            default:
               continue;
            }
         }
         GameCanvas.loader.selectVariant(0, 1);
         // Mode 2 walks the per-level records up to and including the current level, so the record
         // at index level supplies the final values; each record ends with a short that is
         // skipped.
         if(mode == 2) {
            stream.readShort();
            for(int i = 0; i <= level; i++) {
               stage = stream.readByte();
               arenaId = stream.readByte();
               opponentActorId = stream.readByte();
               opponentBallId = stream.readByte();
               opponentAltBallId = stream.readByte();
               stream.readShort();
            }
            // A negative opponent ball id keeps the current ballTypes[1]; a negative alternate id
            // falls back to the opponent's main ball.
            tourName = GameCanvas.characterNames[level];
            if(opponentBallId > -1) {
               ballTypes[1] = opponentBallId;
            }
            if(opponentBallId > -1) {
               opponentBall = opponentBallId;
            }
            if(opponentAltBallId > -1) {
               opponentAltBall = opponentAltBallId;
            } else {
               opponentAltBall = (byte)ballTypes[1];
            }
         }
         stream.close();
         // Each sprite is created from its id and then loaded, reset and started before use.
         pinSprite = new Sprite(pinSpriteId);
         pinSprite.loadImages();
         pinSprite.reset();
         pinSprite.start();
         pinIcons = new Sprite(pinIconsId);
         pinIcons.loadImages();
         pinIcons.reset();
         pinIcons.start();
         pinSlots = new Sprite(pinSlotsId);
         pinSlots.loadImages();
         pinSlots.reset();
         pinSlots.start();
         // In mode 1 the pin setup screen draws with the same slot sprite as the HUD.
         if(mode == 1) {
            setupSprite = pinSlots;
         }
         ballSprite = new Sprite(ballSpriteId);
         ballSprite.loadImages();
         ballSprite.reset();
         ballSprite.start();
         if(mode == 2) {
            ballSprite.variant = ballType;
         }
         GameCanvas.loader.selectVariant(0, 2);
         // Modes 0 to 2 load the player's actor; actorBase gains 10 when selectedOption is 0 or in
         // mode 1, selecting another range of sprite ids.
         if(mode == 2 || mode == 0 || mode == 1) {
            if(GameCanvas.selectedOption == 0 || mode == 1) {
               actorBase += 10;
            }
            actors[0] = new Sprite(actorBase);
            actors[0].loadImages();
            actors[0].reset();
         }
         if(mode == 2) {
            // Level 9 with selectedOption 0 moves the opponent's actor id down by 10.
            if(GameCanvas.selectedOption == 0 && level == 9) {
               opponentActorId -= 10;
            }
            actors[1] = new Sprite(opponentActorId);
            actors[1].loadImages();
            actors[1].reset();
         }
         if(mode == 3) {
            // In mode 3 each player's actor id is bits 16 to 23 of their entry plus actorBase.
            for(int i = 0; i < playerCount; i++) {
               int actorId = (players[i] >> 16 & 0xff) + actorBase;
               actors[i] = new Sprite(actorId);
               actors[i].loadImages();
               actors[i].reset();
            }
         }
         GameCanvas.loader.selectVariant(0, 3);
         // Derived from the ball sheet: 49 frames give lastBallFrame 48 and ballFrameOffset 24.
         lastBallFrame = ballSprite.frames.length - 1;
         ballFrameOffset = (ballSprite.frames.length - 1) / 2;
         if(sideId > -1) {
            sideSprite = new Sprite(sideId);
            sideSprite.loadImages();
            sideSprite.reset();
            sideSprite.start();
            sideWidth = sideSprite.getBoundsX();
         }
         if(extraId > -1) {
            extraSprite = new Sprite(extraId);
            extraSprite.loadImages();
            extraSprite.reset();
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Err:Game:readLevelData:wrong tour data. ").append(e).toString());
      }
      try {
         // Modes 0, 1 and 3 use a fixed stage; mode 2 keeps the one read from its tour record.
         switch(mode) {
         case 0:
            stage = 1;
            break;
         case 1:
            stage = 0;
            break;
         case 3:
            stage = 2;
            break;
         default:
            break;
         }
         // Frame stage of the /v1l strip becomes image 8, the lane.
         DataInputStream laneStream = new DataInputStream(getClass().getResourceAsStream("/v1l"));
         GMIDlet.images[8] = null;
         GMIDlet.loadFrames(laneStream, 8, stage);
         laneStream.close();
         GameCanvas.loader.selectVariant(0, 4);
         // stage is made one-based to build resource names, so mode 3's stage 2 reads /tr3 and
         // /bg3.
         stage++;
         DataInputStream trackStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/tr").append(Integer.toString(stage)).toString()));
         GMIDlet.readImage(trackStream, 17);
         GMIDlet.readImage(trackStream, 19);
         trackStream.close();
         DataInputStream pitStream = new DataInputStream(getClass().getResourceAsStream("/v2l"));
         GMIDlet.readImage(pitStream, 10);
         GMIDlet.readImage(pitStream, 21);
         GMIDlet.readImage(pitStream, 23);
         pitStream.close();
         GameCanvas.loader.selectVariant(0, 5);
         DataInputStream backStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bg").append(Integer.toString(stage)).toString()));
         GMIDlet.readImage(backStream, 34);
         backStream.close();
         // The meter and spin images (27 to 33) come from the arena set named by the mode 2
         // record, or arena 1 otherwise.
         DataInputStream arenaStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/ba").append(Integer.toString(arenaId)).toString()));
         GMIDlet.readImage(arenaStream, 27);
         GMIDlet.readImage(arenaStream, 28);
         GMIDlet.readImage(arenaStream, 29);
         GMIDlet.readImage(arenaStream, 30);
         GMIDlet.readImage(arenaStream, 31);
         GMIDlet.readImage(arenaStream, 32);
         GMIDlet.readImage(arenaStream, 33);
         arenaStream.close();
         GameCanvas.loader.selectVariant(0, 6);
         laneWidth = GMIDlet.getImageWidth(8);
         laneHeight = GMIDlet.getImageHeight(8);
         pitWidth = GMIDlet.getImageWidth(10);
         pitHeight = GMIDlet.getImageHeight(10);
         wallWidth = GMIDlet.getImageWidth(17);
         wallHeight = GMIDlet.getImageHeight(17);
         gutterWidth = GMIDlet.getImageWidth(19);
         gutterHeight = GMIDlet.getImageHeight(19);
         backHeight = GMIDlet.getImageHeight(34);
         backdropHeight = GMIDlet.getImageHeight(21);
         panelHeight = GMIDlet.getImageHeight(37);
         meterHeight = GMIDlet.getImageHeight(27);
         spinWidth = GMIDlet.getImageWidth(30);
      } catch (Exception e) {
      }
      // The lookup strip is built before any clip can be drawn; each pool's clips are then decoded
      // into replays by id, so an id listed in two pools is decoded twice and the later copy kept.
      createBitImage();
      loadReplays(missReplays);
      GameCanvas.loader.selectVariant(0, 7);
      loadReplays(hitReplays);
      GameCanvas.loader.selectVariant(0, 8);
      loadReplays(spareReplays);
      GameCanvas.loader.selectVariant(0, 9);
      loadReplays(strikeReplays);
      GameCanvas.loader.selectVariant(0, 10);
      loadReplays(doubleReplays);
      GameCanvas.loader.selectVariant(0, 11);
      loadReplays(turkeyReplays);
      loadReplays(splitReplays);
      GameCanvas.loader.selectVariant(0, 12);
      loadReplays(bonusReplays);
      GameCanvas.loader.selectVariant(0, 15);
      if(mode == 2 && state == 0) {
         playAnimation(actors[1], 3);
         actors[1].update();
         playAnimation(actors[0], 3);
         actors[0].update();
      } else {
         playAnimation(actors[0], 0);
         actors[0].update();
      }
   }

   /**
    * Decodes every clip listed in ids from the resource /lcd followed by the id, for example /lcd7
    * for id 7; a null list is skipped.
    */
   private void loadReplays(byte[] ids) {
      if(ids == null) {
         return;
      }
      for(byte id : ids) {
         loadReplay(new StringBuffer().append("/lcd").append(Integer.toString(id)).toString(), id);
      }
   }

   // Reads a bit-packed replay animation; the last entry holds frame size and frame count.
   private void loadReplay(String path, int slot) {
      try {
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
         stream.readInt();
         // After a skipped int, the header gives width, height, a depth in the low 4 bits of one
         // byte, a shape count and a frame count.
         replayWidth = stream.readShort();
         replayHeight = stream.readShort();
         replayDepth = (byte)(stream.readByte() & 0xf);
         int shapes = 0 | stream.readByte();
         replayFrames = stream.readShort();
         // Frame size is counted in 32-bit words: a 64 by 16 clip at depth 1 needs 64 * 1 * 16 / 8
         // / 4 = 32 words, the 32 words drawReplay reads per frame.
         replayFrameSize = replayWidth * replayDepth * replayHeight / 8 / 4;
         // The array holds one header word per frame, then every shape's bitmap, then the packed
         // size word at index count; a failed read leaves replays[slot] as it was.
         int count = replayFrames + replayFrameSize * shapes;
         replay = new int[count + 1];
         for(int i = 0; i < count; i++) {
            replay[i] = stream.readInt();
         }
         replay[count] = replayFrameSize << 16 | replayFrames;
         replays[slot] = replay;
         stream.close();
      } catch (Exception e) {
      }
   }

   // Builds the lookup strip that draws one byte of replay pixels per row.
   private void createBitImage() {
      // Built once and kept in images[36]. Row v of the 24 by 256 strip shows the eight bits of v
      // with the high bit on the left, each bit three pixels wide as two coloured columns and a
      // dark gap, so drawReplay can draw eight replay pixels by drawing one row.
      if(GMIDlet.images[36] == null) {
         int stripWidth = 24;
         Image image = Image.createImage(stripWidth, 256);
         Graphics graphics = image.getGraphics();
         graphics.setClip(0, 0, 32, 512);
         graphics.setColor(0);
         graphics.fillRect(0, 0, stripWidth, 256);
         // Every bit's two columns are first drawn in the unlit colour across all rows, then set
         // bits are overdrawn row by row with the second column in another shade. For v = 5, bits
         // 0 and 2 light at x = 21 and x = 15.
         graphics.setColor(4194304);
         for(int bit = 0; bit < 8; bit++) {
            int x = bit * 3;
            graphics.drawLine(x, 0, x, 256);
            graphics.drawLine(x + 1, 0, x + 1, 256);
         }
         graphics.setColor(16711680);
         for(int value = 1; value < 256; value++) {
            for(int bit = 0; bit < 8; bit++) {
               if((value & 1 << bit) != 0) {
                  int x = (7 - bit) * 3;
                  graphics.drawLine(x, value, x, value);
                  graphics.setColor(11141120);
                  graphics.drawLine(x + 1, value, x + 1, value);
                  graphics.setColor(16711680);
               }
            }
         }
         GMIDlet.images[36] = image;
      }
   }

   /**
    * Decides a versus match: normally a strictly higher total wins, but on level 5 with challenges
    * the player passes at 90% of the opponent's total and gets bonus 5 when between 90% and 99%.
    * Example: 180 against 190 gives 18000 / 190 = 94, a pass with bonus 5. Other modes return
    * false without side effects.
    */
   private boolean checkWin() {
      boolean result = false;
      beatOpponent = false;
      if(mode == 2) {
         int playerScore = scores[0].getTotal();
         int opponentScore = scores[1].getTotal();
         if(level == 5 && GameCanvas.challenges != 0) {
            int percent = playerScore * 100 / opponentScore;
            if(percent >= 90) {
               result = true;
            }
            if(percent >= 90 && percent < 100) {
               bonus = 5;
            }
         } else if(playerScore > opponentScore) {
            result = true;
         }
         if(playerScore > opponentScore) {
            beatOpponent = true;
         }
         // scoreBase grows across matches by the total plus 30 per bonus, 180 + 150 in the example
         // above; difficulty stores player 0's ball.
         GameCanvas.scoreBase += playerScore + bonus * 30;
         GameCanvas.difficulty = (byte)ballTypes[0];
      }
      return result;
   }

   /**
    * Builds the end-of-match screen and hands it to the canvas. Mode 2 lists both totals, the
    * challenge bonus in points when challenges are on and the accumulated scoreBase; mode 3 lists
    * every total and names the winners. In other modes a null screen is passed.
    */
   public void showResults(boolean won, boolean beaten) {
      MenuBox screen = null;
      MenuBox second = null;
      if(mode == 2) {
         scores[0].getTotal();
         scores[1].getTotal();
         int boxWidth = canvas.getWidth() - 10;
         screen = canvas.createScreen(6, null);
         String title = beaten ? GameCanvas.labels[58] : GameCanvas.labels[59];
         DrawItem titleItem = new DrawItem(1, null, title);
         // The title is centred within the box by halving the spare width.
         titleItem.x = boxWidth - GMIDlet.stringWidth(2, title) >> 1;
         titleItem.font = 2;
         screen.addItem(titleItem);
         DrawItem spacer = new DrawItem(1, null, "");
         spacer.font = 2;
         screen.addItem(spacer);
         for(int i = 0; i < playerCount; i++) {
            String name = GameCanvas.labels[48 + (players[i] & 0xff)];
            DrawItem row = new DrawItem(7, name, Integer.toString(scores[i].getTotal()), boxWidth - 5 - 2);
            row.font = 2;
            screen.addItem(row);
         }
         if(GameCanvas.challenges != 0) {
            String name = GameCanvas.labels[60];
            DrawItem row = new DrawItem(7, name, Integer.toString(bonus * 30), boxWidth - 5 - 2);
            row.font = 2;
            screen.addItem(row);
         }
         String name = GameCanvas.labels[37];
         DrawItem row = new DrawItem(7, name, Integer.toString(GameCanvas.scoreBase), boxWidth - 5 - 2);
         row.font = 2;
         screen.addItem(row);
         screen.refreshFocus();
      } else if(mode == 3) {
         int boxWidth = canvas.getWidth() - 10;
         screen = canvas.createScreen(6, null);
         String title = GameCanvas.labels[62];
         DrawItem titleItem = new DrawItem(1, null, title);
         titleItem.font = 2;
         titleItem.x = boxWidth - GMIDlet.stringWidth(2, title) >> 1;
         screen.addItem(titleItem);
         DrawItem spacer = new DrawItem(1, null, " ");
         spacer.font = 2;
         screen.addItem(spacer);
         String winners = null;
         int best = -1;
         // Ties keep every name: totals 150, 170 and 170 for A, B and C give "B, C".
         for(int i = 0; i < playerCount; i++) {
            String name = GameCanvas.labels[48 + (players[i] & 0xff)];
            int total = scores[i].getTotal();
            DrawItem row = new DrawItem(7, name, Integer.toString(total), boxWidth - 5 - 2);
            row.font = 2;
            screen.addItem(row);
            if(total > best) {
               best = total;
               winners = name;
            } else if(total == best) {
               winners = new StringBuffer().append(winners).append(", ").append(name).toString();
            }
         }
         String winnerText = new StringBuffer().append(winners).append(" ").toString();
         DrawItem gap = new DrawItem(1, null, "");
         gap.font = 2;
         screen.addItem(gap);
         DrawItem winnerItem = new DrawItem(1, null, new StringBuffer().append(winnerText).append(GameCanvas.labels[61]).toString());
         winnerItem.font = 2;
         screen.addItem(winnerItem);
         screen.refreshFocus();
      }
      canvas.switchScreen(screen, second, won, mode);
   }

   /**
    * Clearing thread ends the loop in run after its current pass; run then clears running and
    * instance.
    */
   public void stop() {
      thread = null;
   }

   /**
    * run first waits while an earlier game's loop still has running set.
    */
   public void start() {
      thread = new Thread(this);
      thread.start();
   }

   /**
    * Shifts startTime by the paused span so elapsed() continues where it stopped: paused at 5000
    * and resumed when time reads 8000 moves startTime on by 3000. lastTime = time - 10 gives the
    * first update a 10 ms delta, and the zeroed counters force full redraws.
    */
   public void resume() {
      keys = 0;
      paused = false;
      if(pauseTime > 0L) {
         startTime += time - pauseTime;
         pauseTime = 0L;
      }
      time = elapsed();
      lastTime = time - 10;
      frameCount = 0;
      laneRedraw = 0;
      panelRedraw = 0;
      replayCount = 0;
   }

   /**
    * Records the time on the first call only, so repeated pauses do not lose paused time; paint
    * and key handling do nothing while paused.
    */
   public void pause() {
      keys = 0;
      scoreboardInit = 0;
      paused = true;
      if(pauseTime == 0L) {
         pauseTime = time;
      }
   }

   /**
    * Waits in 200 ms steps until any earlier game clears running, loads the level, and then loops:
    * each pass samples time, runs update and requests a repaint unless paused, and waits out the
    * rest of a 50 ms slot.
    */
   public void run() {
      try {
         while(running) {
            Thread.sleep(200L);
         }
         GMIDlet.stopSound();
         loadLevel();
         // The mode 3 skill needs opponentId from init and replaces the level-based pick loadLevel
         // made.
         if(mode == 3 && state == 9) {
            opponentSkill = opponentSkills[opponentId - 1];
         }
         running = true;
         instance = this;
         startTime = System.currentTimeMillis();
         lastTime = 0;
         // state is -1 during the first repaint so paint clears the screen to black instead of
         // drawing a half-ready scene; the real state is restored afterwards.
         int savedState = state;
         state = -1;
         System.gc();
         Thread.yield();
         GMIDlet.playSound(1);
         canvas.setCurrent(null);
         ((Canvas)canvas).repaint();
         ((Canvas)canvas).serviceRepaints();
         state = savedState;
         while(thread != null) {
            time = elapsed();
            delta = time - lastTime;
            lastTime = time;
            if(!paused) {
               update();
               ((Canvas)canvas).repaint();
            }
            // A 30 ms pass waits 20 ms; a pass of 50 ms or more only yields.
            int sleepTime = 50 - delta;
            if(sleepTime > 0) {
               synchronized(this) {
                  wait(sleepTime);
                  continue;
               }
            }
            Thread.yield();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      Thread.yield();
      running = false;
      instance = null;
   }

   /**
    * Milliseconds since startTime, truncated to int.
    */
   private int elapsed() {
      return (int)(System.currentTimeMillis() - startTime);
   }

   /**
    * Draws the scene for the current state with GMIDlet.graphics. Most states redraw the whole
    * lane only while laneRedraw or panelRedraw is low and otherwise repaint just the moving parts;
    * an exception while drawing is printed and the rest of the frame skipped.
    */
   public final void paint() {
      if(paused) {
         return;
      }
      Graphics g = GMIDlet.graphics;
      frameCount++;
      try {
         switch(state) {
         case 0:
         case 13:
            // The intro and end message screens repaint the lane only for the first three paints
            // after panelRedraw is reset.
            if(panelRedraw < 3) {
               drawLane(g, 0);
            }
            drawIntro(g);
            drawSoftKeys(g, 0, 2);
            break;
         case 1:
            if(laneRedraw < 2) {
               drawLane(g, 0);
               drawHud(g);
            } else {
               // After the full redraws only the bottom 116 lane rows, where the aiming ball and
               // marker move, are repainted.
               drawLane(g, 116);
            }
            drawAim(g);
            drawBowler(g);
            drawSoftKeys(g, 0, 1);
            if(wipe > 0) {
               drawWipe(g);
               wipe -= 2;
            }
            break;
         case 2:
            // The lane is redrawn while the ball slides back down (aimOffset below 32) or during
            // the forced full redraws.
            if(aimOffset != 32 || laneRedraw < 3) {
               drawLane(g, 1);
               if(laneRedraw < 3) {
                  drawHud(g);
               }
            }
            drawPower(g);
            drawBowler(g);
            drawSoftKeys(g, 0, -1);
            break;
         case 3:
            // Redrawn while the spin bars are still sliding in.
            if(spinOffset > 0 || laneRedraw < 3) {
               drawLane(g, 60);
               if(laneRedraw < 3) {
                  drawHud(g);
               }
            }
            drawSpin(g);
            drawBowler(g);
            drawSoftKeys(g, 0, -1);
            break;
         case 4:
            drawLane(g, 0);
            if(laneRedraw < 3) {
               drawHud(g);
            }
            drawBall(g);
            drawBowler(g);
            drawSoftKeys(g, 0, -1);
            break;
         case 5:
         case 6:
            drawPins(g);
            drawSoftKeys(g, 0, -1);
            break;
         case 7:
         case 11:
            break;
         case 8:
            // The scoreboard shares the shrinking wipe reveal with aiming.
            if(laneRedraw < 2) {
               drawLane(g, 0);
            }
            drawScoreboard(g);
            g.setClip(-512, -512, 1024, 1024);
            drawSoftKeys(g, 0, 2);
            if(wipe > 0) {
               drawWipe(g);
               wipe -= 2;
            }
            break;
         case 9:
            drawLane(g, 0);
            drawHud(g);
            drawBowler(g);
            drawSoftKeys(g, 0, -1);
            break;
         // replaySlide moves the panel from height - 292 down to height - 192; once replayCount
         // passes 2 the pin view behind it is no longer redrawn.
         case 10: {
            int replayY = height - 260 + replaySlide - 32;
            if(replayCount > 2) {
               drawReplay(g, 24, replayY);
            } else {
               drawPins(g);
               drawReplay(g, 24, replayY);
            }
            drawSoftKeys(g, 0, -1);
            break;
         }
         case 12:
            if(panelRedraw < 2) {
               drawLane(g, 0);
            }
            drawBallSelect(g);
            drawSoftKeys(g, 0, 2);
            break;
         case 15:
            drawWipe(g);
            break;
         case 16:
            if(panelRedraw < 2) {
               drawLane(g, 0);
            }
            drawPinSetup(g);
            drawSoftKeys(g, 0, 2);
            break;
         // Also covers -1 during startup, when the screen is cleared to black.
         default:
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills a panel box, draws image 14 at its top and a two-pixel dark line near its bottom, and
    * returns the top y used.
    */
   private int drawPanel(int x, int y, int w, int h) {
      int top = y << 3 >> 3;
      GMIDlet.graphics.setColor(3412992);
      GMIDlet.graphics.fillRect(x, top, w, h);
      GMIDlet.drawImageById(14, x << 3, top, Graphics.TOP | Graphics.LEFT);
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.fillRect(x, top + h - 3, w, 2);
      return top;
   }

   /**
    * Draws the right-hand panel pieces, the current player's actor at bowlerX and the right side
    * sprite; the actor advances one animation step every second paint.
    */
   private void drawBowler(Graphics g) {
      int bowlerY = height - 192;
      int panelY = height - laneHeight - gutterHeight - 7 - 57;
      GMIDlet.drawImageById(37, width - 70, panelY, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawImageById(37, width - 70, panelY + panelHeight, Graphics.TOP | Graphics.LEFT);
      g.setClip(-500, -500, 1000, 1000);
      Sprite actor = actors[currentPlayer];
      actor.draw(bowlerX, bowlerY);
      if((frameCount & 1) == 0) {
         actor.update();
      }
      panelY += 57;
      sideSprite.frame = 0;
      sideSprite.draw(width - sideWidth, panelY);
   }

   /**
    * Draws pins from 9 down to 0: a standing pin gets its icon and slot frame pin * 2 + 1, a
    * fallen one slot frame pin * 2, so pin 3 uses frame 7 standing and 6 fallen.
    */
   private void drawHud(Graphics g) {
      int iconY = height - 149;
      int slotY = height - 211;
      int scoreY = height - 240;
      int nameY = height - 240;
      int mask = physics.getAliveMask();
      for(int pin = 9; pin != -1; pin--) {
         if((mask & 1 << pin) != 0) {
            pinIcons.frame = pin;
            pinIcons.draw(121, iconY);
            pinSlots.frame = (pin << 1) + 1;
         } else {
            pinSlots.frame = pin << 1;
         }
         pinSlots.draw(36, slotY);
      }
      BowlingScore score = scores[currentPlayer];
      GMIDlet.drawNumber(25, currentScore, 3, 26, scoreY, 1, false);
      g.setColor(16606225);
      g.fillRect(34, scoreY, 5, 5);
      // Both roll squares share one colour except when getRoll is 0, which recolours the second.
      if(score.getRoll() == 0) {
         g.setColor(6291456);
      }
      g.fillRect(42, scoreY, 5, 5);
      g.setColor(16606225);
      g.fillRect(5, nameY + 8, 62, 7);
      GMIDlet.drawString(3, labels[currentPlayer], 35, nameY + 9, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * rows selects how much to redraw: 0 the whole lane with walls, gutter, backdrop and side
    * panels, 1 a partial set, any other value that many bottom rows. The right half of each
    * symmetric piece is the left image drawn again at its width with transform 2.
    */
   private void drawLane(Graphics g, int rows) {
      int top = height - laneHeight;
      // While laneRedraw is below 2 and no wipe is running, any request becomes a full redraw that
      // counts toward the two forced ones.
      if(laneRedraw < 2 && wipe == 0) {
         rows = 0;
         laneRedraw++;
      }
      switch(rows) {
      case 0: {
         GMIDlet.drawImageById(8, 0, top, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawRegionById(8, laneWidth, top, 0, 0, laneWidth, laneHeight, 2);
         int blackY = top - 23;
         g.setColor(0);
         g.fillRect(0, blackY, width, 23);
         int gutterY = top - gutterHeight;
         GMIDlet.drawImageById(19, 0, gutterY, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawRegionById(19, width - gutterWidth, gutterY, 0, 0, gutterWidth, gutterHeight, 2);
         gutterY -= 7;
         GMIDlet.drawRegionById(17, 0, gutterY, 0, wallHeight - 7, wallWidth, 7, 0);
         GMIDlet.drawRegionById(17, wallWidth, gutterY, 0, wallHeight - 7, wallWidth, 7, 2);
         int panelY = gutterY - 57;
         int backY = gutterY - backHeight;
         GMIDlet.drawImageById(34, laneWidth, backY, Graphics.HCENTER | Graphics.TOP);
         int wallY = backY - (wallHeight - 7);
         GMIDlet.drawRegionById(17, 0, wallY, 0, 0, wallWidth, wallHeight - 7, 0);
         GMIDlet.drawRegionById(17, wallWidth, wallY, 0, 0, wallWidth, wallHeight - 7, 2);
         GMIDlet.drawImageById(37, 4, panelY, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawImageById(37, 4, panelY + panelHeight, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawImageById(37, width - 70, panelY, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawImageById(37, width - 70, panelY + panelHeight, Graphics.TOP | Graphics.LEFT);
         panelY += 57;
         sideSprite.frame = 0;
         sideSprite.draw(0, panelY);
         sideSprite.draw(width - sideWidth, panelY);
         // Anything above the wall is cleared to black.
         if(wallY > 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, wallY);
         }
         break;
      }
      case 1: {
         // The bottom 44 rows of the left lane, where the sliding ball is drawn in state 2, plus
         // the whole right half and right gutter.
         int skip = laneHeight - 44;
         GMIDlet.drawRegionById(8, 0, top + skip, 0, skip, laneWidth, 44, 0);
         GMIDlet.drawRegionById(8, laneWidth, top, 0, 0, laneWidth, laneHeight, 2);
         int gutterY = height - laneHeight - gutterHeight;
         GMIDlet.drawRegionById(19, width - gutterWidth, gutterY, 0, 0, gutterWidth, gutterHeight, 2);
         break;
      }
      default: {
         // That many bottom rows of both halves, for example 116 while aiming and 60 during spin.
         int skip = laneHeight - rows;
         GMIDlet.drawRegionById(8, 0, top + skip, 0, skip, laneWidth, rows, 0);
         GMIDlet.drawRegionById(8, laneWidth, top + skip, 0, skip, laneWidth, rows, 2);
         break;
      }
      }
   }

   /**
    * Draws a black bar wipe pixels wide at the start of every 8-pixel column, so wipe 10 covers
    * the screen; width 241 gives 31 columns.
    */
   private void drawWipe(Graphics g) {
      g.setColor(0);
      int columns = width / 8;
      if(width % 8 != 0) {
         columns++;
      }
      g.setClip(0, 0, 500, 500);
      for(int column = 0; column < columns; column++) {
         g.fillRect(column << 3, 0, wipe, height);
      }
   }

   private void drawReplay(Graphics g, int margin, int y) {
      Image image = GMIDlet.images[36];
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      if(replay == null) {
         return;
      }
      g.setColor(0);
      int left = 24;
      g.fillRect(0, y - 4, width, 55);
      int step = 24;
      int frames = replayFrames;
      // A new frame every 80 ms: replayTime 1000 with 20 frames shows frame 12.
      int frame = replayTime / 80 % replayFrames;
      int header = replay[frame];
      // The header's bits 16 to 30 pick the shape, and bit 31 inverts it by xoring every word with
      // -1.
      int shape = (header & 0x7fff0000) >> 16;
      int invert = header & 0x80000000;
      if(invert != 0) {
         invert = -1;
      }
      int offset = frames + replayFrameSize * shape;
      for(int row = 0; row < 32; row++) {
         // Odd rows start 96 pixels (four 24-pixel bytes) further right, so each pair of rows
         // forms one line.
         int half = (row & 1) * 4 * 24;
         int rowY = row / 2 * 3 + y;
         int cellX = half + left;
         int bits = replay[offset + row] ^ invert;
         GMIDlet.drawTileImage(image, cellX, rowY, imageWidth, imageHeight, 1, 256, 0, bits >> 24 & 0xff);
         cellX += step;
         GMIDlet.drawTileImage(image, cellX, rowY, imageWidth, imageHeight, 1, 256, 0, bits >> 16 & 0xff);
         cellX += step;
         GMIDlet.drawTileImage(image, cellX, rowY, imageWidth, imageHeight, 1, 256, 0, bits >> 8 & 0xff);
         GMIDlet.drawTileImage(image, cellX + step, rowY, imageWidth, imageHeight, 1, 256, 0, bits & 0xff);
      }
   }

   /**
    * Restarts a sprite from scratch and activates it before choosing the animation.
    */
   private void playAnimation(Sprite sprite, int animation) {
      sprite.reset();
      sprite.start();
      sprite.setActive(true);
      sprite.setAnimation(animation, false);
   }

   /**
    * Draws the select key tile on its side and, unless right is negative, the menu key tile on the
    * other, both taken from the three tiles of image 6.
    */
   private void drawSoftKeys(Graphics g, int left, int right) {
      g.setClip(-512, -512, 1024, 1024);
      GMIDlet.drawTile(6, selectKeyX, height - softKeyY, 3, 1, left, 0);
      if(right >= 0) {
         GMIDlet.drawTile(6, menuKeyX, height - softKeyY, 3, 1, right, 0);
      }
   }

   /**
    * Draws the message panel and wrapped lines; on pages 2 and 3 a portrait and name sit above the
    * text, which then starts 52 pixels lower. Page 2 shows actor 1 with label 1, page 3 actor 0
    * with label 0.
    */
   private void drawIntro(Graphics g) {
      int x = 0;
      int y = 56;
      if(panelRedraw < 3) {
         drawPanel(x, y, width, 150);
         panelRedraw++;
      }
      int textY;
      if(messagePage > 1 && messagePage < 4) {
         int actorIndex = 1 - (messagePage - 2);
         Sprite actor = actors[actorIndex];
         actor.draw(x + 50, y + 72);
         if((frameCount & 1) == 0) {
            actor.update();
         }
         if(actorIndex == 1) {
            GMIDlet.drawString(2, labels[1], x + 78, y + 52, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            GMIDlet.drawString(2, labels[0], x + 78, y + 52, Graphics.BOTTOM | Graphics.LEFT);
         }
         textY = y + 44 + 52;
      } else {
         textY = y + 44;
      }
      if(messageLines == null) {
         return;
      }
      int lineHeight = GMIDlet.lineHeight(2);
      for(int line = 0; line < messageLines.length; line++) {
         GMIDlet.drawString(2, messageLines[line], x + 6, textY, Graphics.BOTTOM | Graphics.LEFT);
         textY += lineHeight;
      }
   }

   /**
    * Draws the ball picker: the ball's name, one ball frame and three stat rows of four pips. A
    * pip is filled when its index is below the stat byte plus 2, so a stat of 0 fills two pips and
    * 1 fills three.
    */
   private void drawBallSelect(Graphics g) {
      int x = 0;
      int y = 56;
      int centerX = width >> 1;
      if(messageLines == null) {
         return;
      }
      if(panelRedraw < 2) {
         drawPanel(x, y, width, 168);
         panelRedraw++;
      }
      GMIDlet.drawString(2, GameCanvas.ballTexts[0], centerX, y + 32, Graphics.HCENTER | Graphics.BOTTOM);
      GMIDlet.drawString(2, GameCanvas.ballTexts[ballType + 4], centerX, y + 58, Graphics.HCENTER | Graphics.BOTTOM);
      // frameMask is narrowed for this one draw and restored right after.
      ballSprite.frame = 19;
      ballSprite.frameMask = 30;
      ballSprite.draw(centerX, y + 92);
      ballSprite.frameMask = 65535;
      int labelWidth = 0;
      int column = 0;
      for(int line = 0; line < 3; line++) {
         int lineWidth = GMIDlet.stringWidth(2, messageLines[line]);
         if(lineWidth > labelWidth) {
            labelWidth = lineWidth;
         }
      }
      Image image = GMIDlet.images[26];
      int imageWidth = image.getWidth();
      int halfWidth = imageWidth >> 1;
      int imageHeight = image.getHeight();
      // Centres the block of labels and pips: labelWidth is the widest label, and each pip takes
      // half the image width plus 3.
      int left = width - (x + (labelWidth + 8 + (halfWidth + 3) * 4)) >> 1;
      GMIDlet.drawString(2, messageLines[0], left, y + 124, Graphics.BOTTOM | Graphics.LEFT);
      GMIDlet.drawString(2, messageLines[1], left, y + 140, Graphics.BOTTOM | Graphics.LEFT);
      GMIDlet.drawString(2, messageLines[2], left, y + 156, Graphics.BOTTOM | Graphics.LEFT);
      int barX = left + (labelWidth + 4);
      for(int stat = 0; stat < 3; stat++) {
         for(int pip = 0; pip < 4; pip++) {
            int cell;
            if(pip < ballStats[ballType * 3 + stat] + 2) {
               cell = 0;
            } else {
               cell = 1;
            }
            GMIDlet.drawTileImage(image, barX + pip * (halfWidth + 3), y + 110 + 16 * stat, imageWidth, imageHeight, 2, 1, cell, 0);
         }
      }
      GMIDlet.drawString(3, "{", centerX - (centerX >> 1) - 4, y + 92 - 13, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawString(3, "}", centerX + (centerX >> 1), y + 92 - 13, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws every pin's slot frame into one spot as layers: even frame pin * 2 for an absent pin,
    * odd for a present one, then frame 20 + cursor as the highlight.
    */
   private void drawPinSetup(Graphics g) {
      int x = 0;
      int y = 56;
      int centerX = width >> 1;
      int boxY = y + 72;
      int boxX = width - 70 >> 1;
      boxX--;
      if(panelRedraw < 2) {
         drawPanel(0, y, width, 144);
         panelRedraw++;
      }
      g.setColor(0);
      g.fillRect(boxX, boxY, 70, 57);
      int mask = physics.getAliveMask();
      for(int pin = 0; pin < 10; pin++) {
         if((mask & 1 << pin) != 0) {
            setupSprite.frame = (pin << 1) + 1;
         } else {
            setupSprite.frame = pin << 1;
         }
         setupSprite.draw(width >> 1, boxY + 24);
      }
      setupSprite.frame = 20 + cursor;
      setupSprite.draw(width >> 1, boxY + 24);
      boxY += 57;
      sideSprite.frame = 0;
      sideSprite.draw(boxX, boxY);
      if(messageLines == null) {
         return;
      }
      if(messageLines.length == 1) {
         GMIDlet.drawString(2, messageLines[0], centerX, y + 40, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         GMIDlet.drawString(2, messageLines[0], centerX, y + 32, Graphics.HCENTER | Graphics.BOTTOM);
         GMIDlet.drawString(2, messageLines[1], centerX, y + 48, Graphics.HCENTER | Graphics.BOTTOM);
      }
   }

   /**
    * Draws a grid of 30-pixel frame columns and 40-pixel player rows, scrolled by scrollX and
    * scrollY. The first call after scoreboardInit is reset picks the scroll so the latest played
    * frame of any player and the current player's row are visible. Panel, speech bubble and arrows
    * are redrawn only while panelRedraw is below 2.
    */
   private void drawScoreboard(Graphics g) {
      int x = 0;
      int y = 56;
      int columns = 6;
      int lastFrame = 5;
      int rows = 1;
      if(playerCount > 1) {
         rows = 2;
      }
      // The box is 40 pixels per row plus a header row and 60 more for a speech bubble; if that
      // leaves under 20 pixels below y = 56, it is centred vertically instead.
      int boxHeight = (rows + 1) * 40;
      if(messageLines != null) {
         boxHeight += 60;
      }
      if(height - y - boxHeight < 20) {
         y = height - boxHeight - 20 >> 1 << 3 >> 3;
         if(y < 0) {
            y = 0;
         }
      }
      if(panelRedraw < 2) {
         drawPanel(0, y, width, boxHeight);
         if(wipe == 0) {
            panelRedraw++;
         }
         if(messageLines != null) {
            int lineHeight = GMIDlet.lineHeight(3);
            int bubbleY = y + boxHeight - 40;
            int bubbleX = 91;
            int bubbleTop = bubbleY - 14;
            int bubbleBottom = bubbleY - 14 + 35 - 1;
            GMIDlet.drawRegionById(40, bubbleX - 12, bubbleY - 14, 0, 0, 12, 35, 0);
            GMIDlet.drawRegionById(40, bubbleX + 80, bubbleY - 14, 12, 0, 10, 35, 0);
            g.setColor(16777215);
            g.fillRect(bubbleX, bubbleTop, 80, 34);
            g.setColor(0);
            g.drawLine(bubbleX, bubbleTop, bubbleX + 80, bubbleTop);
            g.drawLine(bubbleX, bubbleBottom, bubbleX + 80, bubbleBottom);
            g.setColor(10526880);
            g.drawLine(bubbleX, bubbleTop + 1, bubbleX + 80, bubbleTop + 1);
            g.drawLine(bubbleX, bubbleBottom - 1, bubbleX + 80, bubbleBottom - 1);
            bubbleY -= 11;
            // Lines are centred vertically in the 35-pixel bubble and each horizontally in its
            // 80-pixel body.
            int textY = bubbleY + (35 - lineHeight * messageLines.length >> 1) + (lineHeight >> 1);
            for(int line = 0; line < messageLines.length; line++) {
               int offsetX = (80 - GMIDlet.stringWidth(3, messageLines[line])) / 2;
               GMIDlet.drawString(3, messageLines[line], bubbleX + offsetX, textY, Graphics.BOTTOM | Graphics.LEFT);
               textY += lineHeight;
            }
         }
         int rightX = width - 8 - 3;
         int arrowY = y + (boxHeight >> 1) - 4;
         if(playerCount > 1) {
            arrowY = y + 64;
         }
         GMIDlet.drawString(3, "{", 8, arrowY, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawString(3, "}", rightX, arrowY, Graphics.TOP | Graphics.LEFT);
         if(playerCount > 2) {
            rightX -= 2;
            GMIDlet.drawString(3, "[", rightX, y + 32, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawString(3, "]", rightX, y + 96, Graphics.TOP | Graphics.LEFT);
         }
      }
      // With a remark showing, the opponent's actor stands left of the bubble and the bubble's
      // left edge is drawn again over it.
      if(messageLines != null) {
         int portraitX = 90;
         int portraitY = y + boxHeight - 40;
         Sprite actor = actors[1];
         actor.draw(66, portraitY + 30);
         if((frameCount & 1) == 0) {
            actor.update();
         }
         GMIDlet.drawRegionById(40, portraitX - 12, portraitY - 14, 0, 0, 11, 35, 0);
      }
      y += 24;
      if(scoreboardInit < 2) {
         scoreboardInit++;
         if(scoreboardInit < 2) {
            for(int player = 0; player < playerCount; player++) {
               BowlingScore score = scores[player];
               // After roll 0 getFrame has already moved on, so one is taken off: getFrame 4 with
               // roll 0 gives 3, with roll 1 gives 4.
               int frame = score.getFrame() - (1 - score.getRoll());
               if(frame > 5 && frame > lastFrame) {
                  lastFrame = frame;
                  if(lastFrame > 9) {
                     lastFrame = 9;
                  }
               }
            }
            // Puts lastFrame in the sixth column: lastFrame 8 scrolls 90 pixels, hiding frames 1
            // to 3.
            scrollX = (lastFrame - 5) * 30;
            scrollY = 0;
            if(currentPlayer > 1) {
               scrollY = (currentPlayer - 1) * 40;
            }
         }
      }
      int maxFrame = 0;
      // A partial row offset adds a row so the row scrolling into view is drawn too.
      int firstRow = scrollY / 40;
      int rowOffset = scrollY - firstRow * 40;
      if(scrollY % 40 != 0) {
         rows++;
      }
      Image digits = GMIDlet.images[4];
      Image marks = GMIDlet.images[5];
      int digitsWidth = digits.getWidth();
      int digitsHeight = digits.getHeight();
      for(int row = 0; row < rows; row++) {
         int rowY = 8 + y + row * 40 - rowOffset;
         BowlingScore score = scores[row + firstRow];
         byte[] kinds = score.getRollKinds();
         int[] frameScores = score.getFrameScores();
         int[] pins = score.getRollPins();
         int total = 0;
         int playedFrame = score.getFrame() - (1 - score.getRoll());
         if(playedFrame > 9) {
            playedFrame = 9;
         }
         if(playedFrame > maxFrame) {
            maxFrame = playedFrame;
         }
         int firstColumn = scrollX / 30;
         int columnOffset = scrollX - firstColumn * 30;
         if(scrollX % 30 != 0) {
            columns++;
         }
         g.setClip(x + 30, y, 181, rows * 40 + 10);
         int font;
         if(row + firstRow == currentPlayer) {
            font = 1;
         } else {
            font = 2;
         }
         GMIDlet.drawString(font, labels[row + firstRow], x + 30, rowY + 5, Graphics.TOP | Graphics.LEFT);
         // Running totals start with the frames scrolled off to the left, so the first visible
         // total stays cumulative: scrollX 60 starts from frames 0 and 1.
         for(int column = 0; column < firstColumn; column++) {
            total += frameScores[column];
         }
         g.setColor(0);
         for(int column = 0; column < columns; column++) {
            int frame = column + firstColumn;
            int cellX = x + 30 + column * 30 - columnOffset;
            g.setColor(1936946035);
            g.fillRect(cellX, rowY + 16, 30, 8);
            g.setColor(0);
            g.fillRect(cellX, rowY + 16 + 8, 30, 15);
            g.setColor(12698049);
            g.drawRect(cellX, rowY + 16, 30, 23);
            g.drawLine(cellX, rowY + 24, cellX + 32, rowY + 24);
            // Frames 1 to 9 have two roll boxes, the tenth three boxes of 10 pixels; rolls are
            // read at frame * 2, + 1 and + 2.
            if(frame < 9) {
               g.drawLine(cellX + 15, rowY + 16, cellX + 15, rowY + 24);
            } else {
               g.drawLine(cellX + 10, rowY + 16, cellX + 10, rowY + 24);
               g.drawLine(cellX + 10 + 10, rowY + 16, cellX + 10 + 10, rowY + 24);
            }
            if(frame <= playedFrame) {
               total += frameScores[frame];
               if(frame < 9) {
                  int roll = frame << 1;
                  drawRollMark(marks, cellX + 2, rowY + 21, pins[roll], kinds[roll], digits);
                  roll++;
                  drawRollMark(marks, cellX + 17, rowY + 21, pins[roll], kinds[roll], digits);
               } else {
                  int roll = frame << 1;
                  drawRollMark(marks, cellX + 0, rowY + 21, pins[roll], kinds[roll], digits);
                  roll++;
                  drawRollMark(marks, cellX + 10, rowY + 21, pins[roll], kinds[roll], digits);
                  roll++;
                  drawRollMark(marks, cellX + 20, rowY + 21, pins[roll], kinds[roll], digits);
               }
               GMIDlet.drawNumberImage(digits, total, 3, cellX + 27, rowY + 28, 0, false, digitsWidth, digitsHeight);
            }
         }
      }
      // The header of frame numbers is drawn last, over the grid.
      int firstColumn = scrollX / 30;
      int columnOffset = scrollX - firstColumn * 30;
      for(int column = 0; column < columns; column++) {
         int frame = column + firstColumn;
         g.setColor(1936946035);
         int cellX = x + 30 + column * 30 - columnOffset;
         g.fillRect(cellX, y, 30, 8);
         g.setColor(12698049);
         g.drawRect(cellX, y, 30, 8);
         drawFrameNumber(marks, cellX + 14, y + 2, frame + 1);
      }
   }

   /**
    * Digits are 3 by 6 glyphs at x = number * 3 in the marks image; 10 is drawn as the 1 glyph
    * left of the 0 glyph.
    */
   private void drawFrameNumber(Image image, int x, int y, int number) {
      switch(number) {
      case 10:
         GMIDlet.drawRegionImage(image, x - 4, y, 3, 0, 3, 6, 0);
         GMIDlet.drawRegionImage(image, x, y, 0, 0, 3, 6, 0);
         break;
      default:
         GMIDlet.drawRegionImage(image, x, y, number * 3, 0, 3, 6, 0);
         break;
      }
   }

   /**
    * Kinds 0 and 1 draw the pin count as a digit, kinds 2, 3 and 4 draw 5-pixel glyphs at x 30, 35
    * and 40 of the marks image, and other kinds draw nothing.
    */
   private void drawRollMark(Image image, int x, int y, int pins, byte kind, Image digits) {
      switch(kind) {
      case 0:
      case 1:
         GMIDlet.drawRegionImage(image, x + 4, y - 3, pins * 3, 0, 3, 6, 0);
         break;
      case 2:
         GMIDlet.drawRegionImage(image, x + 3, y - 3, 30, 0, 5, 6, 0);
         break;
      case 3:
         GMIDlet.drawRegionImage(image, x + 3, y - 3, 35, 0, 5, 6, 0);
         break;
      case 4:
         GMIDlet.drawRegionImage(image, x + 3, y - 3, 40, 0, 5, 6, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Maps fixed-point aim values to pixels with width * value / 839680, so ±419840 spans ±width /
    * 2: with width 240, aimX 419840 puts the ball at x 240. The target marker uses two thirds of
    * that span and is raised by sineTable[absSwing].
    */
   private void drawAim(Graphics g) {
      int startX = width * aimX / 839680 + (width >> 1);
      g.setColor(16711680);
      int swing = width * aimSwing / 839680 * 6 / 9;
      int absSwing = swing > -1 ? swing : -swing;
      int markerY = height - 78 - sineTable[absSwing];
      int markerX = swing + (width >> 1);
      // Mode 1 adds a guide line from the ball at the bottom edge through the marker, extended by
      // a quarter of that distance (32 / 128): a 40-pixel horizontal gap reaches 10 further.
      if(mode == 1) {
         int dx = (markerX - startX) * 32 >> 7;
         int dy = (markerY - height) * 32 >> 7;
         int endX = dx + markerX;
         int endY = dy + markerY;
         g.setStrokeStyle(1);
         g.setColor(15773760);
         g.drawLine(startX - 1, height, endX - 1, endY);
         g.drawLine(startX + 1, height, endX + 1, endY);
         g.setColor(16777215);
         g.drawLine(startX, height, endX, endY);
         g.setStrokeStyle(0);
      }
      GMIDlet.drawImageById(29, markerX, markerY, Graphics.HCENTER | Graphics.TOP);
      ballSprite.frame = lastBallFrame;
      ballSprite.draw(startX, height + aimOffset);
   }

   /**
    * The fill is (meterHeight + 4) times power's place in its 2048000 to 6144000 sweep:
    * meterHeight 100 and power 4096000 give 52 pixels. Image 28 is clipped to the fill so only its
    * lower part shows.
    */
   private void drawPower(Graphics g) {
      int fill = (meterHeight + 4) * (power - 2048000) / 4096000;
      int bottom = 20;
      int meterX = width - 48 + powerOffset;
      int fillY = height - bottom - fill;
      int meterY = height - bottom - meterHeight;
      if(aimOffset < 32) {
         int startX = width * aimX / 839680 + (width >> 1);
         ballSprite.frame = lastBallFrame;
         ballSprite.draw(startX, height + aimOffset);
      }
      GMIDlet.drawImageById(27, meterX, meterY, Graphics.TOP | Graphics.LEFT);
      g.setClip(meterX, fillY, 40, meterHeight);
      GMIDlet.drawImageById(28, meterX, meterY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * spin ±49152 maps to ±spinWidth: spinWidth 40 and spin 24576 fill 20 pixels right of centre.
    * Both halves slide in from the sides while spinOffset is above 0, and the fill appears only
    * once they are in place, clipped from the centre toward spin's sign.
    */
   private void drawSpin(Graphics g) {
      int fill = spinWidth * 2 * spin / 98304;
      int y = height - 60;
      int centerX = width >> 1;
      GMIDlet.drawImageById(30, centerX + spinOffset, y, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawImageById(31, centerX - spinWidth - spinOffset, y, Graphics.TOP | Graphics.LEFT);
      if(spinOffset == 0) {
         if(fill > 0) {
            g.setClip(centerX, y, fill, 80);
         } else {
            g.setClip(centerX + fill, y, -fill, 80);
         }
         GMIDlet.drawImageById(32, centerX, y, Graphics.TOP | Graphics.LEFT);
         GMIDlet.drawImageById(33, centerX - spinWidth, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Projects the physics position and picks a frame by depth: depth / 1500, capped at 11, selects
    * a group of four frames, and the paints since the throw step through the group every two
    * paints. Depth 9000 uses frames 24 to 27; phase 2 moves to the second half of the sheet.
    */
   private void drawBall(Graphics g) {
      int phase = physics.getPhase();
      if(phase != 0) {
         // Physics x less 230 is the lateral value the projections take, with 1060 mapping to a
         // full row width.
         int x = physics.getPosXPixels() - 230;
         int depth = physics.getPosYPixels();
         projectBall(x, depth);
         int speed = depth / 1500;
         if(speed > 11) {
            speed = 11;
         }
         ballSprite.frame = speed * 4 + ((frameCount - ballFrameStart & 6) >> 1);
         if(phase == 2) {
            ballSprite.frame += ballFrameOffset;
         }
         ballSprite.draw(ballX, ballY);
      }
   }

   /**
    * Draws the pin deck: floor and pit, the ball if physics is still moving, the pins that were up
    * at the throw, fallen before standing, and the backdrop above. It also counts animated pins
    * into movingPins and passes the positions of falling pins to physics.fireAll.
    */
   private void drawPins(Graphics g) {
      int y = height;
      short[] pinXs = physics.getXOffsets();
      short[] pinYs = physics.getYOffsets();
      int mask = physics.getAliveMask();
      int wobbling = physics.getPendingMask();
      int killed = physics.getKilledMask();
      int[] hitTimes = physics.getHitTicks();
      byte[] hitKinds = physics.getShotState();
      byte[] hitForces = physics.getShotCooldown();
      // Drift is multiplied by (velY >> 18) + 1, so faster balls throw pins further.
      int speed = (physics.getVelY() >> 18) + 1;
      int moved = 0;
      y -= 32;
      GMIDlet.drawImageById(23, 0, y, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawRegionById(23, pitWidth, y, 0, 0, pitWidth, 32, 2);
      int pitY = y - pitHeight;
      GMIDlet.drawImageById(10, 0, pitY, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawRegionById(10, pitWidth, pitY, 0, 0, pitWidth, pitHeight, 2);
      if(physics.getPhase() != 0) {
         int x = physics.getPosXPixels() - 230;
         int depth = physics.getPosYPixels();
         int screenX = toScreenX(x, depth);
         int screenY = toScreenY(x, depth);
         ballSprite.frame = 2 * 4 + ((frameCount - ballFrameStart & 6) >> 1);
         ballSprite.frameMask = 254;
         ballSprite.draw(screenX, screenY);
      }
      movingPins = 0;
      // Standing pins are drawn after fallen ones.
      for(int layer = 0; layer < 2; layer++) {
         for(int pin = pinXs.length - 1; pin >= 0; pin--) {
            int bit = 1 << pin;
            // Keeps pins whose pinsBefore bit is set and whose alive bit equals the current layer.
            if(((pinsBefore & bit) == 0 ? 1 : 0) == 0 && (mask & bit) >> pin == layer) {
               int upright = layer == 1 ? 1 : 0;
               int wobble = (wobbling & bit) != 0 ? 1 : 0;
               int hitTime = hitTimes[pin];
               // A fall lasts 400 ms: frames 1 to 5 of the kind's group of five play over it and
               // frame 5 stays afterwards. Kind 1, 200 ms in, shows 5 * 200 / 400 + 6 = 8.
               int fallEnd = hitTime + 400;
               byte kind = hitKinds[pin];
               int pinX = pinXs[pin] - 230;
               short pinY = pinYs[pin];
               int screenX = toScreenX(pinX, pinY);
               int screenY = toScreenY(pinX, pinY);
               int frame;
               if(upright == 0 && time > fallEnd) {
                  frame = 5 + kind * 5;
                  // Once down, the pin rests at the drift recorded during its fall.
                  int stored = slotState[pin];
                  screenX += (short)(stored >> 16 & 0xffff);
                  screenY -= (short)stored & 0x7fff;
               } else if(upright == 0 && time > hitTime) {
                  int passed = time - hitTime;
                  int duration = fallEnd - hitTime;
                  frame = 5 * passed / duration + (1 + kind * 5);
                  movingPins++;
                  int stored = slotState[pin];
                  short liftY;
                  short driftX;
                  // The drift is rolled once per fall and cached; a pin in the killed mask falls
                  // in place.
                  if(stored == -1) {
                     if((killed & bit) != 0) {
                        liftY = 0;
                        driftX = 0;
                     } else {
                        byte force = hitForces[pin];
                        // Kind 0, a random part of 3, speed 2 and force 32 give (14 + 3) * 2 * 32
                        // >> 6 = 17 pixels sideways.
                        driftX = (short)((swayX[kind] + RandomSource.next() % 6) * speed * force >> 6);
                        liftY = (short)((swayY[kind] + RandomSource.next() % 6) * speed * force >> 6);
                        if(liftY < 0) {
                           liftY = 0;
                        }
                     }
                     slotState[pin] = driftX << 16 | liftY;
                  } else {
                     driftX = (short)(stored >> 16 & 0xffff);
                     liftY = (short)(stored & 0xffff);
                  }
                  // The drift grows linearly through the fall, and the drawn point is converted
                  // back to physics units for fireAll.
                  int dx = driftX * passed / duration;
                  int dy = liftY * passed / duration;
                  screenX += dx;
                  screenY -= dy;
                  screenXs[moved] = fromScreenX(screenX, screenY);
                  screenYs[moved] = fromScreenY(screenX, screenY);
                  drawOrder[moved] = (byte)pin;
                  moved++;
               } else if(wobble != 0) {
                  // Wobble frames step every 80 ms, offset by the pin index.
                  int step = pin + (time - hitTime) / 80;
                  frame = animOffsets[step % 6];
                  movingPins++;
               } else {
                  frame = 0;
               }
               pinSprite.frame = frame;
               pinSprite.draw(screenX, screenY);
            }
         }
      }
      if(moved > 0) {
         physics.fireAll(screenXs, screenYs, drawOrder, moved);
      }
      // The backdrop sits 16 pixels above the pit; any strip left above it is filled with a flat
      // colour.
      int backY = height - pitHeight - backdropHeight;
      backY -= 16;
      GMIDlet.drawImageById(21, 0, backY, Graphics.TOP | Graphics.LEFT);
      GMIDlet.drawRegionById(21, pitWidth, backY, 0, 0, pitWidth, backdropHeight, 2);
      if(backY > 0) {
         g.setColor(7243655);
         g.fillRect(0, 0, width, backY);
      }
   }

   /**
    * Perspective for the pin deck: depth runs from 17400 at the near edge to 19200 at the far
    * edge, where the row narrows from 198 to 152 pixels and shifts right by up to 23. Depth 17400
    * and x 530 give 0 + 198 * 530 / 1060 + 20 = 119.
    */
   private int toScreenX(int x, int depth) {
      int nearWidth = 198;
      int farWidth = 152;
      int offset = depth - 17400;
      int range = 1800;
      int rowWidth = nearWidth + offset * (farWidth - nearWidth) / range;
      return offset * 46 / (2 * range) + rowWidth * x / 1060 + 20;
   }

   /**
    * Depth 17400 maps to the bottom edge and 19200 to 1800 * 249 * 1017 / 1843200 = 247 pixels
    * above it.
    */
   private int toScreenY(int x, int depth) {
      int rise = (depth - 17400) * 249 * 1017 / 1843200;
      return height - (rise + 0);
   }

   /**
    * Approximate inverse of toScreenY, used to hand drawn points back to physics: 249 pixels up
    * gives 17400 + 1800.
    */
   private int fromScreenY(int screenX, int screenY) {
      return (height - screenY + 0) * 1800 / 249 + 17400;
   }

   /**
    * Approximate inverse of toScreenX: the row width at that height is rebuilt from 198 narrowing
    * by 46 over 249 pixels, and the offset from the screen centre is scaled back to 1060 units
    * around 530, plus the 230 callers subtract.
    */
   private int fromScreenX(int screenX, int screenY) {
      int taper = 46;
      int rise = height - screenY + 0;
      return (screenX - (width >> 1)) * 1060 / (198 - taper * rise / 249) + 530 + 230;
   }

   /**
    * Lane perspective for the rolling ball: depth is scaled by 98 plus distance squared over 160,
    * a factor that is larger at small depth, then mapped onto 190 pixels of height and a row width
    * shrinking from 300. Depth 17400 gives distance 25, scaled 1757400 and ballY height - 141.
    */
   private void projectBall(int x, int depth) {
      int distance = 19200 - depth + 1500 >> 7;
      int scaled = (depth - 0) * (98 + distance * distance / 160);
      int range = 2457600;
      ballY = height - (190 * scaled / range + 6);
      int nearWidth = 300;
      int rowWidth = nearWidth + scaled * (-16 - nearWidth) / range;
      ballX = scaled * 316 / (2 * range) + rowWidth * x / 1060 - 30;
   }

   /**
    * Runs one logic step for the current state; each handler moves state on when its step ends.
    */
   private void update() {
      switch(state) {
      case 0:
         updateMessage(1, 1);
         break;
      case 1:
         slideBowler();
         updateAim();
         break;
      case 2:
         slideBowler();
         updatePower();
         break;
      case 3:
         slideBowler();
         updateSpin();
         break;
      case 4:
         slideBowler();
         updateRolling();
         break;
      case 5:
         updatePinsFalling();
         break;
      case 6:
         updateSettling();
         break;
      case 7:
         finishRoll();
         break;
      case 8:
         updateScoreboard();
         break;
      case 9:
         throwOpponentBall();
         break;
      case 10:
         updateReplay();
         break;
      case 11:
         updateComment();
         break;
      case 12:
         updateBallSelect();
         break;
      case 13:
         updateMessage(14, 0);
         break;
      case 14:
         showResults(won, beatOpponent);
         break;
      case 15:
         updateWipe();
         break;
      case 16:
         updatePinSetup();
         break;
      default:
         break;
      }
   }

   /**
    * With withText 1 it pages through the level's four intro texts at introPages[level * 4 +
    * page], skipping empty ones; with withText 0 it only waits for confirm before moving to
    * nextState. Pages last 100 seconds per line, so a confirm press, which expires the page, is
    * what normally advances them.
    */
   private void updateMessage(int nextState, int withText) {
      int pageLimit = 4;
      // Without GameCanvas.challenges the last of the four pages per level is never shown.
      if(GameCanvas.challenges == 0) {
         pageLimit--;
      }
      // A confirm press arms confirmHeld and a 100 ms deadline; the step acts on release, and
      // after the deadline the confirm bit is cleared so a held key acts once. The other input
      // handlers follow the same pattern.
      if(!confirmHeld) {
         if(withText == 1) {
            if(messageLines == null) {
               messageLines = MenuBox.wrapText(GameCanvas.introPages[level * 4], width - 8, 2);
               messageTime = time + messageLines.length * 100000;
               messagePage = 1;
               laneRedraw = 0;
               panelRedraw = 0;
            }
            if(time > messageTime && messagePage < pageLimit && messagePage > 0) {
               byte page = messagePage;
               String text = GameCanvas.introPages[level * 4 + page];
               byte next = (byte)(page + 1);
               // Skips empty pages; messagePage ends one past the page shown. With page 1 empty
               // and page 2 set, page 2 shows and messagePage becomes 3, so drawIntro shows actor
               // 0.
               for(; (text == null || text.length() < 1) && next < pageLimit; text = GameCanvas.introPages[level * 4 + next], next++) {}
               if(text != null && text.length() > 0) {
                  messageLines = MenuBox.wrapText(text, width - 8, 2);
                  messageTime = time + messageLines.length * 100000;
                  laneRedraw = 0;
                  panelRedraw = 0;
                  messagePage = next;
               } else {
                  messagePage = -1;
               }
            }
         }
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         // Confirm mid-sequence only expires the current page; the next update shows the following
         // one.
         if(withText == 1 && messagePage > 0 && messagePage < pageLimit) {
            messageTime = time;
            confirmHeld = false;
         } else {
            state = nextState;
            confirmHeld = false;
            // Entering aim resets the ball slide and swing and drops the text.
            if(state == 1) {
               aimOffset = 32;
               aimDirection = 1;
               aimSwing = 0;
               messageLines = null;
               laneRedraw = 0;
            }
            playAnimation(actors[0], 0);
         }
      }
   }

   /**
    * Moves the cursor with left and right wrapping over 0 to 9 and with up and down through
    * navTable. Confirm toggles the pin under the cursor, rebuilds physics with the new mask and
    * keeps it in pinMask for later racks: cursor 4 on a rack of 1023 clears bit 4, giving 1007.
    */
   private void updatePinSetup() {
      if(!confirmHeld) {
         int changed = 0;
         if((keys & 2) == 0 && (keys & 4) == 0 && (keys & 8) == 0 && (keys & 0x10) == 0) {
            navHeld = false;
         }
         if(!navHeld && (keys & 2) != 0) {
            cursor--;
            if(cursor < 0) {
               cursor = 9;
            }
            navHeld = true;
         }
         if(!navHeld && (keys & 4) != 0) {
            cursor++;
            if(cursor > 9) {
               cursor = 0;
            }
            navHeld = true;
         }
         if(!navHeld && (keys & 8) != 0) {
            byte target = navTable[cursor];
            if(target != -1) {
               cursor = target;
            }
            navHeld = true;
         }
         if(!navHeld && (keys & 0x10) != 0) {
            byte target = navTable[10 + cursor];
            if(target != -1) {
               cursor = target;
            }
            navHeld = true;
         }
         if(messageLines == null) {
            messageLines = MenuBox.wrapText(GameCanvas.infoTexts[0], width - 16, 2);
         }
      }
      // Unlike the other handlers there is no 100 ms timeout here, so the toggle happens on
      // release.
      if((keys & 1) != 0) {
         confirmHeld = true;
      }
      if(confirmHeld && (keys & 1) == 0) {
         int mask = physics.getAliveMask();
         int newMask;
         if((mask & 1 << cursor) == 0) {
            newMask = mask | 1 << cursor;
         } else {
            newMask = mask & ~(1 << cursor);
         }
         physics.reset(newMask);
         pinMask = newMask;
         confirmHeld = false;
      }
   }

   /**
    * Cycles the current player's ball through types 0 to 4 with left and right, storing it in
    * ballTypes and on the sprite; confirm returns to previousState and recomputes the swing, power
    * and spin rates for the new ball.
    */
   private void updateBallSelect() {
      if(!confirmHeld) {
         int changed = 0;
         if((keys & 2) == 0 && (keys & 4) == 0) {
            navHeld = false;
         }
         if(!navHeld && (keys & 2) != 0) {
            ballType--;
            if(ballType < 0) {
               ballType = 4;
            }
            changed = 1;
            navHeld = true;
         }
         if(!navHeld && (keys & 4) != 0) {
            ballType++;
            if(ballType == 5) {
               ballType = 0;
            }
            navHeld = true;
            changed = 1;
         }
         if(changed != 0) {
            ballTypes[currentPlayer] = ballType;
            ballSprite.variant = ballType;
            laneRedraw = 0;
            panelRedraw = 0;
         }
         // Labels are rebuilt only when missing or after a change; ballTexts 1 to 3 supply the
         // three stat names.
         if(messageLines == null || changed != 0) {
            if(messageLines == null || messageLines.length < 3) {
               messageLines = new String[3];
            }
            for(int line = 0; line < 3; line++) {
               messageLines[line] = new StringBuffer().append(GameCanvas.ballTexts[line + 1]).append(": ").toString();
            }
         }
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         confirmHeld = false;
         state = previousState;
         messageLines = null;
         applyBallStats();
         laneRedraw = 0;
         panelRedraw = 0;
         System.gc();
         Thread.yield();
      }
   }

   /**
    * Derives per-millisecond rates from the ball's three stats: control 3 gives aimSpeed 700,
    * weight 5 powerSpeed 6000 and curve 2 spinSpeed 144. On level 7 of mode 2 player 0's swing
    * runs half again as fast.
    */
   private void applyBallStats() {
      byte control = ballStats[ballType * 3];
      byte weight = ballStats[ballType * 3 + 1];
      byte curve = ballStats[ballType * 3 + 2];
      aimSpeed = 1000 - control * 1000 / 10;
      powerSpeed = 4000 + weight * 4000 / 10;
      spinSpeed = 120 + curve * 120 / 10;
      if(mode == 2 && level == 7 && currentPlayer == 0) {
         aimSpeed += aimSpeed / 2;
      }
   }

   /**
    * For a human's versus roll, picks one of the level's three remarks: goodRollRemarks when the
    * frame score is above 8 and pins fell, lowRollRemarks when it is below 3 or nothing fell, and
    * none in between. A chosen remark is wrapped for the bubble and the opponent plays animation
    * 3; every path ends in state 8.
    */
   private void updateComment() {
      if(commentTimer == 230) {
         int kills = physics.getKills();
         commentTimer--;
         if(mode == 2 && (players[currentPlayer] & 0xf00) == 0) {
            int[] frameScores = scores[0].getFrameScores();
            if(frameScores[frameIndex] > 8 && kills > 0) {
               commentFrame = frameIndex;
               int line = RandomSource.nextInt(3) + level * 3;
               // An empty remark falls back to the level's first one.
               if(GameCanvas.goodRollRemarks[line] == null || GameCanvas.goodRollRemarks[line].length() < 1) {
                  line = level * 3;
               }
               messageLines = MenuBox.wrapText(GameCanvas.goodRollRemarks[line], 84, 3);
               playAnimation(actors[1], 3);
               actors[1].update();
            } else if(frameScores[frameIndex] >= 3 && kills != 0) {
               state = 8;
               panelRedraw = 0;
               laneRedraw = 0;
               messageLines = null;
            } else {
               commentFrame = frameIndex;
               int line = RandomSource.nextInt(3) + level * 3;
               if(GameCanvas.lowRollRemarks[line] == null || GameCanvas.lowRollRemarks[line].length() < 1) {
                  line = level * 3;
               }
               messageLines = MenuBox.wrapText(GameCanvas.lowRollRemarks[line], 84, 3);
               playAnimation(actors[1], 3);
               actors[1].update();
            }
         } else {
            state = 8;
            panelRedraw = 0;
            laneRedraw = 0;
         }
      }
      state = 8;
      panelRedraw = 0;
   }

   /**
    * Walks the bowler 5 pixels left per update, from 240 down to 203.
    */
   private void slideBowler() {
      bowlerX -= 5;
      if(bowlerX < 203) {
         bowlerX = 203;
      }
   }

   /**
    * Slides the ball in while left and right move the start point by 300 per ms and the target
    * swings by itself at aimSpeed, bouncing at ±419840. With aimSpeed 700 and 50 ms passes the
    * swing moves 35000 a pass, about 24 passes end to end. Confirm fixes both.
    */
   private void updateAim() {
      if(!confirmHeld) {
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         } else {
            aimOffset -= 4;
            if(aimOffset < 0) {
               aimOffset = 0;
            }
            if((keys & 2) != 0) {
               aimX -= delta * 300;
               if(aimX < -419840) {
                  aimX = -419840;
               }
            }
            if((keys & 4) != 0) {
               aimX += delta * 300;
               if(aimX > 419840) {
                  aimX = 419840;
               }
            }
            aimSwing += delta * aimSpeed * aimDirection;
            if(aimSwing < -419840) {
               aimSwing = -419840;
               aimDirection = 1;
            }
            if(aimSwing > 419840) {
               aimSwing = 419840;
               aimDirection = -1;
            }
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         laneRedraw = 0;
         confirmHeld = false;
         powerOffset = 50;
         state = 2;
         aimDirection = 1;
         // The power meter starts empty at the low end of its sweep.
         power = 2048000;
      }
   }

   /**
    * Fills the meter at powerSpeed per ms and wraps to the bottom past 6144000, so the release has
    * to be timed; powerSpeed 6000 and 50 ms passes take about 14 passes a sweep. The meter slides
    * in while the aiming ball slides back out.
    */
   private void updatePower() {
      if(!confirmHeld) {
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         } else {
            power += delta * powerSpeed;
            if(power > 6144000) {
               power = 2048000;
            }
            powerOffset -= 5;
            if(powerOffset < 0) {
               powerOffset = 0;
            }
            aimOffset -= -4;
            if(aimOffset > 32) {
               aimOffset = 32;
            }
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         spinOffset = 120;
         state = 3;
         aimDirection = 1;
         spin = 0;
         confirmHeld = false;
         laneRedraw = 0;
      }
   }

   /**
    * The spin bars slide in 18 pixels a pass, seven passes from 120; only then does spin sweep
    * between ±49152 at spinSpeed. Confirm throws and starts the rolling animation on the next
    * paint.
    */
   private void updateSpin() {
      if(!confirmHeld) {
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         } else {
            spinOffset -= 18;
            if(spinOffset < 0) {
               spinOffset = 0;
               spin += delta * spinSpeed * aimDirection;
               if(spin < -49152) {
                  spin = -49152;
                  aimDirection = 1;
               }
               if(spin > 49152) {
                  spin = 49152;
                  aimDirection = -1;
               }
            }
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         confirmHeld = false;
         state = 4;
         ballFrameStart = frameCount + 1;
         throwBall();
      }
   }

   /**
    * Turns the aim, power and spin inputs into a physics launch: the ball heads from the start
    * point toward the swing target at power / 1024 split along that direction, spin gains curve
    * tenths of itself, and the fire chance falls with forward speed and ball weight.
    */
   private void throwBall() {
      // 760 is the physics x that fromScreenX gives for the screen centre; aimX ±419840 >> 10 is
      // ±410, so the start runs from 350 to 1170.
      int startX = 760 + (aimX >> 10);
      int startY = -1000;
      int dx = aimSwing - aimX >> 10;
      int baseY = 4800;
      int swing = width * aimSwing / 839680 * 6 / 9;
      int absSwing = swing > -1 ? swing : -swing;
      int dy = baseY + (sineTable[absSwing] << 7);
      // Velocity is speed * dx / length and speed * dy / length, with length from
      // calcDistanceSquared.
      int length = RandomSource.calcDistanceSquared(dx, dy);
      int speed = power >> 10;
      int velocityX = speed * dx / length;
      int velocityY = speed * dy / length;
      int weight = ballStats[ballType * 3 + 1] * 10;
      byte curve = ballStats[ballType * 3 + 2];
      int spinInput = spin >> 10;
      int zero = 0;
      int spinForce = spinInput + spinInput * curve / 10;
      int speedLoss = velocityY * 100 / 6000;
      // velocityY 4000 and weight 5 give 120 - 66 - 50 = 4.
      physics.setFireChance(120 - speedLoss - weight);
      physics.setSpeed(2, 1);
      physics.setAutoFire(false);
      physics.firstAlive = -1;
      // Captured before the throw so drawPins knows which pins were up.
      pinsBefore = physics.getAliveMask();
      physics.start(elapsed(), startX, startY, velocityX, velocityY, spinForce, zero);
   }

   /**
    * Automatic throw: shots.pickIndex chooses a prepared shot for the current rack, then random
    * error beyond opponentSkill widens and slows it. Skill 70 and a roll of 85 give drift 15,
    * adding 150 * 15 / 100 = 22 to velocityX away from zero.
    */
   private void throwOpponentBall() {
      int remaining = physics.getMisses();
      int shot = shots.pickIndex(physics, remaining);
      short startX = Roulette.speeds[shot];
      short startY = Roulette.offsets[shot];
      int velocityX = Roulette.sines[shot];
      int velocityY = Roulette.cosines[shot];
      int spinForce = 0;
      int zero = 0;
      // aimPenalty from the human's last challenge roll is added once and cleared.
      int drift = (RandomSource.next() & 0xffff) % 100 - opponentSkill + aimPenalty;
      aimPenalty = 0;
      if(drift > 0) {
         int push = 150 * drift / 100;
         if(velocityX < 0) {
            velocityX -= push;
         } else {
            velocityX += push;
         }
      }
      int slowdown = (RandomSource.next() & 0xffff) % 100 - opponentSkill;
      if(slowdown > 0) {
         velocityY -= 1500 * slowdown / 100;
      }
      int weight = ballStats[ballType * 3 + 1] * 10;
      // Higher skill lowers the fire chance: the speed term loses 90 - skill before being taken
      // from 100 along with weight * 10.
      int speedLoss = velocityY * 100 / 6000 - (90 - opponentSkill);
      physics.setFireChance(100 - speedLoss - weight);
      physics.firstAlive = -1;
      physics.setSpeed(2, 1);
      physics.setAutoFire(false);
      pinsBefore = physics.getAliveMask();
      physics.start(elapsed(), startX, startY, velocityX, velocityY, spinForce, zero);
      state = 4;
      ballFrameStart = frameCount + 1;
   }

   /**
    * Steps physics to the current time and switches to the pin view once the ball passes depth
    * 17400, where the deck projection starts.
    */
   private void updateRolling() {
      physics.update(time);
      if(physics.getPosYPixels() > 17400) {
         physics.setSpeed(1, 1);
         replaySlide = 0;
         state = 5;
      }
      if(!rollSoundPlayed) {
         rollSoundPlayed = true;
         GMIDlet.playSound(8);
      }
   }

   /**
    * Waits for physics phase 3 or 0 with no pin animation left; phase 0 goes straight to the
    * replay, or to the wipe in mode 1, which has no replay. The hit sound plays once physics sets
    * firstAlive.
    */
   private void updatePinsFalling() {
      physics.update(time);
      int phase = physics.getPhase();
      if(phase == 3 && movingPins == 0) {
         replaySlide = 0;
         state = 6;
      } else if(phase == 0 && movingPins == 0) {
         if(mode != 1) {
            state = 10;
            replayCount = 0;
            replayTime = 0;
         } else {
            wipe = 0;
            state = 15;
         }
      } else if(!hitSoundPlayed && physics.firstAlive != -1) {
         hitSoundPlayed = true;
         GMIDlet.playSound(7);
      }
   }

   /**
    * Books the roll: adds physics' kill count and alive mask to the score, resets throw inputs,
    * sound guards and fall drifts, re-racks when needed, then picks the next state: mode 1 aims
    * again on a fresh custom rack, an automatic player throws its next ball at once, and everyone
    * else goes through the comment step.
    */
   private void finishRoll() {
      BowlingScore score = scores[currentPlayer];
      frameIndex = score.getFrame();
      int roll = score.getRoll();
      int kills = physics.getKills();
      int mask = physics.getAliveMask();
      ballSprite.frameMask = 255;
      hitSoundPlayed = false;
      rollSoundPlayed = false;
      winSoundPlayed = false;
      loseSoundPlayed = false;
      markSoundPlayed = false;
      missSoundPlayed = false;
      extraSoundPlayed = false;
      score.addRoll(kills, mask);
      currentScore = score.getTotal();
      aimX = 0;
      aimSwing = 0;
      aimDirection = 1;
      spin = -49152;
      power = -419840;
      movingPins = 0;
      for(int i = 0; i < 10; i++) {
         slotState[i] = -1;
      }
      // getRoll is 0 after a frame closes, so that or game over re-racks; in the tenth frame a
      // roll of kind 2 or 3 also resets the pins.
      if(!score.isGameOver() && score.getRoll() != 0) {
         if(frameIndex == 9) {
            byte kind = score.getRollKinds()[18 + roll];
            if(kind == 2 || kind == 3) {
               physics.resetAll();
            }
         }
      } else {
         physics.resetAll();
      }
      if(mode == 1) {
         score.reset();
         physics.reset(pinMask);
         frameTotal = 0;
         aimOffset = 32;
         state = 1;
      } else if((players[currentPlayer] & 0xf00) != 0 && score.getRoll() != 0 && !score.isGameOver()) {
         state = 9;
      } else {
         scrollX = 0;
         commentTimer = 230;
         state = 11;
      }
   }

   /**
    * Left and right scroll the columns 2 pixels a pass within 0 to 120, and a released key keeps
    * scrolling in scrollDir until a column edge. Up and down jump a whole 40-pixel row once per
    * press. Confirm leaves through nextPlayer and, if still in state 8, goes to an automatic throw
    * or aiming.
    */
   private void updateScoreboard() {
      BowlingScore score = scores[currentPlayer];
      if(!confirmHeld) {
         int column = scrollX / 30;
         int row = scrollY / 40;
         if(scrollDir != 0 && scrollX % 30 != 0) {
            if((keys & 2) == 0 && scrollX > 0 && scrollDir < 0) {
               scrollX -= 2;
            } else if((keys & 4) == 0 && column < 4 && scrollDir > 0) {
               scrollX += 2;
            }
         } else {
            scrollDir = 0;
         }
         if((keys & 2) != 0 && scrollX > 0) {
            scrollX -= 2;
            scrollDir = -1;
         } else if((keys & 4) != 0 && column < 4) {
            scrollX += 2;
            scrollDir = 1;
         }
         // scrollYDir latches a vertical step until both up and down are released.
         if((keys & 8) != 0 && scrollY > 0 && scrollYDir == 0) {
            scrollY -= 40;
            scrollYDir = -1;
            panelRedraw = 0;
            laneRedraw = 0;
         } else if((keys & 0x10) != 0 && row < playerCount - 2 && scrollYDir == 0) {
            scrollY += 40;
            scrollYDir = 1;
            panelRedraw = 0;
            laneRedraw = 0;
         } else if((keys & 8) == 0 && (keys & 0x10) == 0) {
            scrollYDir = 0;
         }
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0) {
         confirmHeld = false;
         scoreboardInit = 0;
         messageLines = null;
         laneRedraw = 0;
         panelRedraw = 0;
         nextPlayer();
         if(state == 8) {
            if((players[currentPlayer] & 0xf00) != 0) {
               state = 9;
            } else {
               aimOffset = 32;
               state = 1;
            }
         }
      }
   }

   // 2 when clearly ahead of every rival, 1 when clearly behind, else 0.
   private int compareScores() {
      // best and worst are taken over the other players only, zero becomes 1 to keep the divisions
      // valid, and the ratios are integer percent. Own 150 against 120 and 130 gives 15000 / 130 =
      // 115, returning 2; with no rivals best stays -1 and worst 300, so it returns 1 for totals
      // up to 272.
      int best = -1;
      int worst = 300;
      int own = 0;
      for(int player = 0; player < playerCount; player++) {
         int total = scores[player].getTotal();
         if(currentPlayer == player) {
            own = total;
         } else {
            if(total > best) {
               best = total;
            }
            if(total < worst) {
               worst = total;
            }
         }
      }
      if(best == 0) {
         best = 1;
      }
      if(worst == 0) {
         worst = 1;
      }
      if(own * 100 / best >= 110) {
         return 2;
      }
      if(own * 100 / worst <= 90) {
         return 1;
      }
      return 0;
   }

   /**
    * While the current player's frame is unfinished (getFrame still at or below frameIndex), only
    * the actor's mood animation restarts. Otherwise the turn passes on with wrap-around, restoring
    * that player's ball, stats, skill and mood; finished players are skipped recursively while
    * finishedPlayers counts them, and when all are done the match ends.
    */
   private void nextPlayer() {
      BowlingScore score = scores[currentPlayer];
      if(score.getFrame() <= frameIndex && !score.isGameOver()) {
         int mood = compareScores();
         playAnimation(actors[currentPlayer], mood);
      } else {
         bowlerX = 240;
         currentPlayer++;
         if(currentPlayer >= playerCount) {
            currentPlayer = 0;
         }
         currentScore = scores[currentPlayer].getTotal();
         opponentId = players[currentPlayer] >> 16 & 0xff;
         int mood = compareScores();
         playAnimation(actors[currentPlayer], mood);
         // The versus opponent switches to its alternate ball once the player who just bowled is
         // past frame index 5 and the opponent is behind (mood 1).
         if(mode == 2 && currentPlayer == 1 && score.getFrame() > 5 && mood == 1) {
            ballTypes[1] = opponentAltBall;
         }
         ballType = (byte)ballTypes[currentPlayer];
         ballSprite.variant = ballType;
         applyBallStats();
         if(mode == 3 && (players[currentPlayer] & 0xf00) != 0) {
            opponentSkill = opponentSkills[opponentId - 1];
         }
         if(scores[currentPlayer].isGameOver()) {
            finishedPlayers++;
            if(finishedPlayers < playerCount) {
               nextPlayer();
            } else if(mode == 2) {
               won = checkWin();
               int result = beatOpponent ? 0 : 1;
               messageLines = MenuBox.wrapText(GameCanvas.matchEndRemarks[level * 2 + result], width - 16, 2);
               messagePage = 2;
               playAnimation(actors[1], 3);
               actors[1].update();
               state = 13;
               if(beatOpponent) {
                  if(!winSoundPlayed) {
                     winSoundPlayed = true;
                     GMIDlet.playSound(12);
                  }
               } else if(!loseSoundPlayed) {
                  loseSoundPlayed = true;
                  GMIDlet.playSound(13);
               }
            } else {
               state = 14;
            }
         }
      }
      sumFrameScores();
   }

   /**
    * Adds up all frame scores of the current player into frameTotal.
    */
   private void sumFrameScores() {
      int[] frameScores = scores[currentPlayer].getFrameScores();
      frameTotal = 0;
      for(int i = 0; i < frameScores.length; i++) {
         frameTotal += frameScores[i];
      }
   }

   /**
    * Same exit as the phase 0 case of updatePinsFalling; physics keeps stepping meanwhile.
    */
   private void updateSettling() {
      if(physics.getPhase() == 0 && movingPins == 0) {
         if(mode != 1) {
            state = 10;
            replayCount = 0;
            replayTime = 0;
         } else {
            wipe = 0;
            laneRedraw = 0;
            state = 15;
         }
      }
      physics.update(time);
   }

   /**
    * On the first pass after a roll (replaySlide 0) chooses the clip pool from the outcome and
    * plays its sound, then slides the panel in and advances the clip every 80 ms. It leaves for
    * the wipe on confirm or after one full loop: 20 frames take 1600 ms.
    */
   private void updateReplay() {
      int loops = 0;
      if(replaySlide == 0) {
         BowlingScore score = scores[currentPlayer];
         int roll = score.getRoll();
         int frame = score.getFrame();
         int kills = physics.getKills();
         int[] frameScores = score.getFrameScores();
         // Runs before finishRoll calls addRoll, so frame and roll still describe this roll.
         byte kind = score.getRollKinds()[frame * 2 + roll];
         int remaining = 10 - (frameScores[frame] + kills);
         int previousBonus = bonus;
         if(mode == 2) {
            checkChallenge(kills, roll);
         }
         byte[] pool;
         // No pins is a miss; all ten is a spare on roll 1 of frames 1 to 9, otherwise a strike,
         // upgraded to double or turkey when the previous one or two frames have kind 3, with the
         // tenth frame judged by its earlier rolls' pins. Anything else is a hit, a split when
         // canStrike holds on roll 0, or a spare when the frame's rolls reach ten.
         switch(kills) {
         case 0:
            pool = missReplays;
            if(!missSoundPlayed) {
               missSoundPlayed = true;
               GMIDlet.playSound(11);
            }
            break;
         case 10:
            if(roll == 1 && frame < 9) {
               pool = spareReplays;
               break;
            }
            if(roll > 0 && frame == 9) {
               byte[] marks = score.getFrameKinds();
               int[] pins = score.getRollPins();
               pool = strikeReplays;
               if(roll == 1) {
                  if(pins[18] == 10) {
                     pool = doubleReplays;
                     if(marks[frame - 1] == 3) {
                        pool = turkeyReplays;
                     }
                  }
                  break;
               }
               if(roll == 2 && pins[19] == 10) {
                  pool = doubleReplays;
                  if(pins[18] == 10) {
                     pool = turkeyReplays;
                  }
               }
               break;
            }
            pool = strikeReplays;
            if(frame > 0) {
               byte[] marks = score.getFrameKinds();
               if(marks[frame - 1] == 3) {
                  pool = doubleReplays;
                  if(frame > 1 && marks[frame - 2] == 3) {
                     pool = turkeyReplays;
                  }
               }
            }
            break;
         default:
            pool = hitReplays;
            if(roll == 0 && score.canStrike(remaining, physics.getAliveMask())) {
               pool = splitReplays;
               break;
            }
            if(roll == 1) {
               int[] pins = score.getRollPins();
               if(frame < 9) {
                  if(kills + pins[frame * 2] > 9) {
                     pool = spareReplays;
                  }
                  break;
               }
               if(pins[frame * 2] == 10) {
                  pool = hitReplays;
                  break;
               }
               if(pins[frame * 2] + kills == 10) {
                  pool = spareReplays;
               }
               break;
            }
            if(roll == 2) {
               int[] pins = score.getRollPins();
               int index = frame * 2;
               pool = hitReplays;
               if(pins[index] == 10) {
                  if(pins[index + 1] + kills == 10) {
                     pool = spareReplays;
                     break;
                  }
                  pool = hitReplays;
               }
            }
            break;
         }
         // Strike, double and turkey play sound 9, spares sound 10, once per roll.
         if(pool != strikeReplays && pool != doubleReplays && pool != turkeyReplays) {
            if(pool == spareReplays && !markSoundPlayed) {
               markSoundPlayed = true;
               GMIDlet.playSound(10);
            }
         } else if(!markSoundPlayed) {
            markSoundPlayed = true;
            GMIDlet.playSound(9);
         }
         // A challenge bonus plays its own replay first, then the regular one.
         if(previousBonus < bonus) {
            nextReplays = pool;
            pool = bonusReplays;
         } else {
            nextReplays = null;
         }
         int pick = RandomSource.nextInt(pool.length);
         // The pool gives a clip id, and the clip's final word restores its frame count and frame
         // size.
         replay = replays[pool[pick]];
         int header = replay[replay.length - 1];
         replayFrames = header & 0x7fff;
         replayFrameSize = header >> 16 & 0x7fff;
      }
      if(!confirmHeld) {
         // replayCount counts passes with the panel fully in; paint stops redrawing pins behind it
         // after two.
         replaySlide += 20;
         if(replaySlide > 100) {
            replaySlide = 100;
            replayCount++;
         }
         replayTime += delta;
         // loops counts finished clip cycles; a pending regular clip replaces the bonus clip after
         // its first cycle instead of ending the replay.
         loops = replayTime / 80 / replayFrames;
         if(nextReplays != null && loops > 0) {
            int pick = RandomSource.nextInt(nextReplays.length);
            replay = replays[nextReplays[pick]];
            int header = replay[replay.length - 1];
            replayFrames = header & 0x7fff;
            replayFrameSize = header >> 16 & 0x7fff;
            replayTime = 0;
            nextReplays = null;
            loops = 0;
         }
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      // One finished loop without a pending clip ends the replay like a confirm.
      if(confirmHeld && (keys & 1) == 0 || loops > 0) {
         confirmHeld = false;
         wipe = 0;
         laneRedraw = 0;
         state = 15;
      }
   }

   /**
    * Grows the bars 2 pixels a pass until 10, five passes, or until confirm, then books the roll
    * in state 7 with wipe at 10 so the next screen shrinks it back.
    */
   private void updateWipe() {
      if(!confirmHeld) {
         wipe += 2;
         if((keys & 1) != 0) {
            confirmHeld = true;
            confirmTime = time + 100;
         }
      } else if(time > confirmTime) {
         keys &= ~1;
      }
      if(confirmHeld && (keys & 1) == 0 || wipe == 10) {
         confirmHeld = false;
         state = 7;
         laneRedraw = 0;
         wipe = 10;
      }
   }

   /**
    * Applies the versus level's challenge to a human roll; automatic players are skipped. Level 1
    * answers a spin beyond half its range with aimPenalty 20; levels 2, 3, 4 and 6 add a bonus for
    * firstAlive 2, more than 7 pins, a roll 0 for which canStrike holds, or pins falling while
    * alive bit 0 stays set; level 8 sets aimPenalty 10 when the frame reaches ten.
    */
   private void checkChallenge(int kills, int roll) {
      if((players[currentPlayer] & 0xf00) != 0) {
         return;
      }
      switch(level) {
      case 1: {
         int limit = 24576;
         if(spin >= -limit && spin <= limit || aimPenalty != 0) {
            break;
         }
         aimPenalty = 20;
         break;
      }
      case 2:
         if(GameCanvas.challenges == 0) {
            break;
         }
         if(physics.firstAlive == 2) {
            bonus++;
         }
         // firstAlive is cleared so the next roll is judged afresh; every level except 1 needs
         // challenges on.
         physics.firstAlive = -1;
         break;
      case 3: {
         if(GameCanvas.challenges == 0) {
            break;
         }
         int frameScore = scores[currentPlayer].getFrameScores()[frameIndex];
         if(kills > 7) {
            bonus++;
         }
         break;
      }
      case 4: {
         if(GameCanvas.challenges == 0 || roll != 0) {
            break;
         }
         BowlingScore score = scores[currentPlayer];
         int frame = score.getFrame();
         if(score.canStrike(10 - (score.getFrameScores()[frame] + kills), physics.getAliveMask())) {
            bonus++;
         }
         break;
      }
      case 6:
         if(GameCanvas.challenges == 0 || (physics.getAliveMask() & 1) == 0 || kills <= 0) {
            break;
         }
         bonus++;
         break;
      case 8:
         if(GameCanvas.challenges == 0 || scores[currentPlayer].getFrameScores()[frameIndex] + kills != 10) {
            break;
         }
         aimPenalty = 10;
         break;
      default:
         break;
      }
   }

   /**
    * Restores the saved globals in the order saveState writes them: a short, an int, then three
    * bytes; a null stream means no save and resets them to 0.
    */
   public static final void loadState(DataInputStream stream) throws IOException {
      if(stream == null) {
         GameCanvas.scoreBase = 0;
         GameCanvas.saveVersion = 0;
         GameCanvas.currentLevel = 0;
         GameCanvas.difficulty = 0;
         GameCanvas.selectedOption = 0;
      } else {
         GameCanvas.saveVersion = stream.readShort();
         GameCanvas.scoreBase = stream.readInt();
         GameCanvas.currentLevel = stream.readByte();
         GameCanvas.difficulty = stream.readByte();
         GameCanvas.selectedOption = stream.readByte();
      }
   }

   /**
    * Writes 9 bytes, a short, an int and three bytes, in the layout loadState and readSaveInfo
    * read.
    */
   public static final void saveState(DataOutputStream stream) throws IOException {
      stream.writeShort(GameCanvas.saveVersion);
      stream.writeInt(GameCanvas.scoreBase);
      stream.writeByte(GameCanvas.currentLevel);
      stream.writeByte(GameCanvas.difficulty);
      stream.writeByte(GameCanvas.selectedOption);
   }

   /**
    * Reads a saved record without changing globals, fills lines with the tour character's name and
    * a score line, and returns the saved short.
    */
   public static final int readSaveInfo(DataInputStream stream, String[] lines) throws IOException {
      short id = stream.readShort();
      long score = stream.readInt();
      byte tour = stream.readByte();
      stream.readByte();
      byte option = stream.readByte();
      String name = GameCanvas.characterNames[tour];
      // On the last tour with option 0, the name comes from the following characterNames entry.
      if(tour == GameCanvas.levelCount - 1 && option == 0) {
         name = GameCanvas.characterNames[tour + 1];
      }
      lines[0] = name;
      lines[1] = new StringBuffer().append(GameCanvas.labels[32]).append(": ").append(score).toString();
      return id;
   }

   /**
    * Animation end callback; nothing reacts to it here.
    */
   public void onAnimationEnd(Sprite sprite) {
   }

   /**
    * Adds the key's action bits, then handles the menu key by state: from aiming it opens ball
    * select, from pin setup it returns, and on the message, ball select and scoreboard screens it
    * also counts as confirm. In mode 1 the star key toggles pin setup from states 1 to 3.
    */
   public void keyPressed(int key) {
      if(paused) {
         return;
      }
      keys |= keyToAction(key);
      if(key == menuKey) {
         if(state == 1) {
            previousState = state;
            messageLines = null;
            panelRedraw = 0;
            state = 12;
         } else if(state == 16) {
            laneRedraw = 0;
            state = previousState;
            messageLines = null;
         } else if(state == 13 || state == 0 || state == 12 || state == 8) {
            keys |= 1;
         }
      } else if(key == Canvas.KEY_STAR && mode == 1) {
         if(state > 0 && state < 4) {
            previousState = state;
            messageLines = null;
            panelRedraw = 0;
            state = 16;
         } else if(state == 16) {
            laneRedraw = 0;
            state = previousState;
            messageLines = null;
         }
      }
   }

   /**
    * Clears the key's action bits; the menu key also clears confirm on the screens where
    * keyPressed made it confirm, so releasing it completes the action.
    */
   public final void keyReleased(int key) {
      if(paused) {
         return;
      }
      keys &= ~keyToAction(key);
      if(key == menuKey && (state == 13 || state == 0 || state == 12 || state == 8)) {
         keys &= ~1;
      }
   }

   // Maps a key code to the action bits: 1 confirm, 2 left, 4 right, 8 up, 16 down.
   private int keyToAction(int key) {
      // keyCodes[3] is checked first, so it confirms even if it equals a direction code.
      if(key == GMIDlet.keyCodes[3]) {
         return 1;
      }
      // 4 and 7 go left, 6 and 9 go right, and 5 confirms.
      switch(key) {
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM7:
         return 2;
      case Canvas.KEY_NUM5:
         return 1;
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM9:
         return 4;
      default:
         if(key == GMIDlet.keyCodes[9]) {
            return 2;
         }
         if(key == GMIDlet.keyCodes[10]) {
            return 4;
         }
         if(key == GMIDlet.keyCodes[7]) {
            return 8;
         }
         if(key == GMIDlet.keyCodes[8]) {
            return 16;
         }
         return 0;
      }
   }
}
