// base class for game entities
public abstract class Sprite {

    byte kind, frame, state;
    /**
     * The half sizes make each sprite a box centered on x and y for overlaps and the edge checks.
     */
    short halfWidth, halfHeight, velX, velY;
    /**
     * Position in the units the bounds checks use, where the screen spans 17600 by 20800.
     */
    int x, y;

    // per-kind pattern table
    protected static byte[][] getPatterns(byte kind) {
        byte[][] result = null;
        switch (kind) {
            case 6:
            case 7:
                result = new byte[][]{{6, 3, 6}};
                break;
            case 8:
                result = new byte[][]{{6, 4, 7}};
                break;
            case 9:
                result = new byte[][]{{7, 4, 7}};
                break;
            case 10:
                result = new byte[][]{{8, 4, 7}};
                break;
            case 100:
                result = new byte[][]{{0, 10, 12}};
                break;
            default:
                result = new byte[][]{{(byte) GameCanvas.randomRange(4, 6), 3, 6}};
        }
        return result;
    }

    /**
     * Tiers 0 to 3 give 1200, 1600, 2000 and 2500, and any other tier gives 0.
     */
    protected static int getShotOffset(int tier) {
        int s = 0;
        switch (tier) {
            case 0:
                s = 12;
                break;
            case 1:
                s = 16;
                break;
            case 2:
                s = 20;
                break;
            case 3:
                s = 25;
                break;
        }
        return s * 100;
    }

    // per-kind configuration table
    protected static int[] getLevelData(byte kind) {
        int[] result = null;
        switch (kind) {
            case 0:
                result = new int[]{8, 15, 4, 0, 2, 20, -16, 2};
                break;
            case 1:
                result = new int[]{8, 14, 4, 0, 5, 20, -2, -2};
                break;
            case 2:
                result = new int[]{9, 16, 4, 0, 5, 15, -6, -2};
                break;
            case 3:
                result = new int[]{12, 7, 4, 0, 5, 20, -11, 2};
                break;
            case 4:
                result = new int[]{7, 13, 4, 0, 5, 25, -6, -4};
                break;
            case 5:
                result = new int[]{7, 14, 4, 0, 5, 30, -3, -8};
                break;
            case 6:
                result = new int[]{8, 23, 3, 0, 5, 100, -1, -17};
                break;
            case 7:
                result = new int[]{8, 23, 3, 0, 5, 100, -1, -17};
                break;
            case 8:
                result = new int[]{28, 18, 3, 0, 5, 700, -13, 0};
                break;
            case 9:
                result = new int[]{18, 25, 3, 0, 5, 700, -9, 4};
                break;
            case 10:
                result = new int[]{17, 15, 3, 0, 5, 800, -11, 0};
                break;
            case 100:
                result = new int[]{7, 12, 5, 5, 5, 20, 16, -6};
        }
        return result;
    }

    public final boolean overlaps(Sprite other) {
        int dx = Math.abs(this.x - other.x);
        int dy = Math.abs(this.y - other.y);
        int combinedW = this.halfWidth + other.halfWidth;
        int combinedH = this.halfHeight + other.halfHeight;
        // The strict test means boxes that only touch do not count: a dx of 10 with half widths 6
        // and 4 is no overlap.
        return dx < combinedW && dy < combinedH;
    }

    // check if sprite is off-screen on specified edges (bitmask: 1=left, 2=top, 4=bottom, 8=right)
    public final boolean isOutsideEdges(int edges) {
        if ((edges & 1) == 1 && this.x + this.halfWidth < 0)
            return true;
        if ((edges >>> 1 & 1) == 1 && this.y + this.halfHeight < 0)
            return true;
        // The bottom and right tests use the screen size times 100; the right test checks x alone,
        // while the others include the half size.
        if ((edges >>> 2 & 1) == 1 && this.y - this.halfHeight > 20800)
            return true;
        if ((edges >>> 3 & 1) == 1 && this.x > 17600)
            return true;
        return false;
    }

    /**
     * True when the sprite's box lies wholly past the left, top or bottom edge, or its x lies past
     * the right edge.
     */
    public final boolean isOutOfBounds() {
        if (this.x + this.halfWidth < 0) return true;
        if (this.x > 17600) return true;
        if (this.y + this.halfHeight < 0) return true;
        if (this.y - this.halfHeight > 20800) return true;
        return false;
    }

    /**
     * Sets a velocity of about speed toward the target: a dx of 300 and dy of 400 give a distance
     * of 500, so speed 10 yields velX 6 and velY 8. A target at the same point sends the sprite
     * left at full speed.
     */
    public final void aimAt(int speed, Sprite target) {
        int dx = target.x - this.x;
        int dy = target.y - this.y;
        int dist;
        if ((dist = GameCanvas.isqrt(dx * dx + dy * dy)) == 0) {
            this.velX = (short) (-speed);
            this.velY = 0;
        } else {
            this.velX = (short) (speed * dx / dist);
            this.velY = (short) (speed * dy / dist);
        }
    }
}
