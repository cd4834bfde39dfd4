/**
 * Moves an object toward ten slots placed by xOffsets and yOffsets in rows of one, two, three and
 * four, and tracks which slots remain in aliveMask. start sets position and velocity and enters
 * phase 1. Each update then advances the object by the scaled elapsed ticks and tests the slots
 * once the object reaches their depth. A hit can pass on to slots in the next row, or a slot can
 * be left pending. Phases 2 and 3 finish the run, phase 3 settling pending slots by random rolls,
 * and phase 0 ends it. Call reset or resetAll before start, because start leaves aliveMask as it
 * is.
 */
public final class WaveController {
    /**
     * Static, so setFireChance on any instance changes the checkDrop threshold for all of them.
     * Example: 80 gives 5120, so a pending slot is removed when its 16-bit roll is below 160.
     */
    private static int sequence;
    public static final short[] xOffsets;
    public static final short[] yOffsets;
    private static final byte[] nextLeft;
    private static final byte[] nextRight;
    private static final byte[] nextDown;
    private static final byte[] rowOf;
    private static final byte[] colLeft;
    private static final byte[] colRight;
    /**
     * First slot found within reach by tryShot since the last reset, or -1 if none.
     */
    public byte firstAlive;
    /**
     * Position in thousandths. The Pixels getters and the slot tests divide it by 1000.
     */
    private int posX;
    private int posY;
    /**
     * Velocities are scaled by 256: start multiplies by 256, and every move divides by 256.
     */
    private int velX;
    private int velY;
    private int accel;
    private int drift;
    private int lastTick;
    private int phase;
    private int lastDropTick;
    /**
     * One bit per slot, bit i for slot i. 1023 marks all ten.
     */
    private int aliveMask;
    private int pendingMask;
    private int nextCheck;
    private int killedMask;
    private byte[] shotState;
    private int[] hitTicks;
    private byte[] shotCooldown;
    private int firstHitTick;
    private byte firstHitIndex;
    private int kills;
    private int misses;
    private int fireChance;
    private int speedNum;
    private int speedDen;
    private boolean autoFire;

    static {
        // Offsets relative to slot 0. The loop below shifts them so slot 0 sits at 760, 18200, in
        // the same units as posX / 1000 and posY / 1000.
        xOffsets = (new short[]{0, -125, 125, -250, 0, 250, -375, -125, 125, 375});
        yOffsets = (new short[]{0, 216, 216, 433, 433, 433, 649, 649, 649, 649});
        // nextLeft gives the slot in the following row used when autoFire chains a hit, or -1 in
        // the last row. nextRight and nextDown map a level to the level passed on, or -1 for none.
        nextLeft = (new byte[]{1, 3, 4, 6, 7, 8, -1, -1, -1, -1});
        nextRight = (new byte[]{-1, -1, -1, 3, 1});
        nextDown = (new byte[]{3, 1, -1, -1, -1});
        rowOf = (new byte[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3});
        // colLeft and colRight give each slot's neighbour in the same row, or -1 at the end of a
        // row.
        colLeft = (new byte[]{-1, -1, 1, -1, 3, 4, -1, 6, 7, 8});
        colRight = (new byte[]{-1, 2, -1, 4, 5, -1, 7, 8, 9, -1});

        for (int i = 0; i < 10; i++) {
            xOffsets[i] = (short) (xOffsets[i] + 760);
            yOffsets[i] = (short) (yOffsets[i] + 18200);
        }
    }

    public WaveController() {
        if (this.shotState == null) {
            this.shotState = new byte[10];
            this.hitTicks = new int[10];
            this.shotCooldown = new byte[10];
        }
        // The arrays must exist before resetAll, because clearHits writes into them.
        this.resetAll();
        this.setFireChance(80);
        this.speedNum = 1;
        this.speedDen = 1;
        this.firstAlive = -1;
    }

    public int getPhase() {
        return this.phase;
    }

