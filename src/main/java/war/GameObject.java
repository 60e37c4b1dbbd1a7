/*
 * Holds the state of one on-screen object as public fields that other code reads and writes
 * directly: position, size, motion, combat and animation values. Position is stored twice, as an
 * anchor point (x, y) and as a top-left corner (left, top). The constructor, setPosition and move
 * keep both in step through the fixed offsets originX and originY. The two overlap tests build an
 * axis-aligned box around (x, y) that reaches halfWidth and halfHeight to each side.
 */
package war;

public class GameObject {
        
        public short acceleration = 0;
        public short animFrame = 0;
        public short gravity = 0;
        public short maxSpeed = 0;
        public boolean falling;
        public boolean sinking;
        public boolean dead;

        public byte kind = 0;
        public byte bonus = 0;
        public byte energy = 0;
        public byte bounce = 0;
        public byte direction = 0;

        public short left = 0;
        public short top = 0;
        public short x = 0;
        public short y = 0;
        public short halfWidth = 0;
        public short halfHeight = 0;
        public short originX = 0;
        public short originY = 0;
        public short ticks = 0;
        public short points = 0;

        public byte cooldown = 0;
        public byte deathCause = 0;
        public short hitPoints = 1;
        public short damage = 1;
        public byte throwReady = 0;
        public short drift = 0;
        public short weight = 0;
        public short slot = 0;
        public byte layer = 0;
        public byte rank;
        public short delay;
        public int width;
        public int height;
        public int state = 0;
        public int framesPerRow = 1;
        public int alpha = 1;
        public int ammo = 0;

        /**
         * Every field is reset to its default before the size-based values are derived. The origin
         * offsets are half of w and h, e.g. h=16, w=20 gives originX=10, originY=8.
         */
        public GameObject(int x, int y, int h, int w, int framesPerRow) {
                // The constructor repeats the field defaults, then sets delay to -1, which differs
                // from its default of 0.
                this.state = 0;
                this.height = 1;
                this.width = 1;
                this.delay = -1;
                this.kind = 0;
                this.bonus = 0;
                this.energy = 0;
                this.bounce = 0;
                this.direction = 0;
                this.left = 0;
                this.top = 0;
                this.x = 0;
                this.y = 0;
                this.halfWidth = 0;
                this.halfHeight = 0;
                this.originX = 0;
                this.originY = 0;
                this.ticks = 0;
                this.points = 0;
                this.acceleration = 0;
                this.animFrame = 0;
                this.gravity = 0;
                this.maxSpeed = 0;
                this.falling = false;
                this.sinking = false;
                this.cooldown = 0;
                this.deathCause = 0;
                this.hitPoints = 1;
                this.damage = 1;
                this.throwReady = 0;
                this.dead = false;
                this.drift = 0;
                this.weight = 0;
                this.slot = 0;
                this.layer = 0;

                this.height = h;
                this.width = w;
                // The byte cast keeps only values up to 127. For example, w=300 gives 150, which
                // becomes -106, so widths and heights below 256 keep a positive origin.
                this.originX = (byte) (w >> 1);
                this.originY = (byte) (h >> 1);
                // The collision half-extents start equal to the origin offsets, so the hit box
                // covers the full w by h around the anchor.
                this.halfWidth = this.originX;
                this.halfHeight = this.originY;
                this.framesPerRow = framesPerRow;
                // This call has to follow the origin assignments, because setPosition derives left
                // and top from them.
                this.setPosition((short) x, (short) y);
        }

        /**
         * Tests this object's box against a rectangle given by its top-left corner and size.
         * Touching edges count as overlap: with x=10 and halfWidth=4 the box spans 6..14, and a
         * rectangle at x=14, w=5 spans 14..19, so the result is true.
         */
        public boolean overlaps(int x, int y, int w, int h) {
                return this.x - this.halfWidth <= x + w && this.x + this.halfWidth >= x
                                && this.y - this.halfHeight <= y + h
                                && this.y + this.halfHeight >= y;
        }

        /**
         * Both boxes are taken around their anchors, and touching edges count as a collision.
         */
        public boolean collidesWith(GameObject obj) {
                return this.x - this.halfWidth <= obj.x + obj.halfWidth
                                && this.x + this.halfWidth >= obj.x - obj.halfWidth
                                && this.y - this.halfHeight <= obj.y + obj.halfHeight
                                && this.y + this.halfHeight >= obj.y - obj.halfHeight;
        }

        /**
         * Shifting the anchor and the corner by the same amount preserves their origin offset,
         * with no recomputation needed.
         */
        public void move(short dx, short dy) {
                this.x += dx;
                this.y += dy;
                this.left += dx;
                this.top += dy;
        }

        /**
         * Example: with originX=10 and originY=8, the point (50, 40) gives left=40 and top=32.
         */
        public void setPosition(short x, short y) {
                this.x = x;
                this.y = y;
                this.left = (short) (this.x - this.originX);
                this.top = (short) (this.y - this.originY);
        }
}
