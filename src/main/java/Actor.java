/*
 * Holds one court player's fixed-point position, animation state and collision bounds, and draws
 * it through the sprite stored at GameCanvas.sprites[spriteType]. render converts the position to
 * screen pixels with the GameCanvas camera and view fields and paints the current frame, adding a
 * second copy on GameCanvas.gfxAux when the actor overlaps the HUD strip. It then calls update,
 * which advances frames and can step through a three-entry animation sequence. moveTowards,
 * approxDistance and clampToField handle movement inside a slanted court. Commands go to
 * GameCanvas either at once or delayed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A player on the court. Positions are fixed point with 8 fraction bits; x >> 8 gives pixels.
 */
public class Actor {
    // Left, top, right and bottom offsets of the feet, in the fixed point of x and y.
    public static int[] collisionBox = { -2048, -1024, 2048, 1024 };
    // Set while the actor faces left.
    public boolean flipped;
    /**
     * Index into GameCanvas.sprites; while that slot is null, render draws nothing and the
     * animation setters only record animId.
     */
    public int spriteType;
    public int paletteIndex;
    /**
     * Starts at -1 because setAnimation ignores a request equal to the current id, so the first
     * real id resets the frame counters.
     */
    public int animId = -1;
    public int frame;
    /**
     * Ticks spent on the current frame, compared with the frame's duration in advanceFrame; a
     * negative value freezes advanceFrame.
     */
    private int frameTicks;
    private int tickCount;
    /**
     * When false, advanceFrame holds the last frame instead of wrapping; update sets it back to
     * true after every animated tick, so clearing it lasts one tick.
     */
    public boolean looping = true;
    /**
     * Set by advanceFrame on the tick that runs past the last frame and cleared on the next tick;
     * update reads it to move through anim.
     */
    public boolean animEnded;
    public int transform = 0;
    public int blend = -1;
    public int x;
    public int y;
    /**
     * Subtracted from y only when drawing, so the sprite rises while the feet position used for
     * clamping and collisions stays put.
     */
    public int yOffset;
    public int targetX;
    public int targetY;
    /**
     * Left, top, right and bottom offsets added to x and y by intersects and isPointInside.
     */
    public int[] bounds = new int[4];
    public int objectId;
    public int hitFlagsA;
    public int flags;
    public int state;
    public boolean isHome;
    public boolean isActive;
    public boolean isVisible;
    public static int spriteCount = 0;
    /**
     * Pixel offsets of the left [0] and right [1] drawn edges relative to x >> 8, used by the
     * horizontal visibility tests.
     */
    public int[] hitBox = new int[2];
    /**
     * Animation sequence from setAnimationSteps; null means a single animation, and setAnimation
     * clears it.
     */
    private int[] anim;
    public int animStep;
    private boolean wasOnScreen;
    static int shadowCount;
    private boolean dirtyE;
    private boolean dirtyF;
    public int deltaX;
    public int deltaY;
    public int distance;
    
    public Actor(final int spriteType, final int animId) {
        this.wasOnScreen = false;
        this.dirtyE = false;
        this.dirtyF = false;
        this.spriteType = spriteType;
        this.setAnimation(animId, 0);
    }
    