    public void setAutoFire(boolean automatic) {
        this.autoFire = automatic;
    }

    public int getKills() {
        return this.kills;
    }

    public int getMisses() {
        return this.misses;
    }

    public int getPosXPixels() {
        return this.posX / 1000;
    }

    public int getPosYPixels() {
        return this.posY / 1000;
    }

    public int getVelY() {
        return this.velY;
    }

    public int getAliveMask() {
        return this.aliveMask;
    }

    public byte[] getShotState() {
        return this.shotState;
    }

    public int getPendingMask() {
        return this.pendingMask;
    }

    public int getKilledMask() {
        return this.killedMask;
    }

    public short[] getXOffsets() {
        return xOffsets;
    }

    public short[] getYOffsets() {
        return yOffsets;
    }

    public void resetAll() {
        this.reset(1023);
    }

    public void reset(int aliveMask) {
        this.aliveMask = aliveMask;
        this.misses = 10;
        this.firstHitTick = 0;
        this.clearHits();
        this.firstAlive = -1;
    }

    public void setFireChance(int percent) {
        // Example: 80 gives 80 * 256 / 100 = 204, so rollShot marks a slot pending for random
        // bytes 0 to 203 and records a hit otherwise.
        this.fireChance = percent * 256 / 100;
        sequence = percent << 6;
    }

    public int[] getHitTicks() {
        return this.hitTicks;
    }

    public byte[] getShotCooldown() {
        return this.shotCooldown;
    }

    public void setSpeed(int num, int den) {
        this.speedNum = num;
        this.speedDen = den;
    }

    public void start(int tick, int x, int y, int vx, int vy, int accel, int drift) {
        this.lastTick = tick;
        this.posX = 1000 * x;
        this.posY = 1000 * y;
        this.velX = vx * 256;
        this.velY = vy * 256;
        this.accel = accel;
        this.drift = drift;
        this.phase = 1;
        this.kills = 0;
        this.pendingMask = 0;
        this.killedMask = 0;
    }

    public void update(int tick) {
        int elapsed = tick - this.lastTick;
        this.lastTick = tick;
        // Example: a speed of 1/2 turns 40 elapsed ticks into 20.
        elapsed = this.speedNum * elapsed / this.speedDen;
        switch (this.phase) {
            case 0:
                int since = tick - this.lastDropTick;
                // In phase 0, leftover pending marks are dropped 1000 ticks after the drop began.
                if (this.pendingMask > 0 && since > 1000) {
                    this.pendingMask = 0;
                }
                break;
            case 1:
                // Phase 1 runs in sub-steps of 8 while 16 or more ticks remain, then takes the
                // rest in one step. Example: 37 gives 8, 8, 8, 13. The loop stops early if a move
                // changes the phase.
                int minStep = 8;
                int maxStep = minStep << 1;
                while ((elapsed > 0) && (this.phase == 1)) {
                    int step;
                    if (elapsed < maxStep) {
                        step = elapsed;
                    } else {
                        step = minStep;
                    }
                    this.moveAccelerated(step);
                    elapsed -= step;
                }
                break;
            case 2:
                this.moveStraight(elapsed);
                break;
            case 3:
                this.checkDrop(tick - this.lastDropTick);
                break;
        }
    }

