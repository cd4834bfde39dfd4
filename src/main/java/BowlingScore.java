/**
 * Scores a ten-frame game from pin counts given one roll at a time through addRoll. It keeps a
 * running score for each frame, kind codes for each frame and each roll, and the raw pins of up to
 * 21 rolls. Each roll is stored and added to its own frame. scoreBonus then adds the roll to the
 * one or two earlier frames still owed bonus rolls, so getTotal can sum frameScores at any point.
 * Frame 9 takes a third roll only after a first roll of 10 or a two-roll total of 10. The getters
 * return the live arrays, and reset clears them in place.
 */
public final class BowlingScore {
    /**
     * Current frame, 0 to 9. It never moves past 9, because the last frame ends the game through
     * gameOver instead.
     */
    private int frame;
    /**
     * Roll within the current frame: 0 or 1 in frames 0 to 8, and up to 2 in frame 9.
     */
    private int roll;
    private byte[] frameKinds = new byte[10];
    /**
     * Holds two slots per frame plus slot 20 for the third roll of frame 9. reset fills every slot
     * with kind 5.
     */
    private byte[] rollKinds = new byte[21];
    private int[] frameScores = new int[10];
    private int[] rollPins = new int[21];
    private boolean gameOver;
    /**
     * Set when frame 9 has earned a third roll. addRoll ends the game after two rolls only while
     * this is false.
     */
    private boolean bonusPending;

    /**
     * canStrike tests standing against each entry here, paired with the expectedBits entry at the
     * same index.
     */
    private static final int[] patterns =
            {0x1A, 0x74, 0x1A, 0x1A, 0x1A, 0x38, 0x1C0, 0x380, 0x3C0, 0x224, 0x112, 0x4A, 0x94};

    private static final int[] expectedBits =
            {0x18, 0x70, 0x18, 0x18, 0x18, 0x28, 0x140, 0x280, 0x240, 0x204, 0x102, 0x42, 0x84};

    public BowlingScore() {
        reset();
    }

