/*
 * Holds one animated on-screen object: frame definitions (byte arrays with a 5-byte header and
 * 4-byte elements) and animation tracks (short arrays with a 9-short header and keyframes).
 * readFrames fills both from a stream and loadImages loads the images their elements reference.
 * setAnimation arms a track, update steps the current and pending tracks (which set velocity and
 * variant) and then moves the sprite, and draw renders each element of the current variant through
 * GMIDlet.graphics. The static sprites table holds prototypes that the copying constructors clone,
 * counting copies per entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

        public static Random random = new Random(System.currentTimeMillis());

	public short[][] frames;
	public short[] currentAnim;
        public short[] pendingAnim;
	public int variant;
	public int direction;
        public int forcedDirection = -1;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
        public int startVelX = 0;
        public int startVelY = 0;
        public int maxSpeed = 200;
        public int frameDelay = 5;
	public int maxSteps = -1;
        public int stepCount = 0;
	public boolean active = true;
	public short startX;
	public short startY;
        public int lifetime = 100;
        public byte fillMode = 1;
        public int tickCount = 0;
        public static int spriteCountA;
        public static int spriteCountB;
        public int size = 512;
        public boolean running = false;
        public int elapsedTime;
        
        public int spriteIndex;
        public static int minIndexA = Integer.MIN_VALUE+1;
        public static int minIndexB = Integer.MIN_VALUE+1;
        public static int maxIndexA = Integer.MAX_VALUE;
        public static int maxIndexB = Integer.MAX_VALUE;
        
	public byte[][] frameData;
	public int frame;
	private boolean drawn=false;
        public int animIndex = -1;
        public int refCount = 0;
        public int frameMask = -1;
        public int cacheIndex = -1;
        
        public static Sprite[] sprites;
        
        public void loadImages()
        {
            // Runs only when refCount is positive, which copyFrom sets once the table entry has
            // been copied.
            if (refCount>0)
            {
                for (int n = 0; n < this.frameData.length; n++)
                {
                    byte[] fd = this.frameData[n];
                    int m = 5;
                    // Walks each 4-byte element after the 5-byte header: it skips x and y, reads
                    // the big-endian entry index and multiplies it by 5; the entry's fifth byte is
                    // its image number. Bytes 0x01 0x02 give entry 258 and image byte
                    // entryData[1294].
                    while (m < fd.length)
                    {
                        m += 2;
                        int idx = ((short) ((short) (fd[(m++)] & 0xFF) << 8) | (short) (fd[(m++)] & 0xFF)) * 5;
                        byte imgRef = GMIDlet.entryData[(idx + 4)];
                        // Only an image whose flag byte is zero is read, from a resource named by
                        // the image number minus GMIDlet.imageCount.
                        if (GMIDlet.imageFlags[imgRef] == 0)
                        {
                            int fileIdx = imgRef - GMIDlet.imageCount;
                            DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/s" + fileIdx));
                            try
                            {
                                GMIDlet.loadFrames(d, imgRef, -1);
                                d.close();
                                d = null;
                            } catch (IOException localIOException)
                            {
                                try {
                                    d.close();
                                } catch (IOException closeException) {
                                }
                            }
                        }
                    }
                }
            }
        }

    public Sprite() {
    }

    public Sprite(Sprite otherSprite) {
        copyFrom(otherSprite);
    }

    public Sprite(int spriteIndex) {
        copyFrom(sprites[spriteIndex]);
    }

        /**
         * Reads every frame definition first, each prefixed by its element count, then every
         * track, each prefixed by keyframe count, track type, loop limit and flag byte. A short
         * stream makes readShort or readFully throw EOFException.
         */
        public void readFrames(DataInputStream dis) throws IOException
        {

            int defCount = dis.readShort();                        
            frameData = new byte[defCount][];
            for (int f = 0; f < defCount; f++)
            {
                byte[] definition = new byte[5 + (dis.readShort() * 4)];    // 5-byte header, then 4 bytes per element
                dis.readFully(definition);
                frameData[f] = definition;
            }

            int anmCount = dis.readShort();
            this.frames = new short[anmCount][];
            for (int f = 0; f < this.frames.length; f++)
            {
                short trackCnt = dis.readShort();
                byte trackType = dis.readByte();
                // Type 4 keyframes hold two shorts (duration, variant), others four (duration, x,
                // y, variant slot); 3 keyframes of type 1 make 9 + 12 = 21 shorts.
                short[] animation = new short[9 + (trackType == 4 ? 2 : 4) * trackCnt];
                // Header slots: 0 read cursor, 1 countdown, 2 loops done, 3 loop limit, 4 type, 5
                // end flags; keyframes start at index 9.
                animation[4] = trackType;
                animation[3] = dis.readByte();
                animation[5] = dis.readByte();

                animation[0] = -1; // not playing until setAnimation
                animation[1] = -1;
                for (int g = 9; g < animation.length; g++)
                {
                        animation[g] = dis.readShort();
                }
                animation[6] = 32767;
                
                this.frames[f] = animation;
            }    
    }
        
	public void start() {
		elapsedTime = 0;
		running = true;
                stepCount = 0;
	}

	public void stop() {
		running = false;
	}
	
	/**
	 * Draws only while running and active, offsetting by the sprite's position, and returns false
	 * in every case.
	 */
	public boolean draw(int x, int y) {
		if (running && active) {
			x += this.posX;
			y += this.posY;
                        
                        direction = computeDirection();
                        int transform = 0;
                        byte[] fd = this.frameData[this.variant];
                        byte atype = fd[0];
                        // For type 2 facing left, transform 2 mirrors the region horizontally. For
                        // type 3 facing down, transform 1 flips it vertically. Type 4 turns by
                        // 5, 3 and 6, the clockwise 90, 180 and 270 degrees of MIDP.
                        switch(direction) {
                            case 1:
                                if (atype==4) transform=5;
                                break;
                            case 2:
                                if (atype==3) transform=1;
                                else if (atype==4) transform=3;
                                break;
                            case 3:
                                if (atype==2) transform=2;
                                else if (atype==4) transform=6;
                                break;
                        }
                        
			// Bit k of frameMask enables element k, so frameMask 5 draws elements 0 and 2. After
			// 32 elements b has shifted to zero, so any later element is skipped.
			int b = 1;
			int i = 5;
			while (i < fd.length)
			{
                                if ((frameMask&b)==0) {
                                    i+=4;
                                    b<<=1;
                                    continue;
                                }
				b<<=1;
				int elemX = fd[(i++)];
				int elemY = fd[(i++)];
				// Each table entry is 5 bytes: source x and y as unsigned bytes, width and height
				// as signed bytes, then the image number.
				int ndx = ((short) ((short) (fd[(i++)] & 0xFF) << 8) | (short) (fd[(i++)] & 0xFF)) * 5;
				int sx = Sprite.toUnsigned(GMIDlet.entryData[(ndx++)]);
				int sy = Sprite.toUnsigned(GMIDlet.entryData[(ndx++)]);
				int sw = GMIDlet.entryData[(ndx++)];
				int sh = GMIDlet.entryData[(ndx++)];
				byte srcImg = GMIDlet.entryData[ndx];
                                byte imgf = GMIDlet.imageFlags[srcImg];
                                int off = (imgf & 0x7f); // number of animation frames of the image
				// A frame number the image lacks falls back to frame 0: with 4 frames, frame 6
				// draws frame 0.
				int fr = this.frame<off?this.frame:0;
				if (drawn) { }
				Image img = GMIDlet.images[srcImg + fr];
                                // Mirroring moves the element to the other side of the origin:
                                // facing left, x = 3 with width 10 becomes -13, so it spans
                                // -13..-3 instead of 3..13.
                                if (atype==2|| atype==3|| atype==4||atype==8) {
                                    switch(direction) {
                                        case 2:
                                            elemY = -elemY - sh;
                                            if (drawn) { }
                                            break;
                                        case 3:
                                            elemX = -elemX - sw;
                                            if (drawn) { }
                                            break;
                                    }
                                }

                                elemX+=x;
                                elemY+=y;
                                if (drawn) { }
				GMIDlet.graphics.drawRegion(img, sx, sy, sw, sh, transform, elemX, elemY, Graphics.TOP|Graphics.LEFT);
			}
                        drawn = false;
			return false;
		}
		return false;
	}

        // directions: 0 up, 1 right, 2 down, 3 left
        public int computeDirection()
        {
            // A forced direction wins and is stored; otherwise the result is only returned, and
            // draw and reset store it.
            if (forcedDirection>=0)
            {
                return this.direction = forcedDirection;
            }
            int newdir = this.direction;
            byte atype = this.frameData[this.variant][0];

            // Type 2 follows horizontal velocity and type 3 vertical; when that velocity is zero
            // the sprite keeps a matching facing or falls back to left or up. Other types keep the
            // last direction.
            switch (atype)
            {   case 2:
                    if (this.velX != 0)
                    {
                        newdir = this.velX >= 0 ? 1 : 3;
                    } else if (newdir != 1 && newdir != 3)
                    {
                        newdir = 3;
                    }   
                    break;
                case 3:
                    if (this.velY != 0)
                    {
                        newdir = this.velY >= 0 ? 2 : 0;
                    } else if (newdir != 2 && newdir != 0)
                    {
                        newdir = 0;
                    }   
                    break;
                // The faster axis decides and ties go to the vertical axis: velX 3 with velY -3
                // gives up. Zero velocity keeps the current direction.
                case 4:
                    if (Math.abs(velY)>=Math.abs(velX))
                    {
                        if (this.velY!=0) {
                            newdir = (this.velY >= 0 ? 2 : 0);
                        }
                    } else if (this.velX!=0) {
                        newdir = (this.velX >= 0 ? 1 : 3);
                    }
                    break;
                default:
                    break;
            }

            return newdir;
        }
        
	/**
	 * Tracks advance before the move, so a keyframe read in this update already moves the sprite.
	 * With maxSteps 10 the sprite is deactivated and stopped on the 11th update; zero or a
	 * negative value means no limit.
	 */
	public void update() {
            if (!running) return;
            advanceAnimation(currentAnim);
            advanceAnimation(pendingAnim);
            posX += velX;
            posY += velY;
            stepCount++;
            if (maxSteps > 0 && stepCount > maxSteps)
            {
                setActive(false);
                stop();
            }
	}
	
        /**
         * Rewinds the track to its first keyframe with countdown 0, so the next advanceAnimation
         * reads that keyframe at once; animIndex follows only the current track.
         */
        public void setAnimation(int index, boolean pending)
        {
            short[] anim = frames[index];
            anim[0] = 9;
            anim[2] = 0;
            anim[1] = 0;
            if (pending) {
                this.pendingAnim = anim;
            } else
            {
                this.currentAnim = anim;
                this.animIndex = index;
            }
        }

        public void selectVariant(int track, int keyframe)
        {
            short[] anim = frames[track];
            // Only tracks that carry a variant (flag 0x10 or type 4) are used. This picks the
            // keyframe's variant without playing the track. For example, keyframe 2 in a 4-short
            // track reads anim[20].
            if ((anim[4] & 0x10) > 0 || anim[4] == 4)
            {
                int shift;
                if (anim[4] != 4)
                {
                    shift = 3 + keyframe * 4;
                } else
                {
                    shift = 1 + keyframe * 2;
                }
                variant = anim[(9 + shift)];
            }
        }

        /**
         * A cursor of 0 or less means stopped. Each call decrements the countdown and reads the
         * next keyframe when it reaches -1, so a keyframe with duration 2 stays in effect for 3
         * updates.
         */
        public void advanceAnimation(short[] anim) {
            if (anim == null || anim[0] <= 0) {
                return;
            }
            while (--anim[1] == -1) {
                // Past the last keyframe: count a loop and, once a positive loop limit is reached,
                // stop the track and apply its end flags; a limit of 0 or less repeats the track
                // indefinitely.
                if (anim[0] == anim.length) {
                    anim[2] = (short) (anim[2] + 1);
                    if (anim[2] >= anim[3] && anim[3] > 0) {
                        anim[0] = 0;

                        if ((anim[5] & 2) > 0) {
                            setActive(false);
                        }
                        if ((anim[5] & 4) > 0) {
                            stop();
                        }
                        if ((anim[5] & 0x10) > 0) {
                            deactivateAnim(pendingAnim);
                        }
                        if ((anim[5] & 8) > 0) {
                            Game.instance.onAnimationEnd(this);
                        }
                        return;
                    } else {
                        anim[0] = 9;
                    }
                    // Resetting the countdown to 0 makes the while condition hit -1 again, so the
                    // first keyframe is read in this same call.
                    if (anim[4]!=2 && anim[4]!=3) anim[1] =0;
                    continue;
                }
                // Keyframe layout: duration, then x and y unless type 4, then the variant slot,
                // which is read if flag 0x10 or type 4 and skipped otherwise.
                anim[1] = anim[anim[0]++];
                int xbase = 0;
                short ybase = 0;
                if (anim[4] != 4) {
                    xbase = anim[anim[0]++];
                    ybase = anim[anim[0]++];
                }
                if ((anim[4] & 0x10) > 0 || anim[4] == 4)
                {
                    variant = anim[anim[0]];
                }
                anim[0]++;
                // For a left-facing horizontal variant x is negated, so the same keyframe pushes
                // the sprite the opposite way.
                if (frameData[variant][0]==2 && computeDirection()==3) {
                    xbase = -xbase;
                }

                // The low nibble of the type picks the effect: 0 sets the velocity, 1 adds to it,
                // and any other value changes only variant and timing.
                switch (anim[4] & 0xf) {
                    case 0:
                    { // directly set speed
                        velX = xbase;
                        velY = ybase;
                        break;
                    }
                    case 1:
                    {
                        velX += xbase;
                        velY += ybase;
                        break;
                    }
                }
            }
        }

        /**
         * A cursor of -1 makes advanceAnimation skip the track until setAnimation rewinds it.
         */
        public final static void deactivateAnim(short[] anim) {
            if (anim != null) {
                anim[0] = -1;
            }
        }
	
	/**
	 * Cursors are set to 0, which leaves every track stopped until setAnimation; position and
	 * velocity return to their start values.
	 */
	public void reset() {
		posX = startX;
		posY = startY;
		velX = startVelX;
		velY = startVelY;
                if (frames!=null)
                {
                    for(int i=0; i<frames.length; i++) {
                        short[] anim = frames[i];
                        anim[0] = 0;
                        anim[1] = 0;
                    }
                    this.animIndex = -1;
                }
                forcedDirection = -1;
                direction = computeDirection();
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Facing left swaps and negates the horizontal header values: with byte 1 = -4 and byte 3 =
	 * 12, offset x is -12 and bounds x is 4. An out-of-range variant prints a message and yields 0
	 * instead of throwing.
	 */
	public int getOffsetX() {
            if (variant>=frameData.length) {
                System.out.println("ASSERT: spatne zvolena varianta "+variant);
                return 0;
            }
            int off = forcedDirection!=-1?forcedDirection:direction;
            if (off==3) return -frameData[this.variant][3];
            else return frameData[this.variant][1];
	}
	
	public int getOffsetY() {
            if (variant>=frameData.length) {
                System.out.println("ASSERT: spatne zvolena varianta "+variant);
                return 0;
            }
            return frameData[this.variant][2];
	}
	
	public int getBoundsX() {
            if (variant>=frameData.length) {
                System.out.println("ASSERT: spatne zvolena varianta "+variant);
                return 0;
            }
            int off = forcedDirection!=-1?forcedDirection:direction;
            if (off==3) return -frameData[this.variant][1];
            else return frameData[this.variant][3];
	}
        
	/**
	 * Returns header byte 4 minus one, so a stored 5 gives 4.
	 */
	public int getFrameCount() {
            if (variant>=frameData.length) {
                System.out.println("ASSERT: spatne zvolena varianta "+variant);
                return 0;
            }
            return frameData[this.variant][4]-1;
	}
	
        /**
         * Must run before any copy constructor, because copyFrom checks indices against this
         * table.
         */
        public static void initSpriteTable(int size)
        {
            sprites = new Sprite[size];
        }
        
        /**
         * Shares frameData with the source. Variant, direction, running state, frameMask and the
         * current and pending tracks are not copied and keep their defaults.
         */
        public void copyFrom(Sprite source) {
            spriteIndex = source.spriteIndex;
            if (spriteIndex < 0 || spriteIndex >= sprites.length)
            {
                throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
            }
            frame = source.frame;
            frameData = source.frameData;
            active = source.active;
            posX = source.posX;
            posY = source.posY;
            velX = source.velX;
            velY = source.velY;
            startX = source.startX;
            startY = source.startY;
            startVelX = source.startVelX;
            startVelY = source.startVelY;
            maxSpeed = source.maxSpeed;
            frameDelay = source.frameDelay;
            lifetime = source.lifetime;
            maxSteps = source.maxSteps;
            
            // The count lives on the table entry, so every copy of one prototype bumps the same
            // counter. At count 1 the source's track arrays are shared; above that each copy gets
            // private tracks so their cursors don't interfere.
            refCount = ++sprites[spriteIndex].refCount;
            if (refCount>1) {
                this.frames = new short[source.frames.length][];    // pro kazdeho je potreba zduplikovat zaznamy
                for (int i = 0; i < this.frames.length; i++) {
                    this.frames[i] = new short[source.frames[i].length];
                    System.arraycopy(source.frames[i],0,this.frames[i],0,this.frames[i].length);
                }
            } else
            {
                this.frames = source.frames;
            }
        }

        /**
         * Maps a signed byte to 0..255, so -56 becomes 200.
         */
        public static int toUnsigned(byte b) {
            if (b < 0) {
                return b + 256;
            }
            return b;
        }
}