    private void checkDrop(int elapsed) {
        // Ends the run once nothing is pending and elapsed has passed nextCheck. Pending slots
        // wait until 500 ticks and are all cleared after 3000.
        if (this.pendingMask == 0 && elapsed > this.nextCheck) {
            this.phase = 0;
        } else if (elapsed >= 500 && this.pendingMask != 0) {
            if (elapsed > 3000 && this.pendingMask > 0) {
                this.pendingMask = 0;
                this.nextCheck = elapsed + 500;
            } else {
                for (int idx = 0; idx < 10; ++idx) {
                    int bit = 1 << idx;
                    if ((this.pendingMask & bit) != 0) {
                        // A pending slot is removed and counted when its roll is below 5280 -
                        // sequence. It returns to alive and is unmarked when the roll is above the
                        // char constant below, and otherwise stays pending for the next update.
                        int roll = RandomSource.next() & 65535;
                        if (roll < 5280 - sequence) {
                            this.aliveMask &= ~bit;
                            this.pendingMask &= ~bit;
                            this.killedMask |= bit;
                            ++this.kills;
                            --this.misses;
                            this.hitTicks[idx] = this.lastTick;
                        } else if (roll > '\uef00') {
                            this.aliveMask |= bit;
                            this.pendingMask &= ~bit;
                        }
                    }
                }

                if (this.pendingMask == 0) {
                    // The run ends only after more than 400 further ticks once the last pending
                    // slot settles.
                    this.nextCheck = elapsed + 400;
                }

            }
        }
    }

    private void moveStraight(int dt) {
        this.posX += dt * this.velX / 256;
        this.posY += dt * this.velY / 256;
        // Phase 2 runs until Y passes 19200, then ends the run.
        if (this.posY / 1000 > 19200) {
            this.phase = 0;
        }
    }

    private void moveAccelerated(int dt) {
        this.posX += dt * this.velX / 256;
        this.posY += dt * this.velY / 256;
        // Position moves with the old velocities before they change. The accel term is divided
        // before it is multiplied by dt, so an accel * posY below 13440000 adds nothing.
        this.velX += dt * (this.accel * this.posY / 13440000);
        this.velY += dt * this.drift;
        int px = this.posX / 1000;
        int py = this.posY / 1000;
        // Leaving the X range 230 to 1290 fixes X at 115 or 1405, stops X motion and switches to
        // straight travel.
        if (px < 230) {
            this.phase = 2;
            this.velX = 0;
            this.posX = 115000;
        } else if (px > 1290) {
            this.phase = 2;
            this.velX = 0;
            this.posX = 1405000;
        } else if (py >= 18010) {
            if (py > 20200) {
                this.lastDropTick = this.lastTick;
                this.phase = 3;
            } else {
                // Example: slot 0 at 760, 18200 with the object at 800, 18100 gives 40*40 +
                // 100*100 = 11600, within 190 squared = 36100.
                for (int slot = 0; slot < 10; ++slot) {
                    if ((this.aliveMask & 1 << slot) != 0) {
                        this.tryShot(slot, px, py, (byte) -1, 120, false);
                    }
                }
            }
        }

    }

    /**
     * Each alive slot not already pending is tried against the count points in order until one
     * reaches it. Once attempts has bit 1 set, pending slots are tried too. attempts starts at
     * count and grows with each try, and a radius of 70 gives a reach of 140.
     */
    public void fireAll(int[] xs, int[] ys, byte[] ds, int count) {
        int radius = 70;
        int n = 0;
        boolean done = false;
        int attempts = count;

        for (int idx = 0; idx < 10; ++idx) {
            int bit = 1 << idx;
            if ((this.aliveMask & bit) != 0 && ((this.pendingMask & bit) == 0 | (attempts & 2) != 0)) {
                n = 0;
                for (done = false; n < count & !done; ++n) {
                    done = this.tryShot(idx, xs[n], ys[n], ds[n], radius, true);
                    ++attempts;
                }

            }
        }

    }

