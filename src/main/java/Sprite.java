import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animations whose frames are plain blocks, each drawn in the colour of a palette. The data is a
 * palette count, the palettes (an int colour each), an animation count, then per animation a frame
 * count and per frame five signed bytes: duration in ticks, left, top, width and height.
 */
public class Sprite {
    private final int[] palettes;
    private final byte[][][] frames;

    public Sprite(final byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.palettes = new int[in.readByte()];
        for (int i = 0; i < this.palettes.length; ++i) {
            this.palettes[i] = in.readInt();
        }
        this.frames = new byte[in.readByte()][][];
        for (int anim = 0; anim < this.frames.length; ++anim) {
            this.frames[anim] = new byte[in.readByte()][5];
            for (int frame = 0; frame < this.frames[anim].length; ++frame) {
                in.readFully(this.frames[anim][frame]);
            }
        }
    }

    public int getFrameCount(final int anim) {
        return this.frames[anim].length;
    }

    public int getFrameDuration(final int anim, final int frame) {
        return this.frames[anim][frame][0];
    }

    /**
     * Draws the frame with its origin at x, y, mirrored for TRANS_MIRROR. Only plain drawing
     * (blend -1) is used.
     */
    public void paintFrame(final Graphics graphics, final int anim, final int frame, final int x, final int y, final int palette, final int unusedX, final int unusedY, final int transform, final int blend) {
        final byte[] block = this.frames[anim][frame];
        final int left = (transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) ? -block[1] - block[3] : block[1];
        graphics.setColor(this.palettes[palette]);
        graphics.fillRect(x + left, y + block[2], block[3], block[4]);
    }
}
