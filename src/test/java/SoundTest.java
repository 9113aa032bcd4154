/*
 * Loads the game in a headless emulator and reads SoundPlayer's private static trackData and
 * player by reflection. The tests check loading, starting and stopping, repeat requests and the
 * sound switch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class SoundTest {
    @BeforeClass
    public static void loadTheGame() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320" });
        GameCanvas.load();
    }

    private static Object soundPlayerField(final String name) throws Exception {
        final Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works only because these fields are static.
        return field.get(null);
    }

    @Test
    public void loadingReadsEveryTrackAndPlayingStartsAPlayerThatStopClose() throws Exception {
        final byte[][] trackData = (byte[][]) soundPlayerField("trackData");
        for (int n = 0; n < 14; ++n) {
            // The first nine tracks must begin with the MIDI header MThd and the other five with
            // #!AM.
            assertEquals("track " + n, n < 9 ? "MThd" : "#!AM", new String(trackData[n], 0, 4, "ISO-8859-1"));
        }
        // load closes the sprite pack after reading it.
        assertNull(GameCanvas.dataStream);
        SoundPlayer.playTrack(2);
        final Player player = (Player) soundPlayerField("player");
        assertEquals(2, SoundPlayer.currentTrack);
        assertEquals(Player.STARTED, player.getState());
        SoundPlayer.stopPlayback();
        assertEquals(-1, SoundPlayer.currentTrack);
        // stopPlayback closes the same Player it started and resets currentTrack to -1.
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void theCurrentTrackIsNotRestartedAndNothingPlaysWhileTheSwitchIsClearOrWithoutAPlayer() throws Exception {
        SoundPlayer.play(9, false);
        assertEquals(-1, SoundPlayer.currentTrack);
        assertNull(soundPlayerField("player"));
        SoundPlayer.play(3, false);
        final Object player = soundPlayerField("player");
        // Asking again for the current track keeps the same Player instance.
        SoundPlayer.play(3, false);
        assertSame(player, soundPlayerField("player"));
        SoundPlayer.stopPlayback();
        GameCanvas.soundEnabled = false;
        try {
            SoundPlayer.play(4, false);
            assertEquals(-1, SoundPlayer.currentTrack);
            assertNull(soundPlayerField("player"));
        }
        finally {
            // Restores the switch even on failure, since it is static and later tests share it.
            GameCanvas.soundEnabled = true;
        }
    }
}