    private boolean tryShot(int slot, int x, int y, byte neighbor, int reach, boolean queued) {
        short targetX = xOffsets[slot];
        short targetY = yOffsets[slot];

        int dx = targetX - x;
        int dy = targetY - y;

        if (dx * dx + dy * dy <= (reach + 70) * (reach + 70)) {
            // level maps the RandomSource.angle result, with a negative dy treated as 0, to the
            // range 0 to 4. Example: 52 gives (52 + 10) / 21 - 1 = 1.
            int level = Math.min(4, Math.max(0, (RandomSource.angle(Math.max(0, dy), dx) + 10) / 21 - 1));

            if (this.firstAlive < 0) {
                this.firstAlive = (byte) slot;
            }

            // A neighbor index copies that slot's shotCooldown minus 12. clearHits starts every
            // slot at 64.
            if (neighbor > -1) {
                this.shotCooldown[slot] = (byte) (this.shotCooldown[neighbor] - 12);
            }

            // Queued tests go through rollShot's chance, while direct tests record the hit at
            // once.
            if (queued) {
                return this.rollShot(slot, level);
            } else {
                this.recordHit(slot, level);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes the slot from alive and pending, stores its level and tick, and notes the first hit
     * since clearHits.
     */
    private void recordHit(int slot, int level) {
        ++this.kills;
        --this.misses;
        this.aliveMask &= ~(1 << slot);
        this.pendingMask &= ~(1 << slot);
        this.shotState[slot] = (byte) level;
        if (this.firstHitTick == 0) {
            this.firstHitTick = this.lastTick;
            this.firstHitIndex = (byte) slot;
            this.hitTicks[slot] = this.lastTick;
        } else {
            this.hitTicks[slot] = this.lastTick;
        }

        // With autoFire, a hit can spread to slots nextLeft and nextLeft + 1 in the next row, at
        // levels taken from nextRight and nextDown. Chains end because nextLeft always moves down
        // a row and is -1 in the last row. Example: slot 0 hit at level 0 tries slot 2 at level 3.
        if (this.autoFire) {
            byte left = nextLeft[slot];

            if (left == -1) {
                return;
            }

            byte rightLevel = nextRight[level];
            if (rightLevel != -1 && (this.aliveMask & 1 << left) != 0) {
                this.rollShot(left, rightLevel);
            }

            int right = left + 1;
            byte downLevel = nextDown[level];
            if (downLevel != -1 && (this.aliveMask & 1 << right) != 0) {
                this.rollShot(right, downLevel);
            }
        }

    }

    /**
     * With probability fireChance / 256, the slot is marked pending and its shotState set to 0 or
     * 4 from the alive state of its same-row neighbours, and the method returns false. Otherwise
     * the hit is recorded and it returns true.
     */
    private boolean rollShot(int slot, int level) {
        if ((RandomSource.next() & 255) < this.fireChance) {
            this.pendingMask |= 1 << slot;
            byte leftCol = colLeft[slot];
            byte rightCol = colRight[slot];
            if (rightCol < 0) {
                this.shotState[slot] = 0;
            } else if (leftCol < 0) {
                this.shotState[slot] = 4;
            } else {
                // For interior slots starting below state 2, a missing right neighbour gives 0
                // before a missing left neighbour gives 4. From state 2 or above the checks run
                // the other way round. With both neighbours alive, the state becomes 0 or 4
                // respectively.
                if (this.shotState[slot] < 2) {
                    if ((this.aliveMask & 1 << rightCol) == 0) {
                        this.shotState[slot] = 0;
                        return false;
                    }

                    if ((this.aliveMask & 1 << leftCol) == 0) {
                        this.shotState[slot] = 4;
                        return false;
                    }

                    this.shotState[slot] = 0;
                    return false;
                }

                if ((this.aliveMask & 1 << leftCol) == 0) {
                    this.shotState[slot] = 4;
                    return false;
                }

                if ((this.aliveMask & 1 << rightCol) == 0) {
                    this.shotState[slot] = 0;
                    return false;
                }

                this.shotState[slot] = 4;
                return false;
            }

            return false;
        } else {
            this.recordHit(slot, level);
            return true;
        }
    }

    /**
     * Clears hit ticks and sets every cooldown to 64. A firstHitTick of 0 marks that no hit has
     * been recorded yet.
     */
    private void clearHits() {
        this.firstHitTick = 0;

        for (int idx = 0; idx < 10; ++idx) {
            this.hitTicks[idx] = 0;
            this.shotCooldown[idx] = 64;
        }

    }
}
