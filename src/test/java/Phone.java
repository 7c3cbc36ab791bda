/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM, and presses its keys.
 */
final class Phone
{
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, BACK = -6, SELECT = -7;

    static GameScreen game;

    static GameScreen start(String rms)
    {
        RaceScreen.instance = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "MotoGP"});
        waitFor(5);
        game = RaceScreen.instance.owner;
        return game;
    }

    static void waitFor(int state)
    {
        for (int i = 0; i < 600 && (RaceScreen.instance == null || RaceScreen.instance.owner.state != state); ++i)
        {
            sleep(50);
        }
        if (RaceScreen.instance.owner.state != state)
        {
            throw new AssertionError("state " + RaceScreen.instance.owner.state + ", not " + state);
        }
    }

    /** Presses and releases a key once the game has taken the press. */
    static void press(int key)
    {
        game.keyPressed(key);
        for (int i = 0; i < 20 && game.actionPending; ++i)
        {
            sleep(50);
        }
        game.keyReleased(key);
        sleep(150);
    }

    static void press(int key, int state)
    {
        press(key);
        waitFor(state);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
