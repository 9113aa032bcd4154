/*
 * Hosts the game as a MIDlet and keeps one shared GameCanvas. The first startApp launches a
 * GameCanvas thread through the two-argument constructor, while later calls build the shared
 * canvas once and record the MIDlet-Version property. pauseApp forwards to that canvas's
 * hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class GloftNBA9 extends MIDlet {
    private static GameCanvas game;
    public static GloftNBA9 instance;
    public static int initCount = 0;
    public static String version;
    
    public void pauseApp() {
        game.hideNotify();
    }
    
    public void startApp() {
        // initCount is 0 only on the first start, so the thread launch happens at most once.
        if (GloftNBA9.initCount == 0) {
            new GameCanvas(this, 0).startThread();
            initCount++;
        }
        else {
            createGame();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public void setInstance() {
        GloftNBA9.instance = this;
    }
    
    public void createGame() {
        // The null check keeps repeated resumes from replacing the existing canvas.
        if (GloftNBA9.game == null) {
            game = new GameCanvas(this);
            version = getAppProperty("MIDlet-Version");
        }
    }
    
    public void registerInstance() {
        setInstance();
    }
    
    public void ensureGame() {
        createGame();
    }
}
