/*
 * Plays the game's sound tracks through the MIDP media API, holding at most one Player at a time.
 * loadSounds allocates fourteen track slots and opens the resource "/s_g.bin". loadTrack fills one
 * slot from that resource. play then builds a Player from a slot's bytes, with a content type
 * chosen from formatTable, starts it and records currentTrack. closePlayer releases the held
 * player. playerUpdate calls it when playback ends or fails, unless track 0 is current. loadSounds
 * must run before loadTrack, because trackData is null until then. Every public entry does nothing
 * while GameCanvas.soundEnabled is false.
 */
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
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        try {
            // A finished or failed track is released so the next play call builds a fresh player,
            // while track 0 is left open.
            if ((event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) && SoundPlayer.currentTrack != 0) {
                closePlayer();
            }
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void run() {
        // Busy-yields for as long as running stays true.
        while (SoundPlayer.running) {
            Thread.yield();
        }
    }
    
    /**
     * Plays only while GameCanvas.soundEnabled is set and track is not -1. A track that is already
     * current is not restarted.
     */
    static void play(final int track, final boolean loop) {
        if (!GameCanvas.soundEnabled || track == -1) {
            return;
        }
        if (track != -1 || SoundPlayer.currentTrack != 0) {
            if (SoundPlayer.currentTrack != track) {
                closePlayer();
                SoundPlayer.player = createPlayer(track);
                // No player (the track failed to load or its format has none) leaves currentTrack
                // at -1 from closePlayer.
                if (SoundPlayer.player == null) {
                    return;
                }
                SoundPlayer.player.addPlayerListener(GameCanvas.soundPlayer);
                if (loop) {
                    // A looping track is played 30 times rather than indefinitely.
                    SoundPlayer.player.setLoopCount(30);
                }
                // specialPlays counts only the starts of tracks 5 and 6.
                if (track == 5 || track == 6) {
                    specialPlays++;
                }
                try {
                    SoundPlayer.player.realize();
                    SoundPlayer.player.prefetch();
                    SoundPlayer.player.start();
                    // currentTrack is set only after start succeeds. If realize, prefetch or start
                    // throws, the player is still held but currentTrack stays -1, so the same
                    // track is rebuilt on the next call.
                    SoundPlayer.currentTrack = track;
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
    
    static void playTrack(final int track) {
        if (!GameCanvas.soundEnabled || track == -1) {
            return;
        }
        // Track 13 is never started through playTrack.
        if (track == 13) {
            return;
        }
        play(track, false);
    }
    
    static void stopPlayback() {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        closePlayer();
    }
    
    public static void loadSounds() {
        SoundPlayer.trackData = null;
        // Slots 0 to 13 match the indices loadTrack accepts.
        SoundPlayer.trackData = new byte[14][];
        try {
            GameCanvas.dataStream = GameCanvas.openResource("/s_g.bin");
            GameCanvas.setKeepStreamOpen(true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * track must be 0 to 13. Any exception is swallowed, which leaves that slot null.
     */
    public static void loadTrack(final int track) {
        try {
            GameCanvas.openResource("/s_g.bin");
            SoundPlayer.trackData[track] = GameCanvas.readEntry(track);
        }
        catch (Exception ex) {}
    }
    
    private static Player createPlayer(final int track) {
        Player player = null;
        try {
            String contentType;
            // The format is the second value of the track's pair, at index track*2+1. For track 9
            // that is index 19, which holds 2 and gives audio/amr. For track 3 it is index 7,
            // which holds 0 and falls through to audio/midi.
            if (SoundPlayer.formatTable[(track << 1) + 1] == 1) {
                contentType = "audio/x-wav";
            }
            else if (SoundPlayer.formatTable[(track << 1) + 1] == 2) {
                contentType = "audio/amr";
            }
            else {
                contentType = "audio/midi";
            }
            // A slot that loadTrack never filled is null, so stream creation throws and the method
            // returns null.
            final ByteArrayInputStream stream = new ByteArrayInputStream(SoundPlayer.trackData[track]);
            player = Manager.createPlayer(stream, contentType);
            stream.close();
            // Building track 13's player also closes and clears the shared GameCanvas.dataStream.
            if (track == 13) {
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