    /**
     * A delay of 0 dispatches at once; any other delay is passed to GameCanvas.queueEvent together
     * with the command.
     */
    public final void sendCommand(final int command, final int delay) {
        if (delay == 0) {
            GameCanvas.dispatch(this.objectId, command);
        }
        else {
            GameCanvas.queueEvent(this.objectId, command, delay);
        }
    }
    
    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0;
    }
    
    /**
     * For example, x 25600 is 100 px; with cameraX 40 and viewX 0 that gives 60.
     */
    public static int toScreenX(final int x) {
        return (x >> 8) - GameCanvas.cameraX + GameCanvas.viewX;
    }
    
    public static int toScreenY(final int y) {
        return (y >> 8) - GameCanvas.cameraY + GameCanvas.viewY;
    }
    
    public static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        // Each difference is shifted to pixels before squaring, which keeps the products small; dx
        // 2560 and dy -1280 give 10 * 10 + (-5) * (-5) = 125.
        return (x1 - x2 >> 8) * (x1 - x2 >> 8) + (y1 - y2 >> 8) * (y1 - y2 >> 8);
    }
    
    /**
     * The boxes overlap unless one lies wholly left of, right of, above or below the other, so
     * touching edges count as overlap.
     */
    public final boolean intersects(final int[] array, final Actor actor) {
        if (this.x + this.bounds[0] > actor.x + actor.bounds[2]) {
            return false;
        }
        if (this.x + this.bounds[2] < actor.x + actor.bounds[0]) {
            return false;
        }
        if (this.y + this.bounds[1] > actor.y + actor.bounds[3]) {
            return false;
        }
        if (this.y + this.bounds[3] < actor.y + actor.bounds[1]) {
            return false;
        }
        return true;
    }
    
    /**
     * Tests the horizontal span left to right at height y against the actor's bounds, with
     * inclusive edges.
     */
    public static boolean isPointInside(final int left, final int right, final int y, final Actor actor) {
        if (left > actor.x + actor.bounds[2]) {
            return false;
        }
        if (right < actor.x + actor.bounds[0]) {
            return false;
        }
        if (y > actor.y + actor.bounds[3]) {
            return false;
        }
        if (y < actor.y + actor.bounds[1]) {
            return false;
        }
        return true;
    }
    
    /**
     * Uses the shared collisionBox for both actors, so they collide when their feet are within
     * 4096 horizontally and 2048 vertically, that is 16 and 8 px.
     */
    public final boolean intersectsBounds(final Actor actor) {
        if (this.x + Actor.collisionBox[0] > actor.x + Actor.collisionBox[2]) {
            return false;
        }
        if (this.x + Actor.collisionBox[2] < actor.x + Actor.collisionBox[0]) {
            return false;
        }
        if (this.y + Actor.collisionBox[1] > actor.y + Actor.collisionBox[3]) {
            return false;
        }
        if (this.y + Actor.collisionBox[3] < actor.y + Actor.collisionBox[1]) {
            return false;
        }
        return true;
    }
    
    public final boolean isOnScreen() {
        // Only the horizontal overlap of the sprite's pixel span with the 240 px wide camera
        // window is tested.
        return (this.x >> 8) + this.hitBox[1] >= GameCanvas.cameraX && (this.x >> 8) + this.hitBox[0] <= GameCanvas.cameraX + 240;
    }
    
    public final boolean isOverHud() {
        // Only applies on screen states 5 and 48 while needsRedraw is set, and tests overlap with
        // a 60 px strip starting hudX px right of the camera.
        return (GameCanvas.screenState == 5 || GameCanvas.screenState == 48) && GameCanvas.needsRedraw && (this.x >> 8) + this.hitBox[1] >= GameCanvas.hudX + GameCanvas.cameraX && (this.x >> 8) + this.hitBox[0] <= GameCanvas.hudX + GameCanvas.cameraX + 60;
    }
    
    public final void clampPosition() {
        final int[] clampToField = clampToField(this.x, this.y);
        this.x = clampToField[0];
        this.y = clampToField[1];
    }
    
    public final void clampTarget() {
        final int[] clampToField = clampToField(this.targetX, this.targetY);
        this.targetX = clampToField[0];
        this.targetY = clampToField[1];
    }
    
    // Keeps a point inside the court; the side limits slant with the vertical position.
    private static int[] clampToField(final int x, final int y) {
        final int[] array = { x, y };
        // Vertical range is 36864 to 79872, that is 144 to 312 px.
        if (y < 36864) {
            array[1] = 36864;
        }
        else if (y > 79872) {
            array[1] = 79872;
        }
        if (x < 25600) {
            // The left limit shrinks from 25600 at the top to 12800 at the bottom: y 79872 gives
            // 25600 - 12800 * 43008 / 43008 = 12800. It uses the y passed in, not the clamped one.
            final int limit = 25600 - 12800 * (y - 36864) / 43008;
            if (limit > x) {
                array[0] = limit;
            }
        }
        else if (x > 158720) {
            // The right limit widens from 158720 at the top to 171520 at the bottom.
            final int limit = 158720 + 12800 * (y - 36864) / 43008;
            if (limit < x) {
                array[0] = limit;
            }
        }
        return array;
    }
    
    public final void setAnimation(final int animId, final int paletteIndex) {
        if (GameCanvas.sprites[this.spriteType] == null) {
            this.animId = animId;
            return;
        }
        // Palette and sequence reset always apply; a repeated id or -1 keeps the running animation
        // and its frame.
        this.paletteIndex = paletteIndex;
        this.anim = null;
        if (animId == this.animId || animId == -1) {
            return;
        }
        this.animId = animId;
        this.frame = 0;
        this.frameTicks = 0;
        this.tickCount = 0;
        this.animEnded = false;
    }
    
    /**
     * Plays animId, then nextAnimId, then animation 0, which is held afterwards. With nextAnimId of
     * -1 the switch is skipped, but the step still advances.
     */
    public final void setAnimationSteps(final int animId, final int nextAnimId, final int n2) {
        if (GameCanvas.sprites[this.spriteType] == null) {
            this.animId = animId;
            return;
        }
        // Unlike setAnimation, this restarts from frame 0 even when animId is already playing.
        this.animStep = 0;
        this.anim = new int[3];
        this.anim[0] = animId;
        this.anim[1] = nextAnimId;
        this.anim[2] = 0;
        this.animId = animId;
        this.frame = 0;
        this.frameTicks = 0;
        this.tickCount = 0;
        this.animEnded = false;
    }
    
    /**
     * The result lies in [min, max). Masking to 24 bits keeps the value non-negative before the
     * modulo.
     */
    public static int randomRange(final int min, final int max) {
        if (min >= max) {
            return min;
        }
        // For example, randomRange(3, 7) takes a masked value modulo 4, giving 0 to 3 and so 3 to
        // 6.
        return min + (GameCanvas.random.nextInt() & 0xFFFFFF) % (max - min);
    }
    
    public void render(final Graphics graphics, final boolean animate) {
        if (GameCanvas.sprites[this.spriteType] == null) {
            return;
        }
        // Drawing is skipped off screen, but update still runs below, so hidden actors keep
        // animating.
        if (this.isOnScreen()) {
            final int screenX = toScreenX(this.x);
            final int screenY = toScreenY(this.y - this.yOffset);
            GameCanvas.sprites[this.spriteType].paintFrame(graphics, this.animId, this.frame, screenX, screenY, this.paletteIndex, 0, 0, this.transform, this.blend);
            if (this.isOverHud()) {
                // The copy on gfxAux is shifted by hudX and hudY into that surface's coordinates.
                GameCanvas.sprites[this.spriteType].paintFrame(GameCanvas.gfxAux, this.animId, this.frame, screenX - GameCanvas.hudX, screenY - GameCanvas.hudY, this.paletteIndex, 0, 0, this.transform, this.blend);
            }
        }
        this.update(animate);
    }
    
    public final void update(final boolean animate) {
        if (animate) {
            this.advanceFrame();
            this.looping = true;
            // Steps only when a sequence exists and its current animation has just ended; at step
            // 2, animation 0 keeps looping because looping was reset to true above.
            if (this.anim != null && this.animEnded && this.animStep < 2) {
                ++this.animStep;
                if (this.anim[this.animStep] != -1) {
                    this.animId = this.anim[this.animStep];
                    this.frame = 0;
                    this.frameTicks = 0;
                    this.tickCount = 0;
                    this.animEnded = false;
                }
            }
        }
    }
    
    public final void advanceFrame() {
        // While frameTicks is negative, even tickCount stops counting.
        if (this.frameTicks < 0) {
            return;
        }
        ++this.tickCount;
        this.animEnded = false;
        final int duration = GameCanvas.sprites[this.spriteType].getFrameDuration(this.animId, this.frame);
        // A zero duration holds the frame indefinitely, although tickCount still rises.
        if (duration == 0) {
            return;
        }
        ++this.frameTicks;
        // With duration 3, ticks 1 and 2 return here and tick 3 advances the frame, so each frame
        // shows for three ticks.
        if (duration > this.frameTicks) {
            return;
        }
        this.frameTicks = 0;
        ++this.frame;
        if (this.frame >= GameCanvas.sprites[this.spriteType].getFrameCount(this.animId)) {
            // Without looping, the frame steps back to the last one; animEnded is set either way.
            this.frame = (this.looping ? 0 : (this.frame - 1));
            this.animEnded = true;
        }
    }
    
    public final void setFlags(final boolean dirtyE, final boolean dirtyF) {
        // The writes are skipped only when both stored and requested flags are true; in every
        // other case both are copied.
        if (this.dirtyE && dirtyE == this.dirtyE && this.dirtyF && dirtyF == this.dirtyF) {
            return;
        }
        this.dirtyE = dirtyE;
        this.dirtyF = dirtyF;
    }
    
    // Approximate length of the vector (dx, dy) without a square root.
    public static int approxDistance(final int dx, final int dy) {
        // Adds about 0.43 * minor² / major to the larger component. For 2560 and 1280 it gives
        // 2560 + (1280 * 1280 * 110 / 2560 >> 8) = 2560 + 275 = 2835, against a true 2862.
        int major = dx;
        int minor = dy;
        if (dx < 0) {
            major = -dx;
        }
        if (dy < 0) {
            minor = -dy;
        }
        if (minor >= major) {
            final int swap = major;
            major = minor;
            minor = swap;
        }
        if (major == 0) {
            return 0;
        }
        // Below 4400, minor * minor * 110 stays under the int limit; above it, both components are
        // reduced to pixels first.
        if (minor < 4400) {
            return major + (minor * minor * 110 / major >> 8);
        }
        return major + (minor >> 8) * (minor >> 8) * 110 / (major >> 8);
    }
    
    /**
     * Returns true once the actor stands on the target. From (0, 0) toward (2560, 1280) with step
     * 512, distance 2835 gives deltaX 462 and deltaY 231, and the call returns false.
     */
    public final boolean moveTowards(final int toX, final int toY, final int step) {
        if (step <= 0) {
            return false;
        }
        final int dy = toY - this.y;
        final int approxDistance = approxDistance(toX - this.x, dy);
        if (approxDistance == 0) {
            // Already at the target: returns true without touching deltaX or deltaY.
            return true;
        }
        // Within one step, it snaps exactly onto the target to avoid overshoot from rounding.
        if (approxDistance <= step) {
            this.deltaX = toX - this.x;
            this.deltaY = dy;
            this.x += this.deltaX;
            this.y += this.deltaY;
            return true;
        }
        this.deltaX = (toX - this.x) * step / approxDistance;
        this.deltaY = dy * step / approxDistance;
        this.x += this.deltaX;
        this.y += this.deltaY;
        return false;
    }
    
    /**
     * home selects units 0 to 4, else 5 to 9, and index skip is skipped. y is doubled, so vertical
     * gaps weigh more. With weighFacing set, teammates facing away from this actor (on the other
     * team, those facing it) have their distance multiplied by 4. Ties keep the lower index.
     */
    public final int findNearestUnit(final boolean home, final int skip, final boolean weighFacing) {
        int nearestDistance = Integer.MAX_VALUE;
        int nearest = 0;
        final int first = home ? 0 : 5;
        final int last = home ? 4 : 9;
        // Multiplying x by side reverses the facing comparisons when the scanned team is not this
        // actor's own.
        final int side = (home == this.isHome) ? 1 : -1;
        for (int i = first; i <= last; ++i) {
            if (i != skip) {
                int distance = distanceSquared(this.x, this.y << 1, GameCanvas.units[i].x, GameCanvas.units[i].y << 1);
                if (weighFacing && (GameCanvas.units[i].flipped ? (GameCanvas.units[i].x * side < this.x * side) : (GameCanvas.units[i].x * side > this.x * side))) {
                    distance <<= 2;
                }
                if (nearestDistance > distance) {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
        }
        return nearest;
    }
}
