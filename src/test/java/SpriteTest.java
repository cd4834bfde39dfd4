import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites: variants turned the way they move, and keyframe tracks that set their velocity. */
public class SpriteTest {
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;

    private Image screen = Image.createImage(20, 20);

    @BeforeClass
    public static void device() {
        Phone.device();
    }

    private int colour(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /**
     * Variant 0 of type 4 and variant 1 of type 3, each one element (entry 0: a red pixel left of a
     * green one) at the given offsets; one track of type 0 without flag 0x10 and two keyframes.
     */
    private static Sprite sprite(int y) throws IOException {
        Sprite sprite = new Sprite();
        sprite.readFrames(new Bytes().shorts(2).shorts(1).bytes(4, 0, 0, 2, 2, 0, 0, 0, 0)
                .shorts(1).bytes(3, 0, 0, 2, 2, 0, y, 0, 0)
                .shorts(1).shorts(2).bytes(0, 0, 0).shorts(1, 3, 4, 0, 1, 5, 6, 0).in());
        GMIDlet.initImages(1, 0);
        GMIDlet.images[0] = Image.createRGBImage(new int[] {0xff000000 | RED, 0xff000000 | GREEN}, 2, 1, true);
        GMIDlet.imageFlags[0] = 1;
        GMIDlet.entryData = new byte[] {0, 0, 2, 1, 0};
        sprite.start();
        return sprite;
    }

    @Test
    public void variantsTurnWithTheirDirection() throws IOException {
        GMIDlet.graphics = screen.getGraphics();
        Sprite sprite = sprite(2);
        sprite.velX = 1;
        sprite.draw(10, 10);
        assertEquals("type 4 facing right is turned a quarter clockwise", RED, colour(10, 10));
        assertEquals(GREEN, colour(10, 11));

        sprite.variant = 1;
        sprite.velX = 0;
        sprite.velY = 1;
        sprite.draw(10, 10);
        assertEquals("type 3 facing down puts its element above, flipped", RED, colour(10, 7));
    }

    @Test
    public void trackWithoutVariantsStillStepsOverTheirSlots() throws IOException {
        Sprite sprite = sprite(0);
        sprite.setAnimation(0, false);
        sprite.update();
        assertEquals(3, sprite.velX);
        sprite.update();
        assertEquals("the second keyframe", 5, sprite.velX);
        assertEquals(6, sprite.velY);
    }
}
