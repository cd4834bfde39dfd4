/**
 * The game's random stream and the little geometry that the ball and the pins need. Draws come
 * from Sprite.random, so the game keeps one shared generator.
 */
public final class RandomSource {

    public static int next() {
        return Sprite.random.nextInt();
    }

    public static int nextInt() {
        return Sprite.random.nextInt();
    }

    /**
     * A value from 0 to n - 1.
     */
    public static int nextInt(int n) {
        return Sprite.random.nextInt(n);
    }

    /**
     * Direction of (dx, dy) in 256ths of a full turn: 0 along +x, 64 along +y, 128 along -x.
     * CLDC has no atan2, so the angle is found by halving 0..128 with sin and cos.
     */
    public static int angle(int dy, int dx) {
        if (dy < 0) {
            return (256 - angle(-dy, dx)) & 255;
        }
        int low = 0;
        int high = 128;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            double a = mid * Math.PI / 128;
            // mid is not past the direction while (dx, dy) lies on its left, counterclockwise.
            if (dx * Math.sin(a) - dy * Math.cos(a) <= 0) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Length of (dx, dy), by which a caller divides both parts to normalise the direction.
     */
    public static int calcDistanceSquared(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
