/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM, and presses its keys.
 */
final class Phone
{
    /**
     * The number keys use their MIDP codes, the ASCII of the digits ('4' is 52). BACK and SELECT
     * are the soft-key codes.
     */
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, BACK = -6, SELECT = -7;

    static GameScreen game;

    static GameScreen start(String rms)
    {
        if (game != null)
        {
            // The previous game is set to state 0 and gets time to react before a second MIDlet is
            // started.
            game.state = 0;
            sleep(300);
        }
        // Cleared so that waitFor waits for the new instance, not the old one.
        RaceScreen.instance = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "MotoGP"});
        waitFor(5);
        game = RaceScreen.instance.owner;
        return game;
    }

    static void waitFor(int state)
    {
        // Gives up after 600 waits of 50 ms, about 30 seconds.
        for (int i = 0; i < 600 && (RaceScreen.instance == null || RaceScreen.instance.owner.state != state); ++i)
        {
            sleep(50);
        }
        if (RaceScreen.instance.owner.state != state)
        {
            throw new AssertionError("state " + RaceScreen.instance.owner.state + ", not " + state);
        }
    }

    /** A folder of its own for MicroEmulator's file record stores. */
    static void freshHome() throws java.io.IOException
    {
        java.io.File home = java.io.File.createTempFile("phone", "");
        // createTempFile gives a unique name, which is then reused as a folder.
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
    }

    /** From the main menu through the single-race setup, all defaults, to the opponents screen. */
    static void singleRaceSetup()
    {
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.FIRE, 12);
        Phone.press(Phone.FIRE, 10);
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.FIRE, 62);
        Phone.press(Phone.FIRE, 13);
    }

    /** Presses and releases a key once the game has taken the press. */
    static void press(int key)
    {
        game.keyPressed(key);
        // Waits up to one second for the game to take the press, so the release cannot arrive
        // first.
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

    /** Holds the game loop in an idle state and sets up a race that the test steps itself. */
    static RaceScreen race(int track, int opponents, int laps)
    {
        game.state = 1;
        sleep(300);
        Resources.bike = 0;
        Resources.loadGameResources();
        game.selection = track;
        game.opponents = opponents;
        GameScreen.lapCount = laps;
        game.session.reset();
        game.session.state = 1;
        return game.session;
    }

    /** Steers the player by its keys towards the waypoint after next. */
    static void steer(Sprite player)
    {
        int next = (player.nearestSeg + 2) % Track.segmentCount;
        // The y difference is flipped because screen y grows downward.
        double angle = Math.atan2(player.posY - Track.trackY[next], Track.trackX[next] - player.posX);
        // Sixteen directions of 22.5 degrees each. & 15 wraps negatives, so -PI/2 gives -4, which
        // becomes 12.
        byte want = (byte) (Math.round(angle / (Math.PI / 8)) & 15);
        if (want == player.headingDir)
        {
            game.keyState = 0;
        }
        else
        {
            game.keyState = Geometry.isAdjacent(want, player.headingDir) ? 1 : 2;
        }
    }

    /** The centre of the first tile of the kind, in world units. */
    static int[] tile(int kind)
    {
        for (int row = 0; row < Resources.mapRows; ++row)
        {
            for (int col = 0; col < Resources.mapColumns; ++col)
            {
                if (Resources.tileAt(row, col) == kind)
                {
                    // Adding 16, half of tileSize, moves from the cell corner to its centre.
                    return new int[] {col * Resources.tileSize + 16, row * Resources.tileSize + 16};
                }
            }
        }
        throw new AssertionError("no tile " + kind);
    }

    /** Takes over the loaded race and steps it, the player steered, until its end hands on to the results. */
    static RaceScreen finishRace()
    {
        waitFor(100);
        RaceScreen race = game.session;
        // Idling the game loop leaves this thread as the only caller of race.update.
        game.state = 1;
        sleep(300);
        race.state = 1;
        // The frame cap ends the loop if a rider never finishes.
        for (int frame = 0; frame < 20000 && race.readyCount < race.riders.length; ++frame)
        {
            steer(race.player);
            race.update();
        }
        // Released, so the last steering keys do not carry into the next screens.
        game.keyState = 0;
        return race;
    }

    /** Saves the name when the lap entered the records table. */
    static void skipNameEntry(int next)
    {
        sleep(300);
        // State 17 is the name entry, shown only when the lap made the records table. SELECT saves
        // the name.
        if (game.state == 17)
        {
            press(SELECT);
        }
        waitFor(next);
    }
}
