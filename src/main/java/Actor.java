/**
 * A player on the court.
 */
public class Actor extends Actor2 {
    // Left, top, right and bottom offsets of the feet, in the fixed point of x and y.
    public static int[] collisionBox = { -2048, -1024, 2048, 1024 };
    public static int renderFlag;
    // Set while the actor faces left.
    public boolean flipped;

    public Actor(final int spriteType, final int animId) {
        super(spriteType, animId);
    }
}
