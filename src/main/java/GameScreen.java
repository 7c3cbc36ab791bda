/*
 * Runs a full-screen MIDP canvas that drives the game's menus and races as a numbered state
 * machine on its own thread. The constructor sizes a back buffer and starts run(). Each frame,
 * run() clears or paints a background into that buffer, checks whether the display was hidden,
 * calls one paired update and draw method for the current state, shows the buffer and sleeps to a
 * fixed frame pace. Key callbacks on the event thread set bits in keyState and raise
 * actionPending. Each update method reads those bits, moves cursor or switches state, then lowers
 * actionPending so one press acts once. State 80 swaps menu and race resources, and state 100
 * hands every frame to the RaceScreen session.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu and selection state shared by every screen. Most update methods both read and
 * rewrite state, nextState and cursor, so how a screen behaves depends on how the screen before it
 * left those fields.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * The MIDlet that owns this canvas. The loop asks its Display whether this screen is current
     * or shown, and state 0 calls its exitGame.
     */
    public MotoGP  game;
    /**
     * State the loop dispatches on each frame. It starts at 3, which waits until this canvas
     * becomes current, then passes through 98 to 4, the one-time loading step.
     */
    public int  state = 3;
    /**
     * Update methods mostly store here the state they are leaving, so back keys, the records
     * screen, the retry screen and the sound menu can tell where they came from. The loop clears
     * the back buffer on each frame where this differs from state. The values 99 and 100 here
     * steer the loading and resume paths.
     */
    public int  nextState = 3;
    /**
     * Screen that opened the sound menu. The value 3 doubles as the not-yet-captured marker, and
     * updateSoundMenu sets it back to 3 when leaving.
     */
    public int  previousState = 3;
    /** nextState of the screen that a hide or a pause interrupted, given back when it resumes. */
    private int  resumeNextState;
    /**
     * Fixed-point value parsed from the string "10". frameInterval divides 1000 by it in fixed
     * point and converts the result back to whole milliseconds, giving 100 ms per frame when it
     * holds ten.
     */
    public static long  baseTicks = FixedMath.parseFixed("10");
    public static int  frameInterval = (int) FixedMath.toInt(FixedMath.div(FixedMath.fromInt(1000L), baseTicks));
    /**
     * Loop flag. Only state 0 clears it, which ends run() once exitGame has been called on the
     * MIDlet.
     */
    private boolean running = true;
    /**
     * Set by keyPressed and cleared by keyReleased. Each update method clears it after acting, so
     * holding a key triggers one action rather than one per frame.
     */
    public boolean actionPending;
    // Held-key bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20/0x40 game keys C/D (7/9), 0x80 and 0x100 the soft keys.
    public volatile int keyState;
    public int  screenWidth;
    public int  screenHeight;
    /**
     * Full-screen image that every screen draws into; paint only copies it to the display.
     */
    public Image  backBuffer;
    private Graphics  backGraphics;
    /**
     * Race session created in state 4. drawGameView updates and paints it, and pausing sets its
     * paused flag and pauseStart time.
     */
    public RaceScreen  session;
    /**
     * Game mode picked in updateModeMenu, 0 to 3. Almost every update method switches on it to
     * choose the next screen.
     */
    public int  mode = 0;
    /**
     * Track index of the current race. Track select sets it, mode 1 sets it from the saved
     * championship race number, and it indexes track names and record tables.
     */
    public int  selection = 0;
    /**
     * Riders besides the player: 1 to 5 from opponent select, fixed at 5 in mode 1 and at 0 in
     * mode 3.
     */
    public int  opponents = 1;
    /**
     * Set to 1, 3 or 5 by the lap screen, and forced to 5 for championship races.
     */
    public static int  lapCount = 3;
    /**
     * Highlighted item on whichever screen is active. Transitions reset it to 0, so each screen
     * opens on its first item.
     */
    public int  cursor = 0;
    /**
     * Player count in mode 2, 2 to 4. currentPlayer below is the 1-based player whose turn it is,
     * and it indexes playerBikes, choices and times after subtracting 1.
     */
    public int  playerCount = 2;
    public int  currentPlayer = 1;
    /**
     * Setup row chosen in updateSetup. Championship races copy it from Resources.difficulty
     * instead.
     */
    public static int  difficulty = 0;
    public int[]  points;
    public int[]  playerBikes = new int[4];
    /**
     * Per-player race times for mode 2. drawPlayerResults shows them and drawLeaderboard sorts
     * them in place, after which slot k no longer means player k+1.
     */
    public long[]  times = new long[4];
    public int[]  choices = new int[4];
    /**
     * Characters entered so far on the name screen, 0 to 7. It is also the index of the next free
     * slot in Resources.nameBuffer.
     */
    int  nameLength = 0;
    public AudioManager  audio;
    private long  lastFrameTime;
    public Image[]  buffers;
    public Graphics[]  bufferGraphics;
    /**
     * State that loading (state 80) switches to once resources are swapped. The value 100 means
     * the race view.
     */
    public int  loadTarget = -1;
    /**
     * State at the end of the previous frame. The loop shows a frame only when state has not
     * changed since then.
     */
    private int  lastState = 3;
    /**
     * Cleared when the loop notices the display hidden, so the interrupted state is recorded only
     * once. State 99 sets it again on resume.
     */
    private boolean resumable = true;
    /**
     * Record rank of the player's best time from Resources.recordRank. Values 0 to 5 lead to name
     * entry, and drawRetry treats 0 as a win in mode 3.
     */
    int  result;
    /**
     * Lowest unlockedTracks value after a season in which the first rider finishes in the top
     * three, indexed by Resources.difficulty 0 to 2.
     */
    private final byte[] tiers = {4, 5, 6};
    /**
     * Sorted copies of championship points and rider names. drawStandings fills both together, so
     * the same index always holds one rider's name and points.
     */
    short[]  ranking = new short[6];
    String[]  playerNames = new String[6];
    /**
     * False makes drawStandings sort again; updateRaceResults clears it after adding points.
     */
    boolean rankingSorted = false;
    /**
     * Championship points by finishing place: first gets 10, sixth gets 1. addPoints indexes it by
     * position in finishOrder.
     */
    public static final short[] pointsTable = {10, 7, 5, 3, 2, 1};
    
    /**
     * setFullScreenMode runs before getWidth and getHeight, so the stored size and the back buffer
     * cover the full-screen area. Both sizes are also published to Resources. The thread starts
     * last, after every field that run() reads has been assigned.
     */
    public GameScreen(MotoGP m) {
        super();
        this.setFullScreenMode(true);
        this.game = m;
        this.screenWidth = this.getWidth();
        Resources.width = this.screenWidth;
        this.screenHeight = this.getHeight();
        Resources.height = this.screenHeight;
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.nextState = 3;
        this.state = 3;
        if (this.audio == null) {
            this.audio = new AudioManager();
            this.audio.loadMusic();
        }
        this.points = new int[6];
        this.buffers = new Image[2];
        this.bufferGraphics = new Graphics[2];
        this.buffers[0] = Image.createImage(this.screenWidth, this.screenHeight);
        this.buffers[1] = Image.createImage(this.screenWidth, this.screenHeight);
        this.bufferGraphics[0] = this.buffers[0].getGraphics();
        this.bufferGraphics[1] = this.buffers[1].getGraphics();
        new Thread(this).start();
    }
    
    /**
     * Runs for the life of the canvas on its own thread. Each pass may clear the buffer, draws the
     * background, runs the hide check, runs one state's update and draw, shows the frame if the
     * state was stable, then sleeps to the next frame slot.
     */
    public final void run() {
        this.lastFrameTime = System.currentTimeMillis();
        while (this.running) {
            // The clear runs while state differs from nextState, which is true on most screens
            // given how nextState is used, and always while nextState is 99. The current colour is
            // saved and restored so the colour set by screen code survives.
            if (this.state != this.nextState || this.nextState == 99) {
                int prevColor = this.backGraphics.getColor();
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.backGraphics.setColor(prevColor);
            }
            // These states paint their own full screen or nothing at all; every other state gets
            // the background image first.
            switch (this.state) {
            case -1:
            case 0:
            case 1:
            case 3:
            case 4:
            case 80:
            case 98:
            case 99:
            case 100:
                break;
            default:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits
                // at the origin kept in Resources.
                this.backGraphics.drawImage(Resources.background, Resources.originX, Resources.originY, 20);
                break;
            }
            // The display was hidden: remember where we were and wait in state 99
            if (this.state != 3 && this.resumable && !Display.getDisplay(this.game).getCurrent().isShown()) {
                // The session's pause flag and start time are set only if it is not already
                // paused, so an earlier pause keeps its start time.
                if (!this.session.paused) {
                    this.session.paused = true;
                    this.session.pauseStart = System.currentTimeMillis();
                }
                // The interrupted state moves into nextState and its own nextState into
                // resumeNextState, and state 99 puts both back when the display returns. Example:
                // hidden on state 5 with nextState 6 gives state 99, nextState 5 and
                // resumeNextState 6.
                this.resumeNextState = this.nextState;
                this.nextState = this.state;
                this.state = 99;
                // Sound stops and MotoGP.running is cleared, so music stays off after resume until
                // the sound menu turns it on again.
                this.audio.stopAll();
                MotoGP.running = false;
                this.resumable = false;
                // Drops any press not yet handled, so it cannot act on the screen that resumes.
                this.actionPending = false;
            }
            switch (this.state) {
            case 0: {
                // Clearing running ends the loop after this pass; exiting is left to the MIDlet.
                this.running = false;
                this.game.exitGame();
                break;
            }
            case 3: {
                // Waits until this canvas is the current Displayable before the splash and loading
                // begin.
                if (Display.getDisplay(this.game).getCurrent() == this) {
                    this.state = 98;
                }
                break;
            }
            case 4: {
                // The splash is drawn and flushed at once so it shows while the loading calls
                // below run, all within this one pass.
                Image splash = Resources.loadImage("/splash.png");
                this.backGraphics.drawImage(splash, Resources.originX, Resources.originY, 20);
                this.flushFrame();
                Resources.init();
                Resources.loadMenuResources();
                Resources.loadRecords();
                FixedMath.initSinTable();
                Geometry.initSqrtTable();
                Resources.loadChampionship();
                // The session is 10 pixels narrower and 20 shorter than the screen; drawGameView
                // later paints it with 5 and 10 passed, half of each margin.
                this.session = new RaceScreen(this.screenWidth - 10, this.screenHeight - 20, this);
                this.state = 5;
                this.audio.playMenuMusic();
                break;
            }
            case 5: {
                this.updateMainMenu();
                this.drawMainMenu(this.backGraphics);
                break;
            }
            case 6: {
                this.updateModeMenu();
                this.drawModeMenu(this.backGraphics);
                break;
            }
            case 7: {
                this.updateSetup();
                this.drawSetup(this.backGraphics);
                break;
            }
            // Three state numbers share the start screen. startRace acts on mode, not on which of
            // these numbers is current.
            case 8:
            case 21:
            case 35: {
                this.startRace();
                this.drawStart(this.backGraphics);
                break;
            }
            // Each screen has one state number per path through the menus. The number matters
            // mostly as the value later kept in nextState for back and branch decisions.
            case 10:
            case 24:
            case 39: {
                this.updateEngineSelect();
                this.drawEngineSelect(this.backGraphics);
                break;
            }
            case 11:
            case 37: {
                this.updateTrackSelect();
                this.drawTrackSelect(this.backGraphics);
                break;
            }
            case 12:
            case 23:
            case 38: {
                this.updateBikeSelect();
                this.drawBikeSelect(this.backGraphics);
                break;
            }
            case 13:
            case 25:
            case 40: {
                this.updateOpponentSelect();
                this.drawOpponentSelect(this.backGraphics);
                break;
            }
            case 14: {
                // The menu index is passed in, so both the cursor bound and the drawn rows come
                // from Resources.menus[14].
                this.updateRaceMenu(14);
                this.drawRaceMenu(this.backGraphics, 14);
                break;
            }
            case 15:
            case 27:
            case 42: {
                this.updateRaceResults();
                this.drawRaceResults(this.backGraphics);
                break;
            }
            case 16:
            case 28:
            case 33:
            case 43:
            case 48: {
                this.updateRetry();
                this.drawRetry(this.backGraphics);
                break;
            }
            case 17:
            case 29:
            case 44: {
                this.updateNameEntry();
                this.drawNameEntry(this.backGraphics);
                break;
            }
            case 18:
            case 30:
            case 45:
            case 60: {
                this.updateRecords();
                this.drawRecords(this.backGraphics);
                break;
            }
            case 19: {
                this.updateOptions();
                this.drawOptions(this.backGraphics);
                break;
            }
            case 26: {
                this.updateRaceMenu(26);
                this.drawRaceMenu(this.backGraphics, 26);
                break;
            }
            case 32: {
                this.updateStandings();
                this.drawStandings(this.backGraphics);
                break;
            }
            case 34: {
                this.updatePlayerCountSelect();
                this.drawPlayerCountSelect(this.backGraphics);
                break;
            }
            // State 41 reuses menu 26's rows; updateRaceMenu tells the two apart by mode.
            case 41: {
                this.updateRaceMenu(26);
                this.drawRaceMenu(this.backGraphics, 26);
                break;
            }
            case 49: {
                this.updateResultsView();
                this.drawLeaderboard(this.backGraphics);
                break;
            }
            // 47: the last player's records table also hands on to the players' results.
            case 47:
            case 50: {
                this.updatePlayerResults();
                this.drawPlayerResults(this.backGraphics);
                break;
            }
            case 58: {
                this.updateHelp();
                this.drawTextList(this.backGraphics, Resources.helpText);
                break;
            }
            case 59: {
                this.updateAbout();
                this.drawTextList(this.backGraphics, Resources.aboutText);
                break;
            }
            case 61: {
                this.updateSoundMenu();
                this.drawSoundMenu(this.backGraphics);
                break;
            }
            case 62: {
                this.updateLapSelect();
                this.drawLapSelect(this.backGraphics);
                break;
            }
            case 63: {
                this.updateContinue();
                this.drawContinue(this.backGraphics);
                break;
            }
            // Loading screen. It draws and shows "loading..." first, because the swap below blocks
            // the loop. nextState picks the direction: 100 or 99 mean going back to menus, and
            // anything else means entering a race.
            case 80: {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.backGraphics.setColor(255, 0, 0);
                this.backGraphics.drawString("loading...", this.screenWidth / 2 - 20, 40, 0);
                this.flushFrame();
                // Entering a race: menu resources are freed and garbage collection is requested
                // before game resources load, so the menu set can be reclaimed first.
                if (this.nextState != 100 && this.nextState != 99) {
                    Resources.freeMenuResources();
                    System.gc();
                    Thread.yield();
                    Resources.loadGameResources();
                    System.gc();
                    this.audio.playGameMusic();
                    // Coming from a race menu (nextState 14, 26 or 41) keeps the current session;
                    // every other route resets it for a new race.
                    if (this.nextState != 14 && this.nextState != 26 && this.nextState != 41) {
                        this.resetSession();
                    }
                    this.state = this.loadTarget;
                    break;
                }
                // Leaving a race, or resuming after a hide in the middle of one: the reverse swap
                // to menu resources, with menu music.
                Resources.freeGameResources();
                System.gc();
                Thread.yield();
                Resources.loadMenuResources();
                System.gc();
                this.audio.playMenuMusic();
                this.state = this.loadTarget;
                break;
            }
            case 98: {
                this.state = 4;
                break;
            }
            // Waits for the display to come back, checking every 100 ms through pauseFor.
            case 99: {
                if (Display.getDisplay(this.game).getCurrent().isShown()) {
                    if (this.nextState == 100) {
                        // Hidden during a race: go back through loading to the post-race menu
                        switch (this.mode) {
                        case 0:
                        case 3:
                            this.loadTarget = 14;
                            this.state = 80;
                            break;
                        case 1:
                            this.loadTarget = 26;
                            this.state = 80;
                            break;
                        case 2:
                            this.loadTarget = 41;
                            this.state = 80;
                            break;
                        }
                        // nextState 99 sends state 80 down its menu branch, so game resources are
                        // freed and the menu set is loaded before the race menu appears.
                        this.nextState = 99;
                    }
                    else {
                        // Otherwise the interrupted screen resumes and its own nextState comes
                        // back, undoing the swap made when it was hidden.
                        this.state = this.nextState;
                        this.nextState = this.resumeNextState;
                    }
                    this.actionPending = false;
                    this.cursor = 0;
                    this.resumable = true;
                    break;
                }
                // Still hidden: sleep instead of spinning at frame rate.
                this.pauseFor(100);
                break;
            }
            case 100: {
                // Errors from the session are printed and the loop keeps going, so one failing
                // frame does not end the game thread.
                try {
                    this.drawGameView(this.backGraphics);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            }
            // Shows the buffer only if state was the same at the end of the last pass. A pass that
            // switched screens part-way is never displayed, and the new screen's first full frame
            // is shown on the next pass.
            if (this.lastState == this.state) {
                this.flushFrame();
            }
            this.lastState = this.state;
            // Fixed-step frame pacing; the schedule may fall at most 300 ms behind
            this.lastFrameTime += GameScreen.frameInterval;
            long now;
            // Example with 100 ms frames: if now is 1000 ms past the schedule, the schedule is
            // pulled to 300 ms behind. The next few frames then skip sleeping until the lag is
            // absorbed, instead of about ten frames running back to back.
            if ((now = System.currentTimeMillis()) - this.lastFrameTime > 300L) {
                this.lastFrameTime = now - 300L;
            }
            long sleepTime;
            // Sleeps only for what is left of the slot; a late frame does not sleep at all.
            if ((sleepTime = this.lastFrameTime - now) > 0L) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * lapCount follows the cursor every frame before input is read, so the digit drawn always
     * matches the highlight: cursor 0, 1 and 2 give 1, 3 and 5 laps. Screens are entered with
     * cursor 0, so opening this screen sets one lap.
     */
    private final void updateLapSelect() {
        GameScreen.lapCount = ((this.cursor == 0) ? 1 : ((this.cursor == 1) ? 3 : 5));
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0) {
                if (this.cursor < 2) {
                    ++this.cursor;
                }
            }
            // Confirm leads to opponent select in modes 0 and 2, and straight to start screen 21
            // in mode 3. Mode 1 has no case here and only resets the cursor.
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0:
                    this.state = 13;
                    this.nextState = 62;
                    break;
                case 2:
                    this.state = 40;
                    this.nextState = 62;
                    break;
                case 3:
                    this.state = 21;
                    this.nextState = 62;
                    break;
                }
                this.cursor = 0;
            }
            // Back returns to track select, using the state number of the current mode's path.
            if ((this.keyState & 0x100) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3:
                    this.state = 11;
                    this.nextState = 62;
                    break;
                case 2:
                    this.state = 37;
                    this.nextState = 62;
                    break;
                }
                this.cursor = 0;
            }
        }
        this.actionPending = false;
    }
    
    private final void drawLapSelect(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth("CHOOSE NUMBER", (byte)0)) / 2;
        Resources.drawText(g, "CHOOSE NUMBER", tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.textWidth("OF LAPS", (byte)0)) / 2;
        Resources.drawText(g, "OF LAPS", tx, 55, (byte)0);
        // tx is reused as the y position of the digit.
        tx = this.screenHeight / 2;
        final int dx = (this.screenWidth - Resources.textWidth("0", (byte)1)) / 2;
        // 48 + lapCount is the ASCII digit, so 3 laps draws '3'; this holds because lapCount stays
        // a single digit.
        Resources.drawChar(g, (char)(48 + GameScreen.lapCount), dx, tx, (byte)1);
        tx += 4;
        if (this.mode != 1) {
            Resources.arrows.drawFrameCentered(g, 0, dx - 15, tx);
            Resources.arrows.drawFrameCentered(g, 1, dx + Resources.textWidth("0", (byte)1) + 15, tx);
        }
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Up and down move through Resources.menus[5], and fire opens the screen for cursor 0 to 5;
     * cursor 5 gives state 0, which exits. nextState 5 tells the records and sound screens they
     * were opened from here.
     */
    private final void updateMainMenu() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.menus[5].length - 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0) {
                switch (this.cursor) {
                case 0: {
                    this.state = 6;
                    break;
                }
                case 1: {
                    this.state = 61;
                    break;
                }
                case 2: {
                    this.state = 60;
                    break;
                }
                case 3: {
                    this.state = 58;
                    break;
                }
                case 4: {
                    this.state = 59;
                    break;
                }
                case 5: {
                    this.state = 0;
                    break;
                }
                }
                this.cursor = 0;
                this.nextState = 5;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Only the 0x100 key acts. The about text does not scroll, so cursor stays 0 for drawTextList.
     */
    private final void updateAbout() {
        if (this.actionPending) {
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 5;
                this.cursor = 0;
                this.nextState = 59;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * The cursor is the first visible help line, and drawTextList shows eight lines from it, so
     * the bound keeps the window inside the text. Example: 20 lines allow cursor 0 to 12. With
     * fewer than eight lines the bound is negative and the check below holds the cursor at 0.
     */
    private final void updateHelp() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.helpText.length - 8) {
                    ++this.cursor;
                }
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            }
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 5;
                this.cursor = 0;
                this.nextState = 58;
            }
            this.actionPending = false;
        }
    }
    
    private final void updateSoundMenu() {
        // Captures, on the first frame only, the screen that opened this menu. Callers leave their
        // own state in nextState, such as 5 from the main menu or 14 from a race menu.
        if (this.previousState == 3) {
            this.previousState = this.nextState;
        }
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.soundOptions.length - 1) {
                    ++this.cursor;
                }
            }
            // Row 0 turns music on and row 1 turns it off, with MotoGP.running read as the
            // music-on flag. Each branch acts only when it would change that flag.
            if ((this.keyState & 0x80) != 0x0 || (this.keyState & 0x10) != 0x0) {
                if (this.cursor == 0 && !MotoGP.running) {
                    MotoGP.running = true;
                    this.audio.playMenuMusic();
                }
                if (this.cursor == 1 && MotoGP.running) {
                    MotoGP.running = false;
                    this.audio.stopMenuMusic();
                }
            }
            // Back returns to the captured screen and resets the marker to 3 for the next visit.
            if ((this.keyState & 0x100) != 0x0) {
                this.nextState = this.previousState;
                this.previousState = 3;
                this.state = this.nextState;
                this.cursor = 0;
                this.nextState = 61;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Confirm with fire or 0x80. Modes 0 and 2 go to setup, mode 1 to the new-or-continue screen
     * 63, and mode 3 straight to bike select, skipping setup and opponent count.
     */
    private final void updateModeMenu() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.menus[6].length - 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                // Choosing any mode clears opponents, mode and selection first. The cases below then
                // set the mode and, for mode 3, no opponents.
                this.resetSelections();
                switch (this.cursor) {
                case 0: {
                    this.mode = 0;
                    this.state = 7;
                    break;
                }
                case 1: {
                    this.mode = 1;
                    this.state = 63;
                    this.nextState = 6;
                    break;
                }
                case 2: {
                    this.mode = 2;
                    this.state = 7;
                    break;
                }
                case 3: {
                    this.opponents = 0;
                    this.mode = 3;
                    this.state = 12;
                    break;
                }
                }
                this.cursor = 0;
                this.nextState = 6;
            }
            // Back returns to the main menu.
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 5;
                this.cursor = 0;
                this.nextState = 6;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Stores the setup row and routes by mode: 0 to bike select 12, 1 to bike select 23, 2 to
     * player count 34. Mode 3 needs no case because the mode menu never sends it here.
     */
    private final void updateSetup() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.menus[7].length - 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                // The chosen setup row is kept in `difficulty`; in mode 1 it also becomes the
                // championship difficulty.
                GameScreen.difficulty = this.cursor;
                switch (this.mode) {
                case 0: {
                    this.state = 12;
                    break;
                }
                case 1: {
                    Resources.difficulty = (byte)this.cursor;
                    this.state = 23;
                    break;
                }
                case 2: {
                    this.state = 34;
                    break;
                }
                }
                this.cursor = 0;
                this.nextState = 6;
            }
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 6;
                this.cursor = 0;
                this.nextState = 7;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Modes 0 and 3 start loading on the start screen's first frame; modes 1 and 2 wait for fire
     * or 0x80. Each route sets loadTarget 100 and state 80. The start state left in nextState
     * makes state 80 reset the session for a fresh race.
     */
    private final void startRace() {
        switch (this.mode) {
        case 0: {
            this.audio.stopMenuMusic();
            this.audio.stopAll();
            this.loadTarget = 100;
            this.state = 80;
            this.cursor = 0;
            this.nextState = 8;
            break;
        }
        case 1: {
            if (this.actionPending && ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0)) {
                // A championship race always uses the saved race number as the track, the saved
                // difficulty and five laps, whatever earlier screens chose.
                this.selection = Resources.championshipRace;
                GameScreen.difficulty = Resources.difficulty;
                GameScreen.lapCount = 5;
                this.audio.stopMenuMusic();
                this.audio.stopAll();
                this.loadTarget = 100;
                this.state = 80;
                this.nextState = 21;
                this.cursor = 0;
            }
            this.actionPending = false;
            break;
        }
        case 2: {
            if (this.actionPending && ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0)) {
                try {
                    // Applies the bike of the player whose turn it is; currentPlayer is 1-based.
                    // If anything throws, it is printed and the screen stays where it is.
                    Resources.bike = (byte)this.playerBikes[this.currentPlayer - 1];
                    Resources.applyBike();
                    this.audio.stopMenuMusic();
                    this.audio.stopAll();
                    this.loadTarget = 100;
                    this.state = 80;
                    this.nextState = 35;
                    this.cursor = 0;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.actionPending = false;
            break;
        }
        case 3: {
            this.audio.stopMenuMusic();
            this.audio.stopAll();
            this.loadTarget = 100;
            this.state = 80;
            this.nextState = 8;
            this.cursor = 0;
            break;
        }
        }
        this.actionPending = false;
    }
    
    /**
     * Wipes championship progress: race number, bike, difficulty and the first trackCount points
     * entries. It saves the result, then opens setup with nextState 63. Bike -1 is what
     * updateContinue treats as no season in progress.
     */
    final void startNewSeason() {
        Resources.championshipRace = 0;
        Resources.bike = -1;
        Resources.difficulty = 0;
        for (int index = 0; index < Resources.trackCount; ++index) {
            Resources.championshipPoints[index] = 0;
        }
        Resources.saveProgress();
        this.state = 7;
        this.nextState = 63;
    }
    
    /**
     * Two rows. Row 0 starts a new season. Row 1 continues when a season is in progress and
     * otherwise starts a new one too. Continuing reloads progress and goes to championship start
     * screen 21 with five opponents.
     */
    private final void updateContinue() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.cursor) {
                case 0: {
                    this.startNewSeason();
                    break;
                }
                case 1: {
                    // championshipRace becomes 6 at season end in updateStandings, so a finished
                    // season cannot be continued.
                    if (Resources.championshipRace < 6 && Resources.bike != -1) {
                        Resources.loadChampionship();
                        this.selection = Resources.championshipRace;
                        GameScreen.difficulty = Resources.difficulty;
                        this.opponents = 5;
                        this.state = 21;
                        this.nextState = 63;
                        break;
                    }
                    this.startNewSeason();
                    break;
                }
                default: {
                    System.out.println("ERR UPDATE_NEW_CONTINUE_CHAMPIONSHIP");
                    break;
                }
                }
                this.cursor = 0;
            }
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 6;
                this.nextState = 63;
                this.cursor = 0;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * The rows come from Resources.menus[1].
     */
    private final void drawContinue(final Graphics g) {
        this.drawTable(g, 1);
        this.drawSoftKeyRight(g);
        this.drawSoftKeyLeft(g);
    }
    
    /**
     * Left and right choose 1 to 5 opponents, except in mode 1, where the count is fixed at 5 and
     * the cursor does not move.
     */
    private final void updateOpponentSelect() {
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0 && this.mode != 1) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0 && this.mode != 1) {
                if (this.cursor < 4) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0: {
                    // Cursor 0 to 4 gives 1 to 5 opponents.
                    this.opponents = this.cursor + 1;
                    this.state = 8;
                    this.nextState = 13;
                    break;
                }
                case 1: {
                    this.opponents = 5;
                    this.state = 21;
                    this.nextState = 25;
                    break;
                }
                // Mode 2 goes on to the players' bike select and clears all six points entries.
                case 2: {
                    this.opponents = this.cursor + 1;
                    this.state = 38;
                    this.nextState = 40;
                    for (int index = 0; index < 6; ++index) {
                        this.points[index] = 0;
                    }
                    break;
                }
                }
                this.actionPending = false;
                this.cursor = 0;
            }
            // Back: modes 0 and 2 return to lap select, and mode 1 to engine select 24.
            if ((this.keyState & 0x100) != 0x0) {
                switch (this.mode) {
                case 0: {
                    this.state = 62;
                    this.nextState = 13;
                    break;
                }
                case 1: {
                    this.state = 24;
                    this.nextState = 25;
                    break;
                }
                case 2: {
                    this.state = 62;
                    this.nextState = 40;
                    break;
                }
                }
                this.cursor = 0;
                this.actionPending = false;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * In modes 0 and 3, cursor 0 reloads into the race keeping the session, 1 goes to start screen
     * 8 (which resets it), 2 opens the sound menu and 3 the main menu. Modes 1 and 2 have no
     * start-screen action, so sound and main menu move up to 1 and 2. nextState records which race
     * menu to return to.
     */
    private final void updateRaceMenu(final int menu) {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < Resources.menus[menu].length - 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3: {
                    switch (this.cursor) {
                    case 0: {
                        this.loadTarget = 100;
                        this.state = 80;
                        this.audio.stopMenuMusic();
                        this.audio.stopAll();
                        break;
                    }
                    case 1: {
                        this.state = 8;
                        break;
                    }
                    case 2: {
                        this.state = 61;
                        break;
                    }
                    case 3: {
                        this.state = 5;
                        break;
                    }
                    }
                    this.nextState = 14;
                    break;
                }
                case 1:
                case 2: {
                    switch (this.cursor) {
                    case 0: {
                        this.loadTarget = 100;
                        this.state = 80;
                        this.audio.stopMenuMusic();
                        this.audio.stopAll();
                        break;
                    }
                    case 1: {
                        this.state = 61;
                        break;
                    }
                    case 2: {
                        this.state = 5;
                        break;
                    }
                    }
                    if (this.mode == 1) {
                        this.nextState = 26;
                        break;
                    }
                    this.nextState = 41;
                    break;
                }
                }
                this.cursor = 0;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Two bikes, cursor 0 or 1. Modes 0, 1 and 3 apply the bike to Resources at once. Mode 2 only
     * records it for the current player, and startRace applies it later. In mode 2, back works
     * only for player 1, matching drawBikeSelect, which shows the left soft key only then.
     */
    private final void updateBikeSelect() {
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0) {
                if (this.cursor < 1) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3: {
                    this.state = 10;
                    this.nextState = 12;
                    Resources.bike = (byte)this.cursor;
                    Resources.applyBike();
                    break;
                }
                case 1: {
                    this.state = 24;
                    this.nextState = 23;
                    Resources.bike = (byte)this.cursor;
                    Resources.applyBike();
                    break;
                }
                case 2: {
                    this.state = 39;
                    this.nextState = 38;
                    this.playerBikes[this.currentPlayer - 1] = this.cursor;
                    break;
                }
                }
                this.cursor = 0;
            }
            if ((this.keyState & 0x100) != 0x0) {
                switch (this.mode) {
                case 0: {
                    this.state = 7;
                    this.nextState = 12;
                    break;
                }
                case 1: {
                    this.state = 7;
                    this.nextState = 23;
                    break;
                }
                case 2: {
                    if (this.currentPlayer == 1) {
                        this.state = 40;
                        this.nextState = 38;
                    }
                    break;
                }
                case 3: {
                    this.state = 6;
                    this.nextState = 12;
                    break;
                }
                }
                this.cursor = 0;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * Mode 2 cycles through players. Each player but the last goes back to bike select for the
     * next player; the last goes to start screen 35 with currentPlayer reset to 1. Example with
     * three players: players 1 and 2 each lead to 38 and advance, player 3 leads to 35. Mode 2 has
     * no back case, and drawEngineSelect hides the left soft key in that mode.
     */
    private final void updateEngineSelect() {
        if (this.actionPending) {
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3: {
                    this.state = 11;
                    this.nextState = 10;
                    break;
                }
                case 1: {
                    this.opponents = 5;
                    this.state = 21;
                    this.nextState = 24;
                    break;
                }
                case 2: {
                    if (this.currentPlayer < this.playerCount) {
                        this.state = 38;
                        this.nextState = 39;
                        this.choices[this.currentPlayer - 1] = this.cursor;
                        ++this.currentPlayer;
                        break;
                    }
                    this.state = 35;
                    this.nextState = 39;
                    this.choices[this.currentPlayer - 1] = this.cursor;
                    this.currentPlayer = 1;
                    break;
                }
                }
                this.cursor = 0;
            }
            if ((this.keyState & 0x100) != 0x0) {
                switch (this.mode) {
                case 0: {
                    this.state = 12;
                    this.nextState = 10;
                    break;
                }
                case 1: {
                    this.state = 23;
                    this.nextState = 24;
                    break;
                }
                case 3: {
                    this.state = 12;
                    this.nextState = 10;
                    break;
                }
                }
                this.cursor = 0;
            }
        }
        this.actionPending = false;
    }
    
    private final void updateTrackSelect() {
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0) {
                // Mode 3 may browse every track; other modes stop at unlockedTracks - 1. Example:
                // with 3 tracks unlocked the cursor runs 0 to 2.
                if (this.cursor < ((this.mode == 3) ? (Resources.trackCount - 1) : (Resources.unlockedTracks - 1))) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3: {
                    this.state = 62;
                    this.nextState = 11;
                    break;
                }
                case 2: {
                    this.state = 62;
                    this.nextState = 37;
                    break;
                }
                }
                // The cursor is saved as the race track before it is reset, and lap select opens
                // next.
                this.selection = this.cursor;
                this.cursor = 0;
            }
            if ((this.keyState & 0x100) != 0x0) {
                switch (this.mode) {
                case 0:
                case 3: {
                    this.state = 10;
                    this.nextState = 11;
                    break;
                }
                case 2: {
                    this.state = 34;
                    this.nextState = 37;
                    break;
                }
                }
                this.cursor = 0;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * Does nothing, and leaves actionPending set, until the session has a player. The rank of the
     * best time is worked out again every frame, so the choices below use the current record
     * table.
     */
    private final void updateRaceResults() {
        if (this.session.player == null) {
            return;
        }
        this.result = Resources.recordRank(this.session.player.bestTime, this.selection);
        if (this.actionPending && ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0)) {
            // Mode 3 routes on the rank: 0 goes to retry screen 16, which shows the trophy for
            // rank 0, and any other value goes to the records table.
            if (3 == this.mode) {
                if (this.result == 0) {
                    this.state = 16;
                    this.nextState = 15;
                }
                else {
                    this.state = 18;
                    this.nextState = 15;
                }
            }
            else {
                switch (this.mode) {
                case 0: {
                    this.state = 16;
                    this.nextState = 15;
                    break;
                }
                case 1: {
                    // Mode 1 awards points for this finish order, saves, and marks the standings
                    // for sorting again before they are shown.
                    this.state = 32;
                    this.addPoints();
                    Resources.saveProgress();
                    this.rankingSorted = false;
                    this.nextState = 27;
                    break;
                }
                case 2: {
                    // Mode 2: each remaining player gets their own start screen; after the last
                    // player come the players' results.
                    if (this.currentPlayer >= this.playerCount) {
                        this.state = 50;
                    }
                    else {
                        this.state = 35;
                        ++this.currentPlayer;
                    }
                    this.nextState = 42;
                    break;
                }
                }
            }
            // A new record: enter the name first, then continue to the chosen state
            if (this.result >= 0 && this.result < 6) {
                // nextState takes the chosen destination, and updateNameEntry returns there once
                // the name is confirmed.
                this.nextState = this.state;
                this.state = 17;
                Resources.resetName();
            }
            this.cursor = 0;
        }
        this.actionPending = false;
    }
    
    /**
     * Any confirm returns to the main menu.
     */
    private final void updatePlayerResults() {
        if (this.actionPending && ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0)) {
            this.state = 5;
            this.nextState = 50;
            this.cursor = 0;
        }
        this.actionPending = false;
    }
    
    /**
     * In modes 1 and 2 the destination depends on how the screen was reached, read from nextState.
     * After race results (27 or 42) it goes on to records or name entry. After standings (32) or
     * player results (47) it returns to the main menu. Any other nextState leaves state unchanged.
     */
    private final void updateRetry() {
        if (this.actionPending && ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0)) {
            switch (this.mode) {
            case 0:
            case 3: {
                this.state = 18;
                this.nextState = 16;
                break;
            }
            case 1: {
                switch (this.nextState) {
                case 27: {
                    this.state = 18;
                    this.nextState = 28;
                    break;
                }
                case 32: {
                    this.state = 5;
                    this.nextState = 28;
                    break;
                }
                }
                break;
            }
            case 2: {
                switch (this.nextState) {
                case 42: {
                    this.state = 44;
                    this.nextState = 43;
                    break;
                }
                case 47: {
                    this.state = 5;
                    this.nextState = 43;
                    break;
                }
                }
                break;
            }
            }
            this.cursor = 0;
        }
        this.actionPending = false;
    }
    
    /**
     * The keypad is 4 rows of 7 keys, numbered 0 to 27 row by row. Left and right step through
     * that order, crossing row ends; up and down move by 7 and stay within bounds. Example: cursor
     * 15 is row 2, column 1, and up takes it to 8.
     */
    private final void updateNameEntry() {
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0) {
                if (this.cursor < 27) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 6) {
                    this.cursor -= 7;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < 21) {
                    this.cursor += 7;
                }
            }
            if ((this.keyState & 0x10) != 0x0) {
                // The last key of the bottom row is backspace
                if (this.nameLength <= 0 || this.cursor / 7 != 3 || this.cursor % 7 != 6) {
                    // Any other key, or backspace with nothing entered, reaches this branch;
                    // characters past the seventh are ignored.
                    if (this.nameLength < 7) {
                        Resources.nameBuffer[this.nameLength] = Resources.keypad[this.cursor / 7][this.cursor % 7];
                        ++this.nameLength;
                    }
                }
                else {
                    // Backspace shortens the name and blanks the freed slot with a space.
                    --this.nameLength;
                    Resources.nameBuffer[this.nameLength] = ' ';
                }
            }
            // Confirm returns to the stored destination. The record is inserted only if the time
            // still ranks in the top six. Mode 1 saves through saveProgress, other modes through
            // saveRecords.
            if ((this.keyState & 0x80) != 0x0) {
                this.state = this.nextState;
                final int rank;
                if ((rank = Resources.recordRank(this.session.player.bestTime, this.selection)) >= 0 && rank < 6) {
                    Resources.insertRecord(this.session.player.bestTime, rank, this.selection);
                    if (this.mode == 1) {
                        Resources.saveProgress();
                    }
                    else {
                        Resources.saveRecords();
                    }
                }
                this.cursor = 0;
                this.nameLength = 0;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * When opened from the main menu (nextState 5), left and right choose the track; after a race
     * the table stays on selection. Any key press here also raises unlockedTracks to at least 2
     * and saves it.
     */
    private final void updateRecords() {
        if (this.actionPending) {
            if (this.nextState == 5 && (this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if (Resources.unlockedTracks < 2) {
                Resources.unlockedTracks = 2;
                Resources.saveProgress();
            }
            if (this.nextState == 5 && (this.keyState & 0x2) != 0x0) {
                if (this.cursor < Resources.trackCount - 1) {
                    ++this.cursor;
                }
            }
            // Confirm from the main-menu route goes back there. After a race, modes 0 and 3 go to
            // options 19 and mode 1 back to standings. Mode 2 goes to the next player's start or,
            // after the last player, to results state 47.
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                if (this.nextState == 5) {
                    this.state = 5;
                    this.nextState = 60;
                }
                else {
                    switch (this.mode) {
                    case 0:
                    case 3: {
                        this.state = 19;
                        this.nextState = 18;
                        break;
                    }
                    case 1: {
                        this.state = 32;
                        this.nextState = 30;
                        break;
                    }
                    case 2: {
                        if (this.currentPlayer >= this.playerCount) {
                            this.state = 47;
                        }
                        else {
                            this.state = 35;
                            ++this.currentPlayer;
                        }
                        this.nextState = 45;
                        break;
                    }
                    }
                }
                this.cursor = 0;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Two rows. In modes 1 and 2 every key press forces the cursor to row 1, so only the main-menu
     * action can be confirmed there. Row 0 in modes 0 and 3 goes back to start screen 8 for
     * another race.
     */
    private final void updateOptions() {
        if (this.actionPending) {
            if ((this.keyState & 0x4) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x8) != 0x0) {
                if (this.cursor < 1) {
                    ++this.cursor;
                }
            }
            switch (this.mode) {
            case 1:
            case 2: {
                this.cursor = 1;
                break;
            }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                switch (this.cursor) {
                case 0: {
                    if (this.mode != 0 && this.mode != 3) {
                        if (this.mode == 1) {
                            this.state = 23;
                            break;
                        }
                        this.state = 34;
                        break;
                    }
                    this.state = 8;
                    break;
                }
                case 1: {
                    this.state = 5;
                    break;
                }
                }
                this.cursor = 0;
                this.nextState = 19;
            }
        }
        this.actionPending = false;
    }
    
    /**
     * A selection of 5 or more means the sixth race, index 5, is done. The season is then marked
     * finished with championshipRace 6, and if riderNames[0] is among the top three,
     * unlockedTracks rises to the tier for the difficulty. Otherwise the race index advances both
     * here and in the saved progress, and the next start screen opens.
     */
    private final void updateStandings() {
        if (this.actionPending) {
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                if (this.selection >= 5) {
                    boolean found = false;
                    for (int index = 0; index < 3; ++index) {
                        // Checks the top three of the sorted standings built by drawStandings. This
                        // relies on that sort having run, so the names are filled in.
                        if (this.playerNames[index].compareTo(Resources.riderNames[0]) == 0) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // Never lowers unlockedTracks, keeping the larger of it and the tier.
                        // Example: difficulty 1 with 3 unlocked gives 5, while 6 unlocked stays 6.
                        Resources.unlockedTracks = ((Resources.unlockedTracks < this.tiers[Resources.difficulty]) ? this.tiers[Resources.difficulty] : Resources.unlockedTracks);
                    }
                    Resources.championshipRace = 6;
                    Resources.saveProgress();
                    this.state = 33;
                    this.nextState = 32;
                }
                else {
                    ++this.selection;
                    ++Resources.championshipRace;
                    Resources.saveProgress();
                    this.state = 21;
                    this.nextState = 32;
                }
                this.cursor = 0;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Confirm opens the retry screen with nextState 49; any key press resets the cursor.
     */
    private final void updateResultsView() {
        if (this.actionPending) {
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                this.state = 48;
                this.nextState = 49;
            }
            this.cursor = 0;
        }
        this.actionPending = false;
    }
    
    /**
     * Cursor 0 to 2 gives 2 to 4 players. Confirming clears all per-player data and opens mode 2
     * track select 37.
     */
    public final void updatePlayerCountSelect() {
        if (this.actionPending) {
            if ((this.keyState & 0x1) != 0x0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            if ((this.keyState & 0x2) != 0x0) {
                if (this.cursor < 2) {
                    ++this.cursor;
                }
            }
            if ((this.keyState & 0x10) != 0x0 || (this.keyState & 0x80) != 0x0) {
                this.state = 37;
                this.nextState = 34;
                this.playerCount = this.cursor + 2;
                this.cursor = 0;
                this.clearRaceData();
            }
            if ((this.keyState & 0x100) != 0x0) {
                this.state = 7;
                this.nextState = 34;
                this.cursor = 0;
            }
            this.actionPending = false;
        }
    }
    
    /**
     * Resets the four per-player slots and starts turns again at player 1.
     */
    private final void clearRaceData() {
        this.currentPlayer = 1;
        for (int index = 0; index < 4; ++index) {
            this.playerBikes[index] = 0;
            this.choices[index] = 0;
            this.times[index] = 0L;
        }
    }
    
    private final void drawMainMenu(final Graphics g) {
        this.drawTable(g, 5);
    }
    
    /**
     * Shows up to eight lines from cursor, on a fixed 10-pixel pitch, centred vertically. Only the
     * help state fills a solid colour and draws scroll hints; the about screen draws over the
     * background image. The scroll hints use helpText's length whichever lines are passed.
     */
    public final void drawTextList(final Graphics g, final String[] lines) {
        g.setColor(10, 70, 183);
        if (this.state == 58) {
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.cursor > 0) {
                final int tx = (this.screenWidth - Resources.textWidth("Scroll Up", (byte)2)) / 2;
                Resources.drawText(g, "Scroll Up", tx, 10, (byte)3);
            }
            if (this.cursor < Resources.helpText.length - 8) {
                final int tx = (this.screenWidth - Resources.textWidth("Scroll Down", (byte)2)) / 2;
                Resources.drawText(g, "Scroll Down", tx, this.screenHeight - 10, (byte)3);
            }
        }
        final int count = (lines.length < 8) ? lines.length : 8;
        // Total height is count lines of font 3 plus the gaps that the 10-pixel pitch leaves
        // between them, which comes to 10 * (count - 1) plus one font height. Example: font height
        // 8 and 8 lines give 64 + 14 = 78.
        final int blockHeight = Resources.fontHeight(3) * count + (10 - Resources.fontHeight(3)) * (count - 1);
        final int top = (this.screenHeight - blockHeight) / 2;
        // line indexes the text and row the slot on screen.
        for (int line = this.cursor, row = 0; line < this.cursor + count; ++line, ++row) {
            final int tx2 = (this.screenWidth - Resources.textWidth(lines[line], (byte)2)) / 2;
            Resources.drawText(g, lines[line], tx2, top + row * 10, (byte)2);
        }
        this.drawSoftKeyLeft(g);
    }
    
    /**
     * Heading texts[0] above the rows of menu 0.
     */
    private final void drawSoundMenu(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[0], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[0], tx, 40, (byte)0);
        this.drawTable(g, 0);
        this.drawSoftKeyLeft(g);
    }
    
    private final void drawModeMenu(final Graphics g) {
        this.drawTable(g, 6);
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    private final void drawSetup(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[21], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[21], tx, 45, (byte)0);
        this.drawTable(g, 7);
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * In mode 1 the track name and picture are shown, with the prompt 5 pixels below the picture;
     * other modes centre the prompt vertically. Mode 2 adds the player label at y 45. The right
     * soft key appears only in modes 1 and 2, where startRace waits for a key.
     */
    private final void drawStart(final Graphics g) {
        int tx = 0;
        int ty = 0;
        if (this.mode == 1) {
            tx = (this.screenWidth - Resources.textWidth(Resources.trackNames[this.selection], (byte)0)) / 2;
            Resources.drawText(g, Resources.trackNames[this.selection], tx, 45, (byte)0);
            tx = (this.screenWidth - Resources.trackImages.frameWidth[this.selection]) / 2;
            Resources.trackImages.drawFrame(g, this.selection, tx, 55);
            ty = 55 + (Resources.trackImages.frameHeight[this.selection] + 5);
        }
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[1], (byte)0)) / 2;
        if (this.mode != 1) {
            ty = (this.screenHeight - Resources.fontHeight(0)) / 2;
        }
        Resources.drawText(g, Resources.texts[1], tx, ty, (byte)0);
        ty += 10;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[2], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[2], tx, ty, (byte)0);
        if (this.mode == 2) {
            tx = (this.screenWidth - Resources.textWidth(Resources.texts[3] + this.currentPlayer, (byte)0)) / 2;
            Resources.drawText(g, Resources.texts[3] + this.currentPlayer, tx, 45, (byte)0);
        }
        if (this.mode == 1 || this.mode == 2) {
            this.drawSoftKeyRight(g);
        }
    }
    
    private final void drawRaceMenu(final Graphics g, final int index) {
        this.drawTable(g, index);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Shows the bike's name, its picture with arrows 10 pixels either side, and four stat rows of
     * label and value, 8 pixels apart, below it. In mode 2 the texts[3] label plus the player
     * number is drawn at mid-height.
     */
    private final void drawBikeSelect(final Graphics g) {
        int tx = (this.screenWidth - Resources.textWidth(Resources.bikeNames[this.cursor], (byte)0)) / 2;
        int ty = Resources.originY + 45;
        Resources.drawText(g, Resources.bikeNames[this.cursor], tx, ty, (byte)0);
        tx = (this.screenWidth - Resources.bikeImages.frameWidth[this.cursor]) / 2;
        ty += 40;
        Resources.bikeImages.drawFrame(g, this.cursor, tx, ty);
        Resources.arrows.drawFrameCentered(g, 0, tx - 10, ty + Resources.bikeImages.frameHeight[this.cursor] / 2);
        Resources.arrows.drawFrameCentered(g, 1, tx + Resources.bikeImages.frameWidth[this.cursor] + 10, ty + Resources.bikeImages.frameHeight[this.cursor] / 2);
        tx -= 10;
        int my = ty + (Resources.bikeImages.frameHeight[this.cursor] + 15);
        for (int j = 0; j < 4; ++j) {
            Resources.drawText(g, Resources.statLabels[2][j], tx, my + j * 8, (byte)2);
            Resources.drawText(g, Resources.bikeStats[j][this.cursor], tx + 30, my + j * 8, (byte)2);
        }
        if (this.mode != 2 || this.currentPlayer == 1) {
            this.drawSoftKeyLeft(g);
        }
        if (this.mode == 2) {
            tx = (this.screenWidth - Resources.textWidth(Resources.texts[3], (byte)1)) / 2;
            Resources.drawText(g, Resources.texts[3] + this.currentPlayer, tx, this.screenHeight / 2, (byte)1);
        }
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Shows the setup picture, four stat labels, and a three-by-four grid of bar images 10 pixels
     * apart across and 8 down. Column 2 of row 1 is left out, so eleven bars are drawn.
     */
    private final void drawEngineSelect(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[4], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[4], tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.setupImage.getWidth()) / 2;
        g.drawImage(Resources.setupImage, tx, 65, 20);
        int ty = 65 + (Resources.setupImage.getHeight() + 15);
        for (int row = 0; row < 4; ++row) {
            Resources.drawText(g, Resources.statLabels[0][row], tx, ty + row * 8 + 5, (byte)2);
        }
        tx += Resources.textWidth(Resources.statLabels[0][1], (byte)2) + 5;
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < 4; ++k) {
                if (j != 2 || k != 1) {
                    g.drawImage(Resources.barImage, tx + j * 10, ty + k * 8 + 5, 20);
                }
            }
        }
        if (this.mode != 2) {
            this.drawSoftKeyLeft(g);
        }
        if (this.mode == 2) {
            tx = (this.screenWidth - Resources.textWidth(Resources.texts[3], (byte)1)) / 2;
            Resources.drawText(g, Resources.texts[3] + this.currentPlayer, tx, Resources.originY + 30, (byte)1);
        }
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Draws the track under the cursor with arrows either side. The arrows' centre y is 85 plus
     * half the sum of the picture and arrow heights.
     */
    private final void drawTrackSelect(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.trackNames[this.cursor], (byte)0)) / 2;
        Resources.drawText(g, Resources.trackNames[this.cursor], tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.trackImages.frameWidth[this.cursor]) / 2;
        Resources.trackImages.drawFrame(g, this.cursor, tx, 85);
        final int ty = 85 + (Resources.trackImages.frameHeight[this.cursor] + Resources.arrows.frameHeight[0]) / 2;
        Resources.arrows.drawFrameCentered(g, 0, tx - Resources.arrows.frameWidth[0] - 5, ty);
        Resources.arrows.drawFrameCentered(g, 1, tx + Resources.trackImages.frameWidth[this.cursor] + 10, ty);
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    private final void drawOpponentSelect(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[5], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[5], tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[6], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[6], tx, 55, (byte)0);
        tx = this.screenHeight / 2;
        final int dx = (this.screenWidth - Resources.textWidth("0", (byte)1)) / 2;
        Resources.drawText(g, String.valueOf((this.mode != 1) ? (this.cursor + 1) : 5), dx, tx, (byte)1);
        tx += 4;
        if (this.mode != 1) {
            Resources.arrows.drawFrameCentered(g, 0, dx - 15, tx);
            Resources.arrows.drawFrameCentered(g, 1, dx + Resources.textWidth("0", (byte)1) + 15, tx);
        }
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * One row per rider in finishing order. Each time is formatted into the shared
     * Resources.timeBuffer just before its row is drawn, so the buffer is reused from row to row.
     */
    private final void drawRaceResults(final Graphics g) {
        int tx;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[7], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[7], tx, 45, (byte)0);
        for (int pos = 0; pos < Resources.finishOrder.size(); ++pos) {
            final Sprite s = (Sprite) Resources.finishOrder.elementAt(pos);
            Resources.formatTime(s.finishMs, Resources.timeBuffer);
            this.drawNameRow(g, pos, Resources.riderNames[s.riderIndex], Resources.timeBuffer);
        }
        this.drawSoftKeyRight(g);
    }
    
    /**
     * One row per player, reading times and bike indexes slot by slot.
     */
    private final void drawPlayerResults(final Graphics g) {
        final int tx = (this.screenWidth - Resources.textWidth("PP RESULTS", (byte)0)) / 2;
        Resources.drawText(g, "PP RESULTS", tx, 45, (byte)0);
        for (int pos = 0; pos < this.playerCount; ++pos) {
            Resources.formatTime(this.times[pos], Resources.timeBuffer);
            this.drawNameRow(g, pos, Resources.bikeNames[this.playerBikes[pos]], Resources.timeBuffer);
        }
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Left x that centres s in the given font. Example: a 176-pixel screen and 40-pixel text give
     * 68.
     */
    public final int centerX(final String s, final int font) {
        return (this.screenWidth - Resources.textWidth(s, (byte)font)) / 2;
    }
    
    /**
     * Chooses between the trophy and TRY AGAIN. The trophy shows in mode 3 with rank 0, in mode 0
     * with the player first in finishOrder, or in mode 1 with six tracks and riderNames[0] at the
     * top of the standings. States 33 and 48 add texts[9] under the trophy, and states 28 and 43
     * add texts[10] at y 100.
     */
    private final void drawRetry(final Graphics g) {
        boolean continuing = false;
        if (this.mode == 3 && this.result == 0) {
            continuing = true;
        }
        if (this.mode == 0 && Resources.finishOrder.elementAt(0).equals(this.session.player)) {
            continuing = true;
        }
        // compareTo needs playerNames[0] filled, which drawStandings does on its first sort.
        if (Resources.trackCount == 6 && this.mode == 1 && this.playerNames[0].compareTo(Resources.riderNames[0]) == 0) {
            continuing = true;
        }
        if (continuing) {
            int tx = this.centerX(Resources.texts[8], 0);
            Resources.drawText(g, Resources.texts[8], tx, 45, (byte)0);
            tx = (this.screenWidth - Resources.trophyImage.getWidth()) / 2;
            int ty = (this.screenHeight - Resources.trophyImage.getHeight()) / 2;
            g.drawImage(Resources.trophyImage, tx, ty, 20);
            if (this.state == 33 || this.state == 48) {
                tx = this.centerX(Resources.texts[9], 1);
                ty += Resources.trophyImage.getHeight() + 15;
                Resources.drawText(g, Resources.texts[9], tx, ty, (byte)1);
            }
            if (this.state == 28 || this.state == 43) {
                tx = this.centerX(Resources.texts[10], 1);
                Resources.drawText(g, Resources.texts[10], tx, 100, (byte)1);
            }
        }
        else {
            Resources.drawText(g, "TRY AGAIN", this.centerX("TRY AGAIN", 1), this.screenHeight / 2, (byte)1);
        }
        this.drawSoftKeyRight(g);
    }
    
    /**
     * The 88-pixel red box shows the first 10 characters of nameBuffer. The highlight square sits
     * 12 pixels per column across and 12 per row below y 105, under the white keypad drawn over
     * it.
     */
    private final void drawNameEntry(final Graphics g) {
        int tx = 0;
        tx = this.centerX(Resources.texts[11], 0);
        Resources.drawText(g, Resources.texts[11], tx, 45, (byte)0);
        tx = (this.screenWidth - 88) / 2;
        g.setColor(255, 0, 0);
        g.fillRoundRect(tx, 75, 88, 12, 4, 4);
        Resources.drawChars(g, Resources.nameBuffer, 0, 10, tx + 10, 77, (byte)0);
        g.setColor(255, 0, 0);
        g.fillRoundRect(tx + this.cursor % 7 * 12, 105 + this.cursor / 7 * 12, 10, 10, 4, 4);
        g.setColor(255, 255, 255);
        this.drawKeypad(g, tx, 105);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Six rows of name and time for the track. A slot stored as -1 shows as a zero time. Rows
     * start at y 85 and step down by 10.
     */
    private final void drawRecords(final Graphics g) {
        // Browsing records from the main menu lets the cursor pick the track
        final boolean browsing = this.nextState == 5;
        int tx = 0;
        tx = this.centerX(Resources.texts[12], 0);
        Resources.drawText(g, Resources.texts[12], tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.textWidth(Resources.trackNames[browsing ? this.cursor : this.selection], (byte)0)) / 2;
        Resources.drawText(g, Resources.trackNames[browsing ? this.cursor : this.selection], tx, 55, (byte)0);
        if (browsing) {
            Resources.arrows.drawFrame(g, 1, tx + Resources.textWidth(Resources.trackNames[browsing ? this.cursor : this.selection], (byte)0) + 6, 53);
            Resources.arrows.drawFrame(g, 0, tx - 15, 53);
        }
        for (int row = 0; row < 6; ++row) {
            Resources.drawText(g, String.valueOf(row + 1) + "  " + Resources.recordNames[browsing ? this.cursor : this.selection][row], 60, 75 + row * 10 + 10, (byte)3);
            Resources.formatTime((Resources.recordTimes[browsing ? this.cursor : this.selection][row] == -1L) ? 0L : Resources.recordTimes[browsing ? this.cursor : this.selection][row], Resources.timeBuffer);
            Resources.drawChars(g, Resources.timeBuffer, 0, Resources.timeBuffer.length, 110, 75 + row * 10 + 10, (byte)3);
        }
        this.drawSoftKeyRight(g);
    }
    
    private final void drawOptions(final Graphics g) {
        final int tx = (this.screenWidth - Resources.textWidth(Resources.texts[13], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[13], tx, 45, (byte)0);
        this.drawTable(g, 19);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Sorts at most once per rankingSorted. Points and names are copied, then sorted together,
     * highest first, by swapping pairs so names stay with their points. One row per session rider
     * follows, and errors are printed rather than thrown.
     */
    private final void drawStandings(final Graphics g) {
        try {
            int tx = (this.screenWidth - Resources.textWidth(Resources.texts[14], (byte)0)) / 2;
            Resources.drawText(g, Resources.texts[14], tx, 45, (byte)0);
            tx = (this.screenWidth - Resources.textWidth(Resources.texts[15], (byte)0)) / 2;
            Resources.drawText(g, Resources.texts[15], tx, 55, (byte)0);
            if (!this.rankingSorted) {
                System.arraycopy(Resources.championshipPoints, 0, this.ranking, 0, 6);
                System.arraycopy(Resources.riderNames, 0, this.playerNames, 0, 6);
                for (int a = 0; a < 5; ++a) {
                    for (int b = a + 1; b < 6; ++b) {
                        if (this.ranking[a] < this.ranking[b]) {
                            final short piece = this.ranking[a];
                            this.ranking[a] = this.ranking[b];
                            this.ranking[b] = piece;
                            final String name = this.playerNames[a];
                            this.playerNames[a] = this.playerNames[b];
                            this.playerNames[b] = name;
                        }
                    }
                }
                this.rankingSorted = true;
            }
            for (int pos = 0; pos < this.session.riders.length; ++pos) {
                this.drawScoreRow(g, pos + 1, this.playerNames[pos], this.ranking[pos]);
            }
            this.drawSoftKeyRight(g);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final void drawLeaderboard(final Graphics g) {
        // Sorts times in descending order and moves the bikes with them; it stops after the first pass
        // that makes no swap.
        int s = this.times.length - 1;
        boolean swapped;
        do {
            swapped = false;
            for (int k = 0; k < s; ++k) {
                if (this.times[k] < this.times[k + 1]) {
                    swapped = true;
                    long piece = this.times[k];
                    this.times[k] = this.times[k + 1];
                    this.times[k + 1] = piece;
                    int bike = this.playerBikes[k];
                    this.playerBikes[k] = this.playerBikes[k + 1];
                    this.playerBikes[k + 1] = bike;
                }
            }
            --s;
        } while (swapped);
        // Shows opponents + 1 rows. times has 4 slots, so opponents must stay at 3 or below here.
        for (int k = 0; k < this.opponents + 1; ++k) {
            Resources.formatTime(this.times[k], Resources.timeBuffer);
            this.drawNameRow(g, k, Resources.bikeNames[this.playerBikes[k]], Resources.timeBuffer);
        }
        this.drawSoftKeyRight(g);
    }
    
    private final void drawPlayerCountSelect(final Graphics g) {
        int tx = 0;
        int ty = 0;
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[5], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[5], tx, 45, (byte)0);
        tx = (this.screenWidth - Resources.textWidth(Resources.texts[16], (byte)0)) / 2;
        Resources.drawText(g, Resources.texts[16], tx, 55, (byte)0);
        tx = (this.screenWidth - Resources.textWidth("0", (byte)0)) / 2;
        ty = this.screenHeight / 2;
        Resources.drawText(g, "" + (this.cursor + 2), tx, ty, (byte)1);
        ty += 4;
        tx = (this.screenWidth - Resources.textWidth("0", (byte)1)) / 2;
        Resources.arrows.drawFrameCentered(g, 0, tx - 15, ty);
        Resources.arrows.drawFrameCentered(g, 1, tx + Resources.textWidth("0", (byte)1) + 15, ty);
        this.drawSoftKeyLeft(g);
        this.drawSoftKeyRight(g);
    }
    
    /**
     * Draws 4 rows of 7 rounded keys on a 12-pixel pitch. The bottom-right key shows '<' for
     * backspace and the key before it a space; the rest come from Resources.keypad.
     */
    private final void drawKeypad(final Graphics g, final int keyX, final int keyY) {
        g.setColor(255, 255, 255);
        for (int row = 0; row < 4; ++row) {
            for (int k = 0; k < 7; ++k) {
                g.drawRoundRect(keyX + k * 12, keyY + row * 12, 10, 10, 4, 4);
                if (row == 3 && k == 6) {
                    g.drawChar('<', keyX + k * 12 + 3, keyY + row * 12, 20);
                }
                else if (row == 3 && k == 5) {
                    g.drawChar(' ', keyX + k * 12 + 3, keyY + row * 12 + 3, 20);
                }
                else {
                    Resources.drawChar(g, Resources.keypad[row][k], keyX + k * 12 + 3, keyY + row * 12 + 3, (byte)2);
                }
            }
        }
    }
    
    /**
     * pos is 0-based: the bar's y is 85 + 10 * (pos - 1), so the first row sits at 75 and each
     * later one 10 lower. The number shown is pos + 1, and the time uses its first 8 characters.
     */
    private final void drawNameRow(final Graphics g, final int pos, final String name, final char[] time) {
        g.setColor(0, 0, 105);
        final int tx = (this.screenWidth - 88) / 2;
        g.fillRoundRect(tx, 85 + 10 * (pos - 1), 88, 8, 8, 8);
        Resources.drawText(g, String.valueOf(pos + 1), tx + 2, 87 + 10 * (pos - 1), (byte)2);
        Resources.drawText(g, name, tx + 8, 87 + 10 * (pos - 1), (byte)2);
        Resources.drawChars(g, time, 0, 8, tx + 52, 87 + 10 * (pos - 1), (byte)2);
    }
    
    /**
     * Unlike drawNameRow, pos is 1-based here and printed as it is, so pos 1 sits at y 85.
     */
    private final void drawScoreRow(final Graphics g, final int pos, final String name, final int time) {
        g.setColor(0, 0, 105);
        final int tx = (this.screenWidth - 88) / 2;
        g.fillRoundRect(tx - 2, 85 + 10 * (pos - 1), 88, 8, 8, 8);
        Resources.drawText(g, String.valueOf(pos), tx + 8, 85 + 10 * (pos - 1), (byte)2);
        Resources.drawText(g, name, tx + 22, 85 + 10 * (pos - 1), (byte)2);
        Resources.drawText(g, String.valueOf(time), tx + 68, 85 + 10 * (pos - 1), (byte)2);
    }
    
    /**
     * Adds pointsTable[place] to each rider's championship total by riderIndex; for example, the
     * second finisher gains 7. finishOrder may hold at most six riders, the length of the table.
     */
    private final void addPoints() {
        for (int index = Resources.finishOrder.size(), pos = 0; pos < index; ++pos) {
            final Sprite s = (Sprite) Resources.finishOrder.elementAt(pos);
            Resources.championshipPoints[s.riderIndex] += GameScreen.pointsTable[pos];
        }
    }
    
    /**
     * Centres the menu block vertically and each item horizontally, drawing the cursor's row in
     * font 1 and skipping null items. Example: font height 8 and 4 items give 31 + 30 = 61 for dy,
     * so on a 208-pixel screen sy is 73 and the items land at 78, 94, 110 and 126.
     */
    public final void drawTable(final Graphics g, final int menu) {
        int dy = Resources.fontHeight(0) * Resources.menus[menu].length - 1;
        dy += 10 * (Resources.menus[menu].length - 1);
        int sy = (this.screenHeight - dy) / 2;
        for (int item = 0; item < Resources.menus[menu].length; ++item) {
            int font = 0;
            final int tx = (this.screenWidth - Resources.textWidth(Resources.menus[menu][item], (byte)0)) / 2;
            // The selected item is drawn in the highlight font
            if (this.cursor == item) {
                font = 1;
            }
            if (Resources.menus[menu][item] != null) {
                switch (font) {
                case 0: {
                    Resources.drawText(g, Resources.menus[menu][item], tx, 5 + sy + item * 16, (byte)font);
                    break;
                }
                case 1: {
                    Resources.drawText(g, Resources.menus[menu][item], tx, 5 + sy + item * 16, (byte)font);
                    break;
                }
                }
            }
        }
        // Restores a full-screen clip for whatever draws next.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Right soft-key label texts[18], right-aligned 5 pixels from the edge and 14 above the
     * bottom.
     */
    private final void drawSoftKeyRight(final Graphics g) {
        Resources.drawText(g, Resources.texts[18], this.screenWidth - Resources.textWidth(Resources.texts[18], (byte)0) - 5, this.screenHeight - 14, (byte)0);
    }
    
    /**
     * Left soft-key label texts[19], 5 pixels from the left edge at the same height as the right
     * one.
     */
    private final void drawSoftKeyLeft(final Graphics g) {
        Resources.drawText(g, Resources.texts[19], 5, this.screenHeight - 14, (byte)0);
    }
    
    /**
     * Requests garbage collection before the reset. A failing reset is printed, and loading still
     * moves on to loadTarget.
     */
    private final void resetSession() {
        try {
            System.gc();
            this.session.reset();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * One race frame: advance the session, then paint it into the back buffer with 5 and 10 passed
     * as the position.
     */
    private final void drawGameView(final Graphics graphics) {
        this.session.update();
        this.session.paint(graphics, 5, 10);
    }
    
    /**
     * Sleeps the loop thread; an interrupt is printed and ends the wait early.
     */
    private final void pauseFor(final int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * repaint queues a paint and serviceRepaints blocks until it has run, so the buffer is copied
     * to the display before the loop draws the next frame into it.
     */
    private final void flushFrame() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Copies the back buffer with anchor 20, TOP | LEFT; all drawing happens on the loop thread.
     */
    protected final void paint(final Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, 20);
    }
    
    /**
     * Game actions are tried first so each device's own mapping applies. getGameAction throws
     * IllegalArgumentException for codes it does not recognise, which leaves code 0. Unmapped
     * codes then reach the raw switch: number keys 4, 6, 2, 8, 5, 7 and 9 set the same bits as the
     * directions, fire and C/D, and codes -6 and -7 set 0x100 and 0x80.
     */
    protected final void keyPressed(final int key_code) {
        int code = 0;
        try {
            code = this.getGameAction(key_code);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        switch (code) {
        case LEFT: {
            this.keyState |= 0x1;
            break;
        }
        case RIGHT: {
            this.keyState |= 0x2;
            break;
        }
        case UP: {
            this.keyState |= 0x4;
            break;
        }
        case DOWN: {
            this.keyState |= 0x8;
            break;
        }
        case FIRE: {
            this.keyState |= 0x10;
            break;
        }
        case GAME_C: {
            this.keyState |= 0x20;
            break;
        }
        case GAME_D: {
            this.keyState |= 0x40;
            break;
        }
        default: {
            switch (key_code) {
            case KEY_NUM4: {
                this.keyState |= 0x1;
                break;
            }
            case KEY_NUM6: {
                this.keyState |= 0x2;
                break;
            }
            case KEY_NUM2: {
                this.keyState |= 0x4;
                break;
            }
            case KEY_NUM8: {
                this.keyState |= 0x8;
                break;
            }
            case KEY_NUM5: {
                this.keyState |= 0x10;
                break;
            }
            case KEY_NUM7: {
                this.keyState |= 0x20;
                break;
            }
            case KEY_NUM9: {
                this.keyState |= 0x40;
                break;
            }
            case -6: {
                this.keyState |= 0x100;
                break;
            }
            case -7: {
                this.keyState |= 0x80;
                break;
            }
            }
            break;
        }
        }
        // Set for every key, even one that sets no bit; the update methods clear it after one use.
        this.actionPending = true;
    }
    
    /**
     * Mirrors keyPressed, clearing the same bit for each code.
     */
    protected final void keyReleased(final int key_code) {
        int code = 0;
        try {
            code = this.getGameAction(key_code);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        switch (code) {
        case LEFT: {
            this.keyState &= ~0x1;
            break;
        }
        case RIGHT: {
            this.keyState &= ~0x2;
            break;
        }
        case UP: {
            this.keyState &= ~0x4;
            break;
        }
        case DOWN: {
            this.keyState &= ~0x8;
            break;
        }
        case FIRE: {
            this.keyState &= ~0x10;
            break;
        }
        case GAME_C: {
            this.keyState &= ~0x20;
            break;
        }
        case GAME_D: {
            this.keyState &= ~0x40;
            break;
        }
        default: {
            switch (key_code) {
            case KEY_NUM4: {
                this.keyState &= ~0x1;
                break;
            }
            case KEY_NUM6: {
                this.keyState &= ~0x2;
                break;
            }
            case KEY_NUM2: {
                this.keyState &= ~0x4;
                break;
            }
            case KEY_NUM8: {
                this.keyState &= ~0x8;
                break;
            }
            case KEY_NUM5: {
                this.keyState &= ~0x10;
                break;
            }
            case KEY_NUM7: {
                this.keyState &= ~0x20;
                break;
            }
            case KEY_NUM9: {
                this.keyState &= ~0x40;
                break;
            }
            case -6: {
                this.keyState &= ~0x100;
                break;
            }
            case -7: {
                this.keyState &= ~0x80;
                break;
            }
            }
            break;
        }
        }
        // Releasing any key cancels an action not yet taken, even while another key is still held.
        this.actionPending = false;
    }
    
    /**
     * Undoes pauseGame or a hide: the interrupted state comes back from nextState, and its own
     * nextState from resumeNextState. Called without a matching pause, it moves to whatever
     * nextState holds.
     */
    public final void restoreState() {
        this.state = this.nextState;
        this.nextState = this.resumeNextState;
    }
    
    /**
     * Parks the current screen as a hide does, but in state 1, which the loop neither draws nor
     * updates. Audio and resumable are left alone.
     */
    public final void pauseGame() {
        if (!this.session.paused) {
            this.session.paused = true;
            this.session.pauseStart = System.currentTimeMillis();
        }
        this.resumeNextState = this.nextState;
        this.nextState = this.state;
        this.state = 1;
    }
    
    /**
     * State 0 makes the loop stop and call the MIDlet's exitGame on its next pass.
     */
    public final void exitGame() {
        this.state = 0;
    }
    
    /**
     * Back to defaults: one opponent, mode 0 and track 0.
     */
    public final void resetSelections() {
        this.opponents = 1;
        this.mode = 0;
        this.selection = 0;
    }
}