    public boolean isGameOver() {
        return this.gameOver;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getRoll() {
        return this.roll;
    }

    public byte[] getFrameKinds() {
        return this.frameKinds;
    }

    public byte[] getRollKinds() {
        return this.rollKinds;
    }

    public int[] getFrameScores() {
        return this.frameScores;
    }

    public int getTotal() {
        int total = 0;
        for (int i = 0; i < 10; i++) {
            total += this.frameScores[i];
        }
        return total;
    }

    public int[] getRollPins() {
        return this.rollPins;
    }

    /**
     * Clears the arrays in place rather than reallocating them, so arrays already returned by the
     * getters show the new game.
     */
    public void reset() {
        this.frame = 0;
        this.roll = 0;
        this.gameOver = false;
        this.bonusPending = false;
        for (int i = 0; i < 10; i++) {
            this.frameKinds[i] = 0;
            this.frameScores[i] = 0;
            this.rollPins[(i * 2) + 0] = 0;
            this.rollPins[(i * 2) + 1] = 0;
            this.rollKinds[(i * 2) + 0] = 5;
            this.rollKinds[(i * 2) + 1] = 5;
        }
        this.rollPins[20] = 0;
        this.rollKinds[20] = 5;
    }

    /**
     * standing is the mask passed to canStrike. Rolls after the game ends are ignored.
     */
    public void addRoll(int pins, int standing) {
        if (this.gameOver) {
            System.out.println("nextDelivery called. byt the game is already over!");
            return;
        }
        boolean bonusAllowed = false;
        int posOfRoll = this.frame * 2;
        // Frame 9 keeps all of its rolls, bonus rolls included, in its own score, and frame never
        // advances.
        if (this.frame == 9) {
            this.rollPins[posOfRoll + this.roll] = pins;
            this.rollKinds[posOfRoll + this.roll] = (byte) (pins == 0 ? 4 : 0);
            int firstRoll = this.rollPins[posOfRoll];
            bonusAllowed = true;
            if (this.roll == 0 && pins == 10) {
                this.frameKinds[this.frame] = 3;
                this.rollKinds[posOfRoll] = 3;
                this.bonusPending = true;
            }
            // The frame 9 score adds up every roll, so three rolls of 10 give 30.
            int total = this.frameScores[this.frame] += pins;
            // After roll 1, a total of 10 with a first roll under 10 earns a third roll, and a
            // total of 20 keeps it. A total under 10 withdraws it. A total from 11 to 19 (a 10
            // followed by fewer) leaves bonusPending true from roll 0.
            if (this.roll == 1) {
                if (total == 10) {
                    if (firstRoll < 10) {
                        this.frameKinds[this.frame] = 2;
                        this.rollKinds[posOfRoll + 1] = 2;
                        this.bonusPending = true;
                    }
                } else if (total == 20) {
                    this.rollKinds[posOfRoll + 1] = 3;
                    this.bonusPending = true;
                    bonusAllowed = false;
                } else if (total < 10) {
                    this.bonusPending = false;
                }
            } else if (this.roll == 2) {
                bonusAllowed = false;
                if (pins == 10) {
                    this.rollKinds[posOfRoll + 2] = 3;
                }
            }
            // Only the first two rolls of frame 9 can pay bonuses to frames 7 and 8. The third
            // roll is never passed on.
            if (this.roll < 2) {
                this.scoreBonus(pins, bonusAllowed);
            }
            ++this.roll;
            // Example: rolls of 3 and 4 end the game after roll index 1, while 10, 5, 3 end it
            // after roll index 2. In both cases roll is then left at 1.
            if ((this.roll == 2 && !this.bonusPending) || this.roll == 3) {
                this.gameOver = true;
                this.roll = 1;
            }
        } else {
            this.rollPins[posOfRoll + this.roll] = pins;
            if (this.roll == 0) {
                // A first roll of 10 closes the frame at once, so frame advances while roll stays
                // 0.
                if (pins == 10) {
                    this.frameKinds[this.frame] = 3;
                    this.frameScores[this.frame] = pins;
                    this.rollKinds[posOfRoll + 1] = 3;
                    this.scoreBonus(pins, true);
                    ++this.frame;
                } else {
                    // frameKinds records 1 when canStrike accepts the pins left and the standing
                    // mask, and 0 otherwise. A roll of 0 pins is marked 4 in rollKinds only.
                    int kind = this.canStrike(10 - pins, standing) ? 1 : 0;
                    this.frameKinds[this.frame] = (byte) kind;
                    if (pins == 0) {
                        kind = 4;
                    }
                    this.rollKinds[posOfRoll] = (byte) kind;
                    this.frameScores[this.frame] = pins;
                    this.scoreBonus(pins, true);
                    ++this.roll;
                }
            } else {
                this.frameScores[this.frame] += pins;
                // Two rolls that make 10 give kind 2, which makes the next frame's first roll a
                // bonus for this frame.
                if (this.frameScores[this.frame] == 10) {
                    this.frameKinds[this.frame] = 2;
                    this.rollKinds[posOfRoll + 1] = 2;
                } else {
                    this.frameKinds[this.frame] = 0;
                    this.rollKinds[posOfRoll + 1] = (byte) (pins > 0 ? 0 : 4);
                }
                // scoreBonus runs before frame advances, so it still sees this frame as current
                // when it pays the earlier frames.
                this.scoreBonus(pins, true);
                ++this.frame;
                this.roll = 0;
            }
        }
    }

    /**
     * Adds pins to earlier frames still owed rolls, reading frame and roll as the position of the
     * roll just taken. Example: 10, 10, then 7 and 2 gives frame 0 = 10+10+7 = 27 and frame 1 =
     * 10+7+2 = 19.
     */
    private void scoreBonus(int pins, boolean bonusAllowed) {
        if (this.frame == 0) {
            return;
        }
        // previous frame
        int pos = this.frame - 1;
        switch (this.frameKinds[pos]) {
            // A kind 2 frame takes only the next frame's first roll, then the method returns: the
            // frame before it has already had all its bonus rolls.
            case 2:
                if (this.roll == 0) {
                    this.frameScores[pos] += pins;
                }
                return;
            case 3:
                this.frameScores[pos] += pins;
                break;
            default:
                break;
        }

        // Frame 1 has only one earlier frame. bonusAllowed is false for the later rolls of frame
        // 9.
        if (this.frame != 1 && bonusAllowed) {
            // frame before the previous one
            pos = this.frame - 2;
            switch (this.frameKinds[pos]) {
                case 3:
                    // The older strike collects only this frame's first roll, and only when the
                    // previous frame is a strike too: its second bonus roll.
                    if (this.frameKinds[this.frame - 1] == 3 && this.roll == 0) {
                        this.frameScores[pos] += pins;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * standing is read as a bitmask. A set bit 0, or fewer than 2 pins left, gives false.
     * Otherwise the result is true when any patterns entry ANDed with standing equals the
     * expectedBits entry at the same index.
     */
    public boolean canStrike(int pinsLeft, int standing) {
        if ((standing & 1) != 0) {
            return false;
        } else {
            boolean result;
            if (pinsLeft < 2) {
                result = false;
            } else {
                result = false;

                for (int i = 0; i < patterns.length; ++i) {
                    if ((standing & patterns[i]) == expectedBits[i]) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
    }

}
