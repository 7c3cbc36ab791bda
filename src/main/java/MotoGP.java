/*
 * Runs the MIDlet lifecycle around a single GameScreen. startApp builds it when the display has
 * nothing current, or else asks the existing one to restore its state, and then shows it. pauseApp
 * and destroyApp pass the event on to the game. exitGame clears the display, frees the shared
 * Resources and only then calls notifyDestroyed, so resources are released before the platform
 * tears the MIDlet down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MotoGP extends MIDlet
{
    public GameScreen game;
    
    public static boolean j2me = true;

    /** The music-on flag. */
    public static boolean running = true;
    
    protected final void startApp()
    {
        if(Display.getDisplay(this).getCurrent() == null)
        {
            this.game = new GameScreen(this);
        }
        else
        {
            this.game.restoreState();
        }
        this.showDisplayable(this.game);
    }
    
    protected final void pauseApp()
    {
        this.game.pauseGame();
    }
    
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if(this.game != null)
        {
            this.game.exitGame();
        }
    }
    
    public final void exitGame()
    {
        Display.getDisplay(this).setCurrent(null);
        this.shutdownResources();
        this.notifyDestroyed();
    }
    
    /**
     * Exceptions from setCurrent are printed and not rethrown, so callers such as startApp carry
     * on.
     */
    public final void showDisplayable(Displayable displayable)
    {
        try
        {
            Display.getDisplay(this).setCurrent(displayable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void shutdownResources()
    {
        Resources.freeResources();
    }
}
