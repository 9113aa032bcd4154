/*
 * Loads the game once in a headless emulator with a 240 by 320 screen, then checks behaviour
 * against the shared static state. The tests cover movement and facing over 300 ticks, frame
 * timing through a step list, immediate and delayed passes, and the slanted clamp. They also cover
 * approxDistance, overlap and on-screen edges, and the nearest-teammate weighting. Each test
 * places the units it relies on, since other tests move them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class CourtTest {
    @BeforeClass
    public static void loadTheGame() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320" });
        GameCanvas.load();
    }

    // Puts unit i at x, y, running straight down so that it arrives nowhere soon.
    private static Actor place(final int i, final int x, final int y, final boolean flipped) {
        // Setting targetX to x keeps deltaX at 0, so tick leaves flipped alone. From y 70000 the
        // bottom edge is 9872 away, about 20 ticks at 512 a tick.
        final Actor unit = GameCanvas.units[i];
        unit.x = unit.targetX = x;
        unit.y = y;
        unit.targetY = 79872;
        unit.flipped = flipped;
        return unit;
    }

    @Test
    public void unitsRunAndStayOnTheCourt() {
        final int[] startX = new int[10];
        for (int i = 0; i < 10; ++i) {
            startX[i] = GameCanvas.units[i].x;
        }
        for (int tick = 0; tick < 300; ++tick) {
            GameCanvas.tick();
            for (int i = 0; i < 10; ++i) {
                final Actor unit = GameCanvas.units[i];
                // Checks against the trapezoid's outer box.
                assertTrue(unit.y >= 36864 && unit.y <= 79872 && unit.x >= 12800 && unit.x <= 171520);
                if (unit.deltaX != 0) {
                    assertEquals(unit.deltaX < 0, unit.flipped);
                    assertEquals(unit.flipped ? Sprite.TRANS_MIRROR : 0, unit.transform);
                }
            }
            assertTrue(GameCanvas.cameraX >= 40 && GameCanvas.cameraX <= 440);
        }
        for (int i = 0; i < 10; ++i) {
            assertNotEquals(startX[i], GameCanvas.units[i].x);
        }
    }

    @Test
    public void framesAdvanceByTheSpritesDurationsThroughTheSteps() {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        final Actor unit = GameCanvas.units[0];
        // Within a frame, duration - 1 renders leave the frame in place and one more advances it.
        // After the last frame's final render, animEnded is set and update steps on to ANIM_RUN at
        // frame 0.
        unit.setAnimationSteps(GameCanvas.ANIM_CATCH, GameCanvas.ANIM_RUN, 0);
        for (int frame = 0; frame < GameCanvas.sprites[0].getFrameCount(GameCanvas.ANIM_CATCH); ++frame) {
            for (int t = 1; t < GameCanvas.sprites[0].getFrameDuration(GameCanvas.ANIM_CATCH, frame); ++t) {
                unit.render(g, true);
            }
            assertEquals(frame, unit.frame);
            unit.render(g, true);
        }
        assertEquals(GameCanvas.ANIM_RUN, unit.animId);
        assertEquals(0, unit.frame);
    }

    @Test
    public void aPassReachesTheNearestTeammateAtOnceAndAfterItsDelay() {
        // Clears passes queued by earlier ticks so none fires during this test.
        GameCanvas.events.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            place(i, 150000, 70000, false);
        }
        place(0, 50000, 50000, false);
        // Unit 3 is about 39 px to the right and faces left, towards the passer, so it is not
        // weighed. The parked units are about 390 px away.
        place(3, 60000, 50000, true);
        GameCanvas.ballHolder = 0;
        GameCanvas.units[0].sendCommand(GameCanvas.PASS, 0);
        assertEquals(3, GameCanvas.ballHolder);
        assertEquals(GameCanvas.ANIM_CATCH, GameCanvas.units[3].animId);
        // The first tick leaves 1 tick on the event and the second dispatches it. All units move
        // straight down together, so unit 0 stays nearest to unit 3.
        GameCanvas.units[3].sendCommand(GameCanvas.PASS, 2);
        GameCanvas.tick();
        assertEquals(3, GameCanvas.ballHolder);
        GameCanvas.tick();
        assertEquals(0, GameCanvas.ballHolder);
    }

    @Test
    public void theCourtsSideLimitsSlantWithY() {
        // At y 58368, halfway down, the left limit is 19200. At y 70000 it is 25600 - 9861 =
        // 15739, so x 20000 stays.
        final int[][] cases = {
            // x, y, then the clamped x, y
            { 0, 36864, 25600, 36864 }, { 0, 79872, 12800, 79872 }, { 0, 58368, 19200, 58368 },
            { 200000, 36864, 158720, 36864 }, { 200000, 79872, 171520, 79872 },
            { 100000, 0, 100000, 36864 }, { 100000, 90000, 100000, 79872 }, { 20000, 70000, 20000, 70000 } };
        // A separate actor, so the court's units are untouched.
        final Actor unit = new Actor(0, 0);
        for (final int[] c : cases) {
            unit.x = c[0];
            unit.y = c[1];
            unit.clampPosition();
            assertEquals(c[2], unit.x);
            assertEquals(c[3], unit.y);
        }
    }

    @Test
    public void approxDistanceIsCloseForSmallAndLargeVectors() {
        assertEquals(0, Actor.approxDistance(0, 0));
        assertEquals(1271, Actor.approxDistance(1024, 768));
        assertEquals(1271, Actor.approxDistance(-768, -1024));
        // Above 4400 both terms are shifted to pixels: 25600 + 50 * 50 * 110 / 100 = 28350,
        // against a true length near 28622. The negative pair matches (1024, 768) because signs
        // are dropped and the larger term leads.
        assertEquals(28350, Actor.approxDistance(25600, 12800));
    }

    @Test
    public void touchingEdgesIntersectAndScreenEdgesAreOnScreen() {
        final Actor a = new Actor(0, 0);
        final Actor b = new Actor(0, 0);
        // Bounds of 1 px. At b.x 512, a's right edge and b's left edge both sit at 256, which
        // counts as overlap. At b.y 513, b's top is 257, past a's bottom of 256.
        a.bounds = b.bounds = new int[] { -256, -256, 256, 256 };
        b.x = 512;
        assertTrue(a.intersects(null, b));
        b.y = 513;
        assertFalse(a.intersects(null, b));
        GameCanvas.cameraX = 100;
        a.hitBox = new int[] { -8, 8 };
        // With cameraX 100 and hitBox -8 to 8, x is on screen from 92 to 348 px.
        final int[][] xOnScreen = { { 92, 1 }, { 91, 0 }, { 348, 1 }, { 349, 0 } };
        for (final int[] c : xOnScreen) {
            a.x = c[0] << 8;
            assertEquals(c[1] == 1, a.isOnScreen());
        }
    }

    @Test
    public void nearestTeammateWeighsVerticalGapsAndThoseFacingAway() {
        for (int i = 0; i < 10; ++i) {
            place(i, 150000, 70000, false);
        }
        final Actor passer = place(0, 50000, 50000, false);
        // 20 px ahead, facing away; 12 px below, which counts as 24.
        place(1, 50000 + 20 * 256, 50000, false);
        place(2, 50000, 50000 + 12 * 256, false);
        // Unit 1 at 20 px scores 400 and unit 2 at 24 scores 576. With weighting, unit 1 is ahead
        // and not flipped, so it faces away and scores 1600.
        assertEquals(1, passer.findNearestUnit(true, 0, false));
        assertEquals(2, passer.findNearestUnit(true, 0, true));
        place(1, 50000 - 20 * 256, 50000, false);
        place(2, 50000 + 20 * 256, 50000, true);
        // Unit 1 behind faces the passer, and unit 2 ahead is flipped towards it. Both score 400,
        // and the tie keeps the lower index.
        assertEquals(1, passer.findNearestUnit(true, 0, true));
    }
}
