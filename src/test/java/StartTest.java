/*
 * Boots the game in a headless emulator on a 240x320 screen, using the manifest as its properties,
 * and waits until the canvas reaches screen state 5. Then it checks the version, the shown screen,
 * and that pausing and restarting keep the same static game object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
    @Test
    public void theHostStartsTheGameOnScreenAndOnlyOnce() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GloftNBA9", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
        // Polls at most 100 times, 100 ms apart, so the wait is about ten seconds.
        for (int i = 0; i < 100 && GameCanvas.screenState != 5; ++i) {
            Thread.sleep(100);
        }
        assertEquals(5, GameCanvas.screenState);
        assertEquals("1.0.0", GloftNBA9.version);
        assertTrue(Display.getDisplay(GloftNBA9.instance).getCurrent() instanceof GameCanvas);
        // The field is static, so it is read with a null target.
        final Field game = GloftNBA9.class.getDeclaredField("game");
        game.setAccessible(true);
        final Object first = game.get(null);
        assertNotNull(first);
        GloftNBA9.instance.pauseApp();
        GloftNBA9.instance.startApp();
        assertSame(first, game.get(null));
    }
}
