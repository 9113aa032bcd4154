/*
 * Runs the court. While screenState is 0, the canvas thread shows the loading screen and calls
 * load. After that, each pass of its loop calls tick, repaints and sleeps. Units, ballHolder, the
 * event queue, the camera and the HUD image are static and shared with Actor and the tests. tick
 * moves each unit towards a random target; when the ball holder arrives, it sends a pass to its
 * nearest teammate. paint draws the court, units, ball and HUD copy. Packs are read by calling
 * openResource, then readEntry in rising entry order, then closeResource.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game. Its state lives in static fields; the canvas built with a screen state is the one on
 * screen, and its thread loads the game and runs it.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * The only command dispatch acts on; any other command is dropped.
     */
    static final int PASS = 1;
    /**
     * Animation indices into the sprite. tick switches between idle and run unless the catch
     * animation is playing.
     */
    static final int ANIM_IDLE = 0;
    static final int ANIM_RUN = 1;
    static final int ANIM_CATCH = 2;
    static final int PASS_TRACK = 1;
    // Running speed, 2 px a tick.
    static final int SPEED = 512;
    /**
     * Sleep after each loop pass, so a tick takes at least 60 ms plus the time its work takes.
     */
    static final int TICK_MILLIS = 60;

    // The sound switch: SoundPlayer plays only while it is set.
    static boolean soundEnabled;
    static SoundPlayer soundPlayer;
    /**
     * The one open pack stream, or null once closed.
     */
    static InputStream dataStream;
    private static String packName;
    /**
     * Holds count + 1 offsets, so entry n spans entryOffsets[n] to entryOffsets[n + 1].
     */
    private static int[] entryOffsets;
    /**
     * Bytes already consumed past the header; readEntry skips from here to the entry it wants.
     */
    private static int packPosition;
    private static boolean keepStreamOpen;

    static Sprite[] sprites = new Sprite[1];
    static Random random = new Random();
    /**
     * Ten units: indices 0 to 4 are the home team and 5 to 9 the away team. Each index equals the
     * unit's objectId.
     */
    static Actor[] units;
    /**
     * Index into units of the unit drawn with the ball; dispatch accepts passes only from it.
     */
    static int ballHolder;
    // Each queued event is { objectId, command, ticks left }.
    static Vector events = new Vector();
    /**
     * tick keeps cameraX within 40 to 440. Actor turns a position into screen pixels by
     * subtracting the camera and adding the view offset.
     */
    static int cameraX;
    static int cameraY = 40;
    static int viewX;
    static int viewY;
    /**
     * 0 while loading. load sets 5, one of the states in which Actor.isOverHud also draws units
     * into the HUD.
     */
    static int screenState;
    static boolean needsRedraw;
    /**
     * Screen position of the HUD image; Actor shifts its second drawing of a unit by these
     * offsets.
     */
    static int hudX = 90;
    static int hudY = 262;
    private static Image hudImage;
    static Graphics gfxAux;

    private final GloftNBA9 midlet;

    public GameCanvas(final GloftNBA9 midlet) {
        this.midlet = midlet;
    }

    public GameCanvas(final GloftNBA9 midlet, final int screenState) {
        this(midlet);
        GameCanvas.screenState = screenState;
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * In state 0 the loop repaints before load, so the version string shows while loading blocks.
     * load sets state 5, so later passes tick instead. Any exception ends the loop.
     */
    public void run() {
        this.midlet.registerInstance();
        this.midlet.ensureGame();
        try {
            while (true) {
                if (GameCanvas.screenState == 0) {
                    this.repaint();
                    this.serviceRepaints();
                    load();
                }
                else {
                    tick();
                }
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(TICK_MILLIS);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void hideNotify() {
        SoundPlayer.stopPlayback();
    }

    /**
     * Loads the sounds and the sprites, puts the teams on the court and opens it.
     */
    static void load() throws IOException {
        // The switch is set before load ends by starting track 0.
        GameCanvas.soundEnabled = true;
        GameCanvas.soundPlayer = new SoundPlayer();
        SoundPlayer.loadSounds();
        for (int i = 0; i < 14; ++i) {
            SoundPlayer.loadTrack(i);
        }
        // With keep-open cleared, openResource reads the pack header afresh.
        setKeepStreamOpen(false);
        openResource("/sprites.bin");
        GameCanvas.sprites[0] = new Sprite(readEntry(0));
        closeResource();
        GameCanvas.hudImage = Image.createImage(60, 50);
        GameCanvas.gfxAux = GameCanvas.hudImage.getGraphics();
        GameCanvas.units = new Actor[10];
        for (int i = 0; i < 10; ++i) {
            // Each unit starts on its first target, so on the first tick moveTowards reports
            // arrival. Every unit then gets a new target, and unit 0, holding the ball, sends a
            // pass.
            final Actor unit = GameCanvas.units[i] = new Actor(0, ANIM_IDLE);
            unit.objectId = i;
            unit.isHome = i < 5;
            unit.hitBox[0] = -8;
            unit.hitBox[1] = 8;
            newTarget(unit);
            unit.x = unit.targetX;
            unit.y = unit.targetY;
        }
        GameCanvas.ballHolder = 0;
        GameCanvas.screenState = 5;
        GameCanvas.needsRedraw = true;
        SoundPlayer.play(0, true);
    }

    private static void newTarget(final Actor unit) {
        // randomRange excludes the upper ends. clampTarget then pulls x in where the slanted sides
        // cut the corners: x 13000 at y 36864 becomes 25600.
        unit.targetX = Actor.randomRange(12800, 171520);
        unit.targetY = Actor.randomRange(36864, 79872);
        unit.clampTarget();
    }

    /**
     * One tick on the court: queued events fall due, every unit runs towards its target and the
     * camera follows the ball.
     */
    static void tick() {
        // Walks backwards so removeElementAt does not skip an event. The count drops before the
        // test, so a delay of 2 fires on the second tick.
        for (int i = GameCanvas.events.size() - 1; i >= 0; --i) {
            final int[] event = (int[]) GameCanvas.events.elementAt(i);
            if (--event[2] <= 0) {
                GameCanvas.events.removeElementAt(i);
                dispatch(event[0], event[1]);
            }
        }
        for (int i = 0; i < 10; ++i) {
            final Actor unit = GameCanvas.units[i];
            final boolean arrived = unit.moveTowards(unit.targetX, unit.targetY, SPEED);
            if (arrived) {
                // The delay is 0 to 7 ticks, and 0 dispatches at once. ballHolder can therefore
                // change during this loop, and later units are compared against the new holder.
                if (i == GameCanvas.ballHolder) {
                    unit.sendCommand(PASS, Actor.randomRange(0, 8));
                }
                newTarget(unit);
            }
            unit.clampPosition();
            // With no horizontal move, the unit keeps its facing.
            if (unit.deltaX != 0) {
                unit.flipped = unit.deltaX < 0;
                unit.transform = unit.flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
            }
            // Skipping the catch animation keeps its step list, which setAnimation would clear.
            // Palette 0 marks the home team and 1 the away team.
            if (unit.animId != ANIM_CATCH) {
                unit.setAnimation(arrived ? ANIM_IDLE : ANIM_RUN, unit.isHome ? 0 : 1);
            }
        }
        // Centres the holder in a 240 px view: holder x 25600 (100 px) gives -20, which is clamped
        // to 40.
        GameCanvas.cameraX = Math.max(40, Math.min(440, (GameCanvas.units[GameCanvas.ballHolder].x >> 8) - 120));
    }

    /**
     * Carries out an object's command at once. A pass goes from the ball holder to its nearest
     * teammate.
     */
    static void dispatch(final int objectId, final int command) {
        // A queued pass from a unit that has since lost the ball is dropped here.
        if (command != PASS || objectId != GameCanvas.ballHolder) {
            return;
        }
        final Actor passer = GameCanvas.units[objectId];
        GameCanvas.ballHolder = passer.findNearestUnit(passer.isHome, objectId, true);
        // The catcher plays catch, then run, then animation 0.
        GameCanvas.units[GameCanvas.ballHolder].setAnimationSteps(ANIM_CATCH, ANIM_RUN, 0);
        SoundPlayer.playTrack(PASS_TRACK);
    }

    static void queueEvent(final int objectId, final int command, final int delay) {
        GameCanvas.events.addElement(new int[] { objectId, command, delay });
    }

    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        if (GameCanvas.screenState == 0) {
            if (GloftNBA9.version != null) {
                g.drawString(GloftNBA9.version, 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            }
            return;
        }
        // Two triangles form the court's trapezoid, with corners at the same limits clampToField
        // uses.
        final int top = Actor.toScreenY(36864);
        final int bottom = Actor.toScreenY(79872);
        g.setColor(0xC08850);
        g.fillTriangle(Actor.toScreenX(25600), top, Actor.toScreenX(158720), top, Actor.toScreenX(12800), bottom);
        g.fillTriangle(Actor.toScreenX(158720), top, Actor.toScreenX(171520), bottom, Actor.toScreenX(12800), bottom);
        // Cleared before the units render, because render may draw them into it.
        if (GameCanvas.needsRedraw) {
            GameCanvas.gfxAux.setColor(0x203060);
            GameCanvas.gfxAux.fillRect(0, 0, 60, 50);
        }
        for (int i = 0; i < 10; ++i) {
            GameCanvas.units[i].render(g, true);
        }
        final Actor holder = GameCanvas.units[GameCanvas.ballHolder];
        g.setColor(0xFF8000);
        // An 8 px ball whose top sits 40 px above the holder's feet; yOffset is not applied.
        g.fillArc(Actor.toScreenX(holder.x) - 4, Actor.toScreenY(holder.y) - 40, 8, 8, 0, 360);
        if (GameCanvas.needsRedraw) {
            g.drawImage(GameCanvas.hudImage, GameCanvas.hudX, GameCanvas.hudY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Opens a resource pack: an entry count, count + 1 entry offsets (ints, from the end of the
     * header), then the entries. While keep-open is set, the pack already open is handed back.
     */
    static InputStream openResource(final String name) throws IOException {
        // Reuse needs keep-open set, a stream still open and the same name. Otherwise the old
        // stream is closed first. For a count of 2 with offsets 0, 100, 250, entry 1 is bytes 100
        // to 249 after the header.
        if (GameCanvas.keepStreamOpen && GameCanvas.dataStream != null && name.equals(GameCanvas.packName)) {
            return GameCanvas.dataStream;
        }
        closeResource();
        final DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
        GameCanvas.entryOffsets = new int[in.readInt() + 1];
        for (int i = 0; i < GameCanvas.entryOffsets.length; ++i) {
            GameCanvas.entryOffsets[i] = in.readInt();
        }
        GameCanvas.packName = name;
        GameCanvas.packPosition = 0;
        return GameCanvas.dataStream = in;
    }

    static void setKeepStreamOpen(final boolean keepStreamOpen) {
        GameCanvas.keepStreamOpen = keepStreamOpen;
    }

    /**
     * Reads entry n of the open pack. Entries are read in order: the stream only moves forward.
     */
    static byte[] readEntry(final int n) throws IOException {
        final DataInputStream in = (DataInputStream) GameCanvas.dataStream;
        // With the example above, reading entry 0 leaves packPosition at 100, so entry 1 skips
        // nothing and reads 150 bytes.
        in.skipBytes(GameCanvas.entryOffsets[n] - GameCanvas.packPosition);
        final byte[] entry = new byte[GameCanvas.entryOffsets[n + 1] - GameCanvas.entryOffsets[n]];
        in.readFully(entry);
        GameCanvas.packPosition = GameCanvas.entryOffsets[n + 1];
        return entry;
    }

    static void closeResource() throws IOException {
        if (GameCanvas.dataStream != null) {
            GameCanvas.dataStream.close();
            // Clearing the field makes openResource reopen the pack.
            GameCanvas.dataStream = null;
        }
    }
}
