import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends Thread implements PlayerListener {
    
    // Pairs per track; the second value selects the format (1 = wav, 2 = amr, otherwise midi).
    private static int[] formatTable = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, -1, 2, -1, 2, 9, 2, -1, 2, 10, 2, 11, 2, -1, 2, -1, 2, 12, 2, -1, 2, -1, 2, -1, 2, 13, 2, -1, 2 };
    private static Player player = null;
    public static int currentTrack = -1;
    public static int pendingTrack = -1;
    private static boolean running = true;
    private static int specialPlays = 0;
    private static byte[][] trackData;
    
    /**
     * On end of media or an error event the player is closed, except while track 0 is current.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        try {
            if ((s == PlayerListener.END_OF_MEDIA || s.equals(PlayerListener.ERROR)) && SoundPlayer.currentTrack != 0) {
                closePlayer();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Yields in a loop for as long as running stays true.
     */
    public final synchronized void run() {
        while (SoundPlayer.running) {
            Thread.yield();
        }
    }
    
    /**
     * Plays only while GameCanvas.soundEnabled is set and n is not -1. A track that is already
     * current is not restarted.
     */
    static void play(final int n, final boolean b) {
        if (!GameCanvas.soundEnabled || n == -1) {
            return;
        }
        if (n != -1 || SoundPlayer.currentTrack != 0) {
            if (SoundPlayer.currentTrack != n) {
                closePlayer();
                SoundPlayer.player = createPlayer(n);
                // No player (the track failed to load or its format has none) leaves currentTrack
                // at -1 from closePlayer.
                if (SoundPlayer.player == null) {
                    return;
                }
                // This listener object is the same one closePlayer removes, so the two must stay
                // in step.
                SoundPlayer.player.addPlayerListener(GameCanvas.soundPlayer);
                if (b) {
                    SoundPlayer.player.setLoopCount(30);
                }
                if (n == 5 || n == 6) {
                    specialPlays++;
                }
                try {
                    SoundPlayer.player.realize();
                    SoundPlayer.player.prefetch();
                    SoundPlayer.player.start();
                    // currentTrack is set only after start returns normally. A failure leaves it
                    // at -1 from closePlayer, so the next call retries.
                    SoundPlayer.currentTrack = n;
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Does nothing unless GameCanvas.soundEnabled is set. Afterwards no player is held and
     * currentTrack is -1.
     */
    static void closePlayer() {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        if (SoundPlayer.player != null) {
            SoundPlayer.player.removePlayerListener(GameCanvas.soundPlayer);
            try {
                SoundPlayer.player.close();
            }
            catch (Exception ex) {}
            SoundPlayer.currentTrack = -1;
            SoundPlayer.player = null;
        }
    }
    
    static void playTrack(final int n) {
        if (!GameCanvas.soundEnabled || n == -1) {
            return;
        }
        // Track 13 is never started from here.
        if (n == 13) {
            return;
        }
        play(n, false);
    }
    
    static void stopPlayback() {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        closePlayer();
    }
    
    /**
     * Allocates 14 slots, for tracks 0 to 13. The resource stream is kept open so loadTrack can
     * read entries from it.
     */
    public static void loadSounds() {
        SoundPlayer.trackData = null;
        SoundPlayer.trackData = new byte[14][];
        try {
            GameCanvas.dataStream = GameCanvas.openResource("/s_g.bin");
            GameCanvas.setKeepStreamOpen(true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * n must be 0 to 13. Any exception is swallowed, which leaves that slot null.
     */
    public static void loadTrack(final int n) {
        try {
            GameCanvas.openResource("/s_g.bin");
            SoundPlayer.trackData[n] = GameCanvas.readEntry(n);
        }
        catch (Exception ex) {}
    }
    
    private static Player createPlayer(final int n) {
        Player player = null;
        try {
            String s;
            // Track n reads its format from formatTable[2n+1]. For example, track 10 reads index
            // 21, which is 2, so amr; track 3 reads index 7, which is 0, so midi.
            if (SoundPlayer.formatTable[(n << 1) + 1] == 1) {
                s = "audio/x-wav";
            }
            else if (SoundPlayer.formatTable[(n << 1) + 1] == 2) {
                s = "audio/amr";
            }
            else {
                s = "audio/midi";
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(SoundPlayer.trackData[n]);
            player = Manager.createPlayer(stream, s);
            stream.close();
            // Creating a player for track 13 closes and clears the shared GameCanvas.dataStream.
            if (n == 13) {
                GameCanvas.dataStream.close();
                GameCanvas.dataStream = null;
            }
            try {
                player.realize();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
        return player;
    }
}
