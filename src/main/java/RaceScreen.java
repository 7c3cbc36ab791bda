/*
 * Runs one race. reset builds the rider sprites and AI controllers for the selected level. Each
 * frame, update advances timing, steering, rider motion, ordering, collisions and the camera, and
 * paint draws the scrolled track, the riders, the HUD and the start countdown. The track
 * background lives in GameScreen's two off-screen buffers: when the camera moves, redrawBuffer
 * copies the current buffer, shifted, into the other one, tiles only the newly exposed strips and
 * swaps them. riders keeps fixed indices, with the player at 0, while ridersSorted is re-sorted by
 * globalPos each frame and supplies each rider's rank.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScreen
{
    public GameScreen owner;
    
    public int width;
    
    public int height;
    
    /**
     * Top-left corner of the visible view in map pixels, set by updateCamera.
     */
    public int cameraX = 0;
    
    public int cameraY = 0;
    
    /**
     * Camera position that the buffer at bufferIndex was drawn for; paint redraws the buffer
     * whenever cameraX or cameraY differs from it.
     */
    private int lastCameraX = 0;
    
    private int lastCameraY = 0;
    
    /**
     * Which of the owner's two buffers holds the current background; redrawBuffer flips it between
     * 0 and 1.
     */
    private int bufferIndex = -1;
    
    public Sprite player;
    
    public Sprite[] ridersSorted;
    
    public int firstAiIndex;
    
    public Sprite[] riders;
    
    /**
     * Indexed like riders; slot 0, the player, gets no controller and stays null.
     */
    public RiderAi[] aiControllers;
    
    public static long startTime = 0L;
    
    /**
     * 0 while the start countdown runs, 1 while racing.
     */
    public int state = 0;
    
    /**
     * Decremented once per paint in state 0, and countdown / 10 is the digit shown. Starting from
     * 51, 5 shows for one paint, then 4 down to 1 for ten paints each, then the start message for
     * ten paints, and the race begins on the paint after it reaches 0.
     */
    int countdown = 51;
    
    public int focusIndex = 0;    
    
    /**
     * Camera lead in pixels along the focus rider's heading, horizontal and vertical; see
     * updateCamera.
     */
    public static final long lookAheadX = FixedMath.fromInt(30L);    
    
    public static final long lookAheadY = FixedMath.fromInt(25L);
    
    /**
     * update ends the race when this equals the number of riders.
     */
    int readyCount = 0;
    
    /**
     * Latest RaceScreen, read by RiderAi to reach the player and ridersSorted.
     */
    public static RaceScreen instance;
    
    /**
     * Race time in milliseconds with paused time excluded, shown on the HUD.
     */
    public long elapsed;
    public int frameCount;
    
    /**
     * Largest camera position that keeps the view inside the map; reset recomputes it as map size
     * minus view size.
     */
    public static int maxCameraX = 10000;
    
    public static int maxCameraY = 10000;
    
    private static int hudBaseX = 0;
    private static int hudBaseY = 0;
    private static int lapLabelX = 0;
    private static int lapLabelY = 0;
    private static int speedLabelX = 0;
    private static int speedLabelY = 0;
    private static int barX = 0;
    private static int barY = 0;
    private static int posLabelX = 0;
    private static int posLabelY = 0;
    private static int counterX = 0;
    private static int rightEdge = 0;
    private static int counterTextX = 0;
    private static int counterTextY = 0;
    private static int posTextX = 0;
    private static int posTextY = 0;
    
    /**
     * Number of riders ahead of the focus rider by globalPos, 0 for the leader; updateCamera
     * computes it and drawHud shows it.
     */
    private static int placing;
    
    int overlayX = 0;
    int overlayY = 0;
    
    /**
     * Heading angle the camera last adopted. updateCamera replaces it only when the heading has
     * moved by more than PI/16, which keeps the lead from jittering.
     */
    long smoothedTime = 0;
    
    /**
     * Positions 5 and 7 are overwritten with '0' plus a value, so each value is written as a
     * single character.
     */
    private static char[] lapTemplate =  {'L', 'A', 'P', ':', ' ', ' ', '/', ' '};
    private static char[] posTemplate =  {'P', 'O', 'S', ':', ' ', ' ', '/', ' '};
    
    public RaceScreen(int width, int height, GameScreen owner)
    {
        this.owner = owner;
        this.height = height;
        this.width = width;
        this.bufferIndex = 0;
        instance = this;
        Resources.finishOrder.removeAllElements();
    }

    public final void reset()
    {
        Resources.finishOrder.removeAllElements();
        this.countdown = 51;
        this.state = 0;
        // Level data and Track.init must come before the rider loop, because rider data, start
        // positions and the Track.spacing read in the RiderAi constructor depend on them.
        Resources.loadLevel(Resources.levels[this.owner.selection]);
        Track.init();
        Sprite.spawnSide = 0;
        this.frameCount = 0;
        this.firstAiIndex = 1;

        final int count;
        // Rider count is opponents + 1: the player at index 0 plus one AI rider per opponent.
        this.ridersSorted = new Sprite[count = this.owner.opponents + 1];
        this.riders = new Sprite[count];
        this.aiControllers = new RiderAi[count];
        this.player = new Sprite(Resources.riderData[0], 0, false, true, 0);
        this.riders[0] = this.player;
        this.riders[0].tickCount = 0;
        int index;
        if(this.owner.opponents > 0)
        {
            this.riders[index = this.firstAiIndex] = new Sprite(Resources.riderData[index], index, true, false, index);
            this.riders[index].tickCount = 0;
        }

        for(index = this.firstAiIndex + 1; index < count; ++index)
        {
            // The fourth Sprite argument is true only for the player and for the rider at index 4.
            this.riders[index] = new Sprite(Resources.riderData[index], index, true, index <= 3?false:index == 4, index);
            this.riders[index].tickCount = 0;
        }

        System.arraycopy(this.riders, 0, this.ridersSorted, 0, count);

        for(index = this.firstAiIndex; index < count; ++index)
        {
            this.aiControllers[index] = new RiderAi(this.riders[index]);
        }

        this.readyCount = 0;

        // Each rider takes its index's column of startPositions, so that table and riderData need
        // at least opponents + 1 entries.
        for(index = 0; index < count; ++index)
        {
            this.riders[index].reset(Resources.startPositions[0][index], Resources.startPositions[1][index], (byte)2);
            this.riders[index].resetProgress();
        }

        this.updateCamera();
        // forces a full buffer redraw on the first paint
        this.lastCameraX = this.cameraX + this.width;
        this.lastCameraY = this.cameraY;
        maxCameraX = Resources.mapColumns * Resources.tileWidth - this.width;
        maxCameraY = Resources.mapRows * Resources.tileHeight - this.height;
        this.initHudLayout();
    }

    /**
     * Stamps a brake frame at each braking rider that is not sparking. redrawBuffer calls this on
     * the background buffer before copying it, so the marks stay in the scrolled background
     * instead of being repainted each frame. The -5/-10 shift matches the offset updateCamera
     * applies to rider positions.
     */
    public final void drawRiders(Graphics g)
    {
        for(int index = 0; index < this.riders.length; ++index)
        {
            if(this.riders[index].braking && this.riders[index].sparking == 0)
            {
                Resources.brakeSheet.drawFrameCentered(g, Resources.brakeFrames[this.riders[index].frame], this.riders[index].screenX - 5, this.riders[index].screenY - 10);
            }
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        // Only a camera move triggers redrawBuffer; otherwise the existing buffer is drawn as it
        // is.
        if(this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY)
        {
            this.redrawBuffer();
        }

        g.setClip(x, y, this.width, this.height);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(this.owner.buffers[this.bufferIndex], x, y, 20);
        // Riders paint in map coordinates, and before each rider the clip is set to the view
        // shifted by the same 5, 10 offset.
        g.translate(-this.cameraX, -this.cameraY);
        for(int index = 0; index < this.riders.length; ++index)
        {
            g.setClip(this.cameraX + 5, this.cameraY + 10, this.width, this.height);
            this.riders[index].paint(g);
        }
        g.translate(this.cameraX, this.cameraY);
        this.drawHud(g);

        if(this.state == 0)
        {
            if(this.countdown > 0)
            {
                --this.countdown;
                if(this.countdown / 10 != 0)
                {
                    g.setClip(0, 0, this.width, this.height);
                    Resources.drawText(g, this.countdown / 10 + "", this.width / 2, 55, (byte)0);
                }
                else
                {
                    Resources.drawText(g, Resources.messages[3], this.width / 2, 55, (byte)1);
                }
            }
            else
            {
                this.state = 1;
            }

            // startTime is refreshed on every countdown paint, including the one that switches to
            // state 1, so elapsed counts from the first racing frame.
            startTime = System.currentTimeMillis();
            this.elapsed = 0L;
        }
    }

    final void initHudLayout()
    {
        hudBaseX = 0;
        hudBaseY = 0;
        lapLabelX = hudBaseX + 91;
        lapLabelY = hudBaseY + 13;
        speedLabelX = hudBaseX + 10;
        speedLabelY = hudBaseY + 13;
        barX = hudBaseX + 43;
        barY = hudBaseY + 2;
        posLabelX = hudBaseX + 73;
        posLabelY = speedLabelY;
        counterX = 0;
        rightEdge = this.owner.screenHeight;
        counterTextX = counterX + 9;
        counterTextY = rightEdge - 8;
        posTextX = 70;
        posTextY = counterTextY;
        this.overlayX = (this.width - Resources.overlaySheet.frameWidth[0]) / 2;
        this.overlayY = (this.height - Resources.overlaySheet.frameHeight[0]) / 2;
    }

    public final void drawHud(Graphics g)
    {
        // Speed reads 0 during the countdown.
        int speed = this.state != 0?(int)FixedMath.toInt(this.riders[this.focusIndex].velocity):0;
        int maxSpeed = (int)FixedMath.toInt(this.riders[this.focusIndex].topSpeed);
        // The floor of 6 keeps step = maxSpeed / 6 at least 1 for the gear division.
        if(maxSpeed < 6)
        {
            maxSpeed = 6;
        }

        int step = maxSpeed / 6;
        g.setClip(0, 0, this.width + 10, this.height + 20);
        g.drawImage(Resources.hudImage, 0, 0, 20);
        // Speed is scaled so top speed reads 340. With topSpeed 12 and speed 8 this shows 226,
        // fills 83 * 8 / 12 = 55 pixels of the bar, and gives step 2 and gear 4, drawn as 5.
        Resources.formatNumber(speed * 340 / maxSpeed, Resources.timeBuffer);
        Resources.drawChars(g, Resources.timeBuffer, 5, 3, speedLabelX, speedLabelY, (byte)2);
        Resources.formatTime(this.elapsed, Resources.timeBuffer);
        Resources.drawChars(g, Resources.timeBuffer, 0, 8, lapLabelX, lapLabelY, (byte)2);
        g.setClip(barX, barY, 83 * speed / maxSpeed, 27);
        g.drawImage(Resources.speedBarImage, barX, barY, 20);
        g.setClip(0, 0, this.width + 10, this.height + 20);
        // Gears 0 to 5 are drawn as 1 to 6, and speeds at or above top speed stay in the top gear.
        int gear = speed / step;
        if(gear >= 6)
        {
            gear = 5;
        }

        Resources.formatNumber(gear + 1, Resources.timeBuffer);
        Resources.drawChars(g, Resources.timeBuffer, 7, 1, posLabelX, posLabelY, (byte)2);
        // placing is zero-based, so the leader shows 1.
        posTemplate[5] = (char)(placing + 1 + 48);
        posTemplate[7] = (char)(this.riders.length + 48);
        Resources.drawChars(g, posTemplate, 0, 8, counterTextX, counterTextY, (byte)2);
        // lap is clamped to 1..lapCount, so a negative lap before the first crossing and a lap
        // past the finish both read within range.
        int lap = this.riders[this.focusIndex].lap + 1;
        if(lap < 1)
        {
            lap = 1;
        }

        if(lap > GameScreen.lapCount)
        {
            lap = GameScreen.lapCount;
        }

        lapTemplate[5] = (char)(lap + 48);
        lapTemplate[7] = (char)(GameScreen.lapCount + 48);
        Resources.drawChars(g, lapTemplate, 0, 8, posTextX, posTextY, (byte)2);
        if(this.riders[this.focusIndex].wrongWay)
        {
            int textWidth = Resources.textWidth(Resources.messages[0], (byte)0);
            int textX = (this.width - textWidth) / 2;
            Resources.drawText(g, Resources.messages[0], textX, Resources.textBaseY + 50, (byte)0);
        }

        // signTable[0] holds segment numbers and signTable[1] the overlay frame for each; a frame
        // is drawn centered when the focus rider's nearestSeg matches its segment.
        for(int index = 0; index < Resources.signTable[0].length; ++index)
        {
            if(Resources.signTable[0][index] == this.riders[this.focusIndex].nearestSeg)
            {
                Resources.overlaySheet.drawFrame(g, Resources.signTable[1][index], this.overlayX, this.overlayY);
            }
        }
    }

    /**
     * dx and dy are the old camera position minus the new one. Moving the camera right by 4 gives
     * dx = -4: the old image is drawn 4 pixels to the left and the strip of width 4 at cameraX +
     * width - 4 is tiled fresh. When both axes move, one strip spans the full width and the other
     * covers only the remaining height, so the corner is tiled once.
     */
    public final void redrawBuffer()
    {
        int dx = this.lastCameraX - this.cameraX;
        int dy = this.lastCameraY - this.cameraY;
        int next = (this.bufferIndex + 1) % 2;
        // Brake marks go onto the current buffer first so that they are carried into the copy.
        this.owner.bufferGraphics[this.bufferIndex].translate(-this.cameraX, -this.cameraY);
        this.owner.bufferGraphics[this.bufferIndex].setClip(this.cameraX + 5, this.cameraY + 10, this.width, this.height);
        this.drawRiders(this.owner.bufferGraphics[this.bufferIndex]);
        this.owner.bufferGraphics[this.bufferIndex].translate(this.cameraX, this.cameraY);
        // copy the old buffer shifted by the camera move, then repaint the exposed strips
        this.owner.bufferGraphics[next].setClip(0, 0, this.width, this.height);
        this.owner.bufferGraphics[next].drawImage(this.owner.buffers[this.bufferIndex], dx, dy, 20);
        // Strips are given in map coordinates, so the next buffer stays translated by the camera
        // until they are drawn.
        this.owner.bufferGraphics[next].translate(-this.cameraX, -this.cameraY);
        if(dx < 0)
        {
            if(dy < 0)
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY + this.height + dy, this.width, -dy);
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX + this.width + dx, this.cameraY, -dx, this.height + dy);
            }
            else if(dy > 0)
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY, this.width, dy);
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX + this.width + dx, this.cameraY + dy, -dx, this.height - dy);
            }
            else
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX + this.width + dx, this.cameraY, -dx, this.height);
            }
        }
        else if(dx > 0)
        {
            if(dy < 0)
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY, dx, this.height);
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX + dx, this.cameraY + this.height + dy, this.width - dx, -dy);
            }
            else if(dy > 0)
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY, this.width, dy);
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY + dy, dx, this.height - dy);
            }
            else
            {
                this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY, dx, this.height);
            }
        }
        else if(dy < 0)
        {
            this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY + this.height + dy, this.width, -dy);
        }
        else if(dy > 0)
        {
            this.drawTiles(this.owner.bufferGraphics[next], this.cameraX, this.cameraY, this.width, dy);
        }

        this.owner.bufferGraphics[next].translate(this.cameraX, this.cameraY);
        // Recording the camera here keeps paint from redrawing again until the camera moves.
        this.bufferIndex = next;
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    public final void updateCamera()
    {
        // Finds the rider furthest behind by globalPos; once the player has finished, the camera
        // follows that rider instead.
        int lowestPos = Integer.MAX_VALUE;
        int lowestIndex = 0;

        int index;
        for(index = 0; index < this.riders.length; ++index)
        {
            if(this.riders[index].globalPos < lowestPos)
            {
                lowestPos = this.riders[index].globalPos;
                lowestIndex = index;
            }
        }

        if(!this.player.finished)
        {
            this.focusIndex = this.player.riderIndex;
        }
        else
        {
            this.focusIndex = lowestIndex;
        }

        // Only riders strictly ahead are counted, so a tie does not worsen the placing.
        placing = 0;
        for(index = 0; index < this.riders.length; ++index)
        {
            if(index != this.focusIndex && this.riders[index].globalPos > this.riders[this.focusIndex].globalPos)
            {
                ++placing;
            }
        }

        long angle;
        if(FixedMath.abs((angle = FixedMath.normalizeAngle(this.riders[this.focusIndex].heading)) - this.smoothedTime) > FixedMath.PI_OVER_16)
        {
            this.smoothedTime = angle;
        }
        else
        {
            angle = this.smoothedTime;
        }

        // The view leads along the heading. At heading 0, cos gives offsetX = 30 and sin gives 0,
        // so the focus rider sits 30 pixels left of center. Screen y grows downward, so the sine
        // term is subtracted.
        int offsetY = (int)FixedMath.toInt(FixedMath.mul(FixedMath.sin(angle), lookAheadY));
        int offsetX = (int)FixedMath.toInt(FixedMath.mul(FixedMath.cos(angle), lookAheadX));
        this.cameraX = this.riders[this.focusIndex].screenX - 5 - this.width / 2 + offsetX;
        this.cameraY = this.riders[this.focusIndex].screenY - 10 - this.height / 2 - offsetY;
        if(this.cameraX < 0)
        {
            this.cameraX = 0;
        }

        if(this.cameraY < 0)
        {
            this.cameraY = 0;
        }

        if(this.cameraX > maxCameraX)
        {
            this.cameraX = maxCameraX;
        }

        if(this.cameraY > maxCameraY)
        {
            this.cameraY = maxCameraY;
        }

    }

    /**
     * Tiles every map cell that overlaps the rectangle x, y, w, h in map pixels. The end row and
     * column are inclusive, so a partly covered cell at the far edge is drawn. Cells outside the
     * map, or whose value plus tileOffset is 0, are skipped; any other value selects frame value +
     * tileOffset - 1.
     */
    public final void drawTiles(Graphics g, int x, int y, int w, int h)
    {
        int firstRow = y / Resources.tileHeight;
        int firstCol = x / Resources.tileWidth;
        int lastRow = (y + h) / Resources.tileHeight;
        int lastCol = (x + w) / Resources.tileWidth;

        for(int col = firstCol; col <= lastCol; ++col)
        {
            for(int row = firstRow; row <= lastRow; ++row)
            {
                if(row >= 0 && row < Resources.mapRows && col >= 0 && col < Resources.mapColumns && Resources.tileMap[row][col] + Resources.tileOffset != 0)
                {
                    // drawFrameAt narrows the clip with clipRect, which intersects, so the clip is
                    // reset to the strip before every tile or later tiles would be cut down to
                    // earlier ones.
                    g.setClip(x, y, w, h);
                    Resources.tileSheet.drawFrameAt(g, Resources.tileMap[row][col] + Resources.tileOffset - 1, col * Resources.tileWidth, row * Resources.tileHeight);
                }
            }
        }

        // Leaves the full-screen clip for the caller.
        g.setClip(0, 0, Resources.width, Resources.height);
    }

    public final void update()
    {
        switch(this.state)
        {
        case 0:
            // During the countdown the pause bookkeeping is cleared, so no earlier pause counts
            // against the race time.
            this.paused = false;
            this.pauseStart = 0L;
            this.pausedTotal = 0L;
            break;
        case 1:
            // paused is set by the pause action below; on the first racing frame after it, the
            // time spent away is added to pausedTotal so elapsed leaves it out.
            if(this.paused)
            {
                this.paused = false;
                this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                this.pauseStart = 0L;
            }

            ++this.frameCount;
            this.elapsed = System.currentTimeMillis() - startTime - this.pausedTotal;

            int index;
            for(index = 0; index < this.riders.length; ++index)
            {
                // A rider whose tile lies off the map is knocked down.
                if(this.riders[index] != null && (this.riders[index].tileX < 0 || this.riders[index].tileY < 0 || this.riders[index].tileX >= Resources.mapColumns || this.riders[index].tileY >= Resources.mapRows))
                {
                    this.riders[index].die();
                }
            }

            if(this.player != null && !this.player.finished)
            {
                this.steerPlayer();
            }

            for(index = this.firstAiIndex; index < this.riders.length; ++index)
            {
                if(!this.riders[index].finished)
                {
                    this.aiControllers[index].think();
                }
            }

            for(index = 0; index < this.riders.length; ++index)
            {
                // A finished rider switches to mode 2 after riders.length - finishRank frames:
                // with 4 riders, finishRank 1 starts at finishTick + 5 and finishRank 4 at
                // finishTick + 2.
                if(this.riders[index].finished && this.frameCount - this.riders[index].finishTick - 1 > this.riders.length - this.riders[index].finishRank)
                {
                    this.riders[index].setMode(2);
                }

                this.riders[index].update();
            }

            // Sorting has to come before resolveCollisions, which depends on descending globalPos;
            // the AI reads this order on the next frame.
            this.sortRiders();
            this.resolveCollisions();
            this.updateCamera();
        }

        // This check runs in both states. When it holds, the owner moves to state 80 with a
        // mode-dependent loadTarget, and in mode 2 the player's finishMs is stored for
        // currentPlayer, which is 1-based.
        if(this.readyCount == this.riders.length)
        {
            switch(this.owner.mode)
            {
            case 0:
                this.owner.loadTarget = 15;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
                break;
            case 1:
                this.owner.loadTarget = 27;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
                break;
            case 2:
                this.owner.times[this.owner.currentPlayer - 1] = this.player.finishMs;
                this.owner.loadTarget = 42;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
                break;
            case 3:
                this.owner.loadTarget = 15;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
            }
            this.owner.nextState = 100;
        }

        // Key bit 128 or 256 with a pending action sends the owner to the mode's menu target. The
        // pause start is recorded for the resume step above, and mode 1 also saves progress.
        if(this.owner.actionPending && ((this.owner.keyState & 128) != 0 || (this.owner.keyState & 256) != 0))
        {
            this.paused = true;
            this.pauseStart = System.currentTimeMillis();
            this.owner.actionPending = false;
            switch(this.owner.mode)
            {
            case 0:
            case 3:
                this.owner.loadTarget = 14;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
                break;
            case 1:
                this.owner.loadTarget = 26;
                this.owner.state = 80;
                Resources.saveProgress();
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
                break;
            case 2:
                this.owner.loadTarget = 41;
                this.owner.state = 80;
                this.owner.audio.stopGameMusic();
                this.owner.audio.stopAll();
            }

            this.owner.nextState = 100;
        }

    }

    /**
     * Walks ridersSorted from the rear and checks each rider against the riders ahead of it,
     * stopping once the gap exceeds 50 because every earlier entry is further ahead. Only the rear
     * rider of a colliding pair is knocked down, and not while it blinks or while either rider is
     * dying, so the rider at index 0 is never the one knocked down here.
     */
    private final void resolveCollisions()
    {
        for(int i = this.ridersSorted.length - 1; i > 0; --i)
        {
            Sprite rider1 = this.ridersSorted[i];

            for(int j = i - 1; j >= 0; --j)
            {
                Sprite rider2 = this.ridersSorted[j];

                if(!rider2.dying && !rider1.dying && rider1.blinkTimer == 0)
                {
                    int gap = rider2.globalPos - rider1.globalPos;

                    if(gap > 50)
                    {
                        break;
                    }

                    if(rider1.collidesWith(rider2))
                    {
                        rider1.die();
                    }
                }
            }
        }
    }

    /**
     * Maps held keys to the codes RiderAi.classifyRoute produces: 3 for steerLeft, 4 for
     * steerRight, 2 for shouldSlowDown alone, 6 and 7 for shouldSlowDown with steerLeft or
     * steerRight, and 5 for none. Bits are checked in the order shown, so the first set bit wins.
     */
    private final void steerPlayer()
    {
        if((this.owner.keyState & 1) != 0)
        {
            this.player.setMode(3);
        }
        else if((this.owner.keyState & 2) != 0)
        {
            this.player.setMode(4);
        }
        else if((this.owner.keyState & 8) != 0)
        {
            this.player.setMode(2);
        }
        else if((this.owner.keyState & 32) != 0)
        {
            this.player.setMode(6);
        }
        else if((this.owner.keyState & 64) != 0)
        {
            this.player.setMode(7);
        }
        else
        {
            this.player.setMode(5);
        }
    }

    /**
     * pauseStart is when the pause began, and pausedTotal is the milliseconds of pause subtracted
     * from elapsed.
     */
    public boolean paused = false;
    public long pauseStart = 0L;
    public long pausedTotal = 0L;

    public final void sortRiders()
    {
        // Selection-style sort, descending by globalPos; O(n²) is fine for a handful of riders.
        for(int i = 0; i < this.ridersSorted.length - 1; ++i)
        {
            for(int j = i + 1; j < this.ridersSorted.length; ++j)
            {
                if(this.ridersSorted[j].globalPos > this.ridersSorted[i].globalPos)
                {
                    Sprite swap = this.ridersSorted[i];
                    this.ridersSorted[i] = this.ridersSorted[j];
                    this.ridersSorted[j] = swap;
                }
            }
        }

        for(int rank = 0; rank < this.ridersSorted.length; ++rank)
        {
            // Each rider's rank becomes its place, 0 for the leader, which RiderAi uses to pick
            // speed and rivals.
            this.ridersSorted[rank].rank = rank;
        }

    }
}
