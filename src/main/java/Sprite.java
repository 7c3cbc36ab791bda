/*
 * Simulates and draws one racer in fixed-point units. Each update turns the heading toward a turn
 * target and builds velocity from throttle, brake, grip and surface terms. It then moves the
 * position and checks the tile underneath for markers and hazards. Progress comes from projecting
 * the position onto the nearest Track segment, which yields a lap count, a global position and a
 * best position. A hazard tile or repeated wrong-way frames start a countdown that respawns the
 * racer at a segment corner and makes it blink. setSpeed must run after frameSeconds and the
 * static baseTurnRate are set, and several statics, including the lastHit scratch array, are
 * shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
  /**
   * screenX and screenY are set by updateScreen to half of posX and posY plus 5 and 10, and paint
   * draws at them.
   */
  public int screenX;
  public int screenY;
  /**
   * blinkTimer counts down from 30 after a respawn; while it runs, tickTimers toggles visible
   * every third tick.
   */
  public int blinkTimer = 0;
  
  public boolean finished = false;
  /**
   * finishMs is the number of milliseconds from RaceScreen.startTime to the tick the final lap was
   * completed.
   */
  public long finishMs;
  
  /**
   * wrongWay is set by updateProgress when globalPos trails bestPos by more than 90 track units.
   */
  public boolean wrongWay = false;
  public boolean visible = true;
  public boolean mirrored;
  
  /**
   * velocity is a fixed-point distance per frame that physicsStep keeps between 0 and topSpeed;
   * heading is a fixed-point angle and headingDir its direction index.
   */
  public long velocity;
  public long heading;
  public byte headingDir;

  public static final long maxSpeed;
  /**
   * speedTable is indexed by GameScreen.difficulty to give baseSpeed; all three entries are 3.
   */
  public static final long[] speedTable;
  /**
   * spawnSide is shared by every Sprite and flips between 0 and 1 on each respawn, so consecutive
   * respawns use opposite corners of a segment.
   */
  public static int spawnSide;
  
  public static final long reverseAccel;
  /**
   * accelTable is indexed by the surface code from Resources.surfaceAt; setSpeed scales it into
   * stepTable so each entry becomes that multiple of accel at top speed.
   */
  public static final long[] accelTable;
  

  /**
   * Once a racer finishes, maxLap replaces maxSpeed through setSpeed, which leaves a fifth of the
   * racing top speed.
   */
  public static final long maxLap = FixedMath.fromInt(60L);
  
  /**
   * These thresholds are in seconds; setSpeed divides them by frameSeconds to get the frame counts
   * that pace lean changes.
   */
  private static final long thresholdHigh = FixedMath.parseFixed("1.2");
  private static final long thresholdMid = FixedMath.parseFixed("0.5");
  private static final long thresholdLow = FixedMath.parseFixed("0.3");
  
  static {
    maxSpeed = FixedMath.fromInt(300L);
    speedTable = new long[] {FixedMath.fromInt(3L), FixedMath.fromInt(3L), FixedMath.fromInt(3L)};
    reverseAccel = FixedMath.fromInt(-1L);
    accelTable = new long[] {0L, FixedMath.fromInt(-2L), FixedMath.fromInt(-4L), 0L};
  }
  
  /**
   * setSpeed recomputes stepTable and accel, and each physicsStep recomputes the delta fields,
   * which hold the terms of the last velocity change.
   */
  public long[] stepTable = new long[4];
  public long accel;
  public long gripDelta;
  public long accelDelta;
  public long brakeDelta;
  public long slopeDelta;
  public long totalDelta;
  
  /**
   * Both offset tables are indexed by frame and shift the spark drawings relative to screenX and
   * screenY.
   */
  public static final int[] frameOffsetY = new int[] {10, 10, 10, 5, 0, -5, -10, -10, -10, -10, -5, -5, 0, 5, 10, 10};
  public static final int[] frameOffsetX = new int[] {0, -5, -10, -10, -10, -5, -10, -5, 0, 5, 5, 10, 10, 5, 10, 5};

  /**
   * warnFrames counts wrong-way frames and is cleared only when it reaches 10 in update.
   */
  private int warnFrames;
  
  public long grip;
  public int posX;
  public int posY;

  int riderIndex;
  
  int tickCount = 0;
  
  /**
   * nearestSeg is the waypoint found by the last nearest-index search, and it seeds the next
   * search.
   */
  public int nearestSeg;
  
  public int sparking = 0;
  
  /**
   * offsetX is the distance along the current segment and offsetY the signed distance across it; a
   * negative offsetY means lane 0.
   */
  int offsetX;
  int offsetY;
  public boolean accelerating;
  public boolean braking;
  public boolean turningRight;
  public long topSpeed;
  public int tileX;
  public int tileY;

  /**
   * baseSpeed and baseTurnRate are static and every constructor rewrites them from the current
   * difficulty.
   */
  public static long baseSpeed;
  /**
   * reverseDecel is the term added to velocity on each braking frame; reverseStep times velocity
   * is the speed-proportional drag used when grip is nonzero.
   */
  public long reverseDecel;
  public long reverseStep;
  public static final long friction = FixedMath.parseFixed("3");
  public static final long minSpeed = FixedMath.fromInt(2L);

  private int stepsHigh;
  private int stepsMid;
  private int stepsLow;
  public static long baseTurnRate;
  /**
   * turnRate is the angle turned per frame, and turnLeft and turnRight divide by it.
   */
  public long turnRate;
  public long maxStep;
  public long negStep;
  
  /**
   * frameSeconds is GameScreen.frameInterval converted to fixed-point seconds, so a 50 ms frame
   * gives 0.05.
   */
  public final long frameSeconds;
  public int deltaX;
  public int deltaY;

  int animTick = 0;
  int frame = frameOf(FixedMath.PI_OVER_4);  
  int lean = 0;
  /**
   * stepCount counts updateState ticks since lean last changed.
   */
  int stepCount;
  public boolean turningLeft;
  /**
   * prevSeg holds segIndex from the previous updateProgress call and is used to detect crossings
   * of the start line.
   */
  int prevSeg;
  
  int lap;
  int lane;
  int segIndex;

  /**
   * localPos is the distance from the start of the lap and globalPos adds whole laps; bestPos, the
   * highest globalPos reached, decides the respawn point.
   */
  int localPos;
  int globalPos;
  private long lapStartMs;
  int bestPos;
  private int bestLap;
  /**
   * resetProgress sets bestTime to Integer.MAX_VALUE so the first timed lap always replaces it.
   */
  public long bestTime = System.currentTimeMillis();
  public int finishTick;
  /**
   * finishRank is the number of racers already in Resources.finishOrder, so the first finisher
   * gets 0.
   */
  public int finishRank;
  
  /**
   * lastHit is one scratch array that all Sprites share for Geometry results, so its values hold
   * only until the next call that writes it.
   */
  public static int[] lastHit = new int[3];
  
  public byte targetDir;
  /**
   * turnStep is +turnRate for a left turn, -turnRate for a right turn and 0 when no turn is
   * active.
   */
  public long targetHeading;
  public long turnStep;
  /**
   * turnRequested is true only in ticks where setMode asked for a turn, and it drives
   * requestedLean.
   */
  private boolean turnRequested;
  private int hitCount;
  private int stepsLeft;

  public Sprite(int riderData, int riderIndex, boolean computerControlled, boolean isMirrored, int rank) {
    this.finished = false;
    this.riderIndex = riderIndex;
    this.rank = rank;
    this.mirrored = isMirrored;
    baseSpeed = speedTable[GameScreen.difficulty];
    // A full turn at baseTurnRate takes baseSpeed seconds, which is 3 s with the table's value.
    baseTurnRate = FixedMath.div(FixedMath.TWO_PI, baseSpeed);
    this.frameSeconds = FixedMath.div(FixedMath.fromInt(GameScreen.frameInterval), FixedMath.fromInt(1000L));
    // setSpeed reads frameSeconds, so frameSeconds must be assigned before this call.
    this.setSpeed(maxSpeed);
  }
  
  public final void resetProgress() {
    this.nearestSeg = Track.nearestPoint(this.posX, this.posY, 0);
    this.bestLap = -1;
    // With lap at -1 and prevSeg at the last segment, the first arrival on segment 0 counts as a
    // crossing, which raises lap to 0 and starts the lap clock at RaceScreen.startTime. bestPos is
    // -1000 so the first globalPos, which is negative while lap is -1, replaces it.
    this.lap = -1;
    this.prevSeg = Track.segmentCount - 1;
    this.bestTime = Integer.MAX_VALUE;
    this.bestPos = -1000;
    this.updateProgress();
  }
  
  // Maps a heading angle to one of the 16 sprite frames.
  public static final int frameOf(long heading) {
    // Adding PI_OVER_16 before the integer division by PI_OVER_8 rounds to the nearest frame. For
    // example, heading 0 gives (π/2 + π/16)/(π/8) = 4.5, so frame 4, and heading π/2 gives frame
    // 0.
    int index = (int)(FixedMath.normalizeAngle(FixedMath.HALF_PI - heading + FixedMath.PI_OVER_16) / FixedMath.PI_OVER_8);
    if(index < 0) {
      index = index + 16;
    }

    return index < 16 ? index : index - 16;
  }
  
  public final void checkPickup() {
    // Tiles in row or column 0 and tiles outside the map are skipped.
    if(this.tileX > 0 && this.tileX < Resources.mapColumns && this.tileY > 0 && this.tileY < Resources.mapRows && !this.dying) {
      if(Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.markerTiles[0]) {
        this.sparking = 0;
      } else if(Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.markerTiles[1]) {
        this.sparking = 1;
      } else {
        for(int i = 0; i < Resources.hazardTiles.length; ++i) {
          // The !dying test keeps die from running twice when several hazard entries match.
          if((Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.hazardTiles[i] || Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.markerTiles[2]) && !this.dying) {
            this.die();
          }
        }

      }
    }
  }
  
  public final void update() {
    if(!this.finished) {
      ++this.tickCount;
    }

    // While dying, physics and tile checks are skipped, so the racer stays still until deathTimer
    // runs out.
    if(!this.dying) {
      this.physicsStep();
      this.checkPickup();
    }

    this.tickTimers();
    this.updateProgress();
    if(this.wrongWay) {
      // warnFrames is not cleared when the racer gets back on course, so ten wrong-way frames in
      // total, not in a row, trigger the respawn.
      ++this.warnFrames;
    }

    // Falling too far behind the best position counts as a crash.
    if(this.warnFrames == 10) {
      // Setting deathTimer to 1 without calling die makes the next tickTimers respawn the racer at
      // once, without a stopped phase.
      this.deathTimer = 1;
      this.warnFrames = 0;
    }

    this.updateState();
  }
  
  public final void tickTimers() {
    if(this.deathTimer > 0) {
      --this.deathTimer;
      if(this.deathTimer == 0) {
        // advanceSpawn runs once, on the tick the countdown reaches zero.
        this.advanceSpawn();
      }
    }

    if(this.blinkTimer > 0) {
      // Starting from 30, visibility toggles at 30, 27 and so on down to 3, ten toggles in all,
      // and reaching zero forces it back on.
      if(this.blinkTimer % 3 == 0) {
        this.visible = !this.visible;
      }

      --this.blinkTimer;
      if(this.blinkTimer == 0) {
        this.visible = true;
      }
    }

  }
  
  private void advanceSpawn() {
    spawnSide = (spawnSide + 1) % 2;
    // The respawn segment comes from bestPos, not from where the racer died. With totalLength 1000
    // and bestPos 2350, it uses position 350 and sets lap to 2.
    int seg = Track.segmentAt(this.bestPos % Track.totalLength);
    // While lap is -1 it is left unchanged.
    if(this.lap > -1) {
      this.lap = this.bestPos / Track.totalLength;
    }

    this.reset(Track.cornerX[seg][spawnSide], Track.cornerY[seg][spawnSide], Track.waypointDirs[seg]);
    this.blinkTimer = 30;
    this.dying = false;
  }
  
  public final void die() {
    this.dying = true;
    // After five tickTimers calls, advanceSpawn respawns the racer.
    this.deathTimer = 5;
    this.velocity = 0L;
  }
  
  public final void paint(Graphics graphics) {
    if(this.visible) {
      this.drawSprite(graphics);
      if(this.sparking == 0) {
        return;
      }

      this.drawSparks(graphics);
    }

  }
  
  public final void drawSparks(Graphics graphics) {
    // animTick wraps after 500 and drives the spark frame (modulo 7) and a jitter of 0 to 9
    // pixels; the two sparks move in opposite diagonal directions from the same frame offset.
    ++this.animTick;
    if(this.animTick > 500) {
      this.animTick = 0;
    }

    // The clip origin uses the same 5 and 10 margin as updateScreen.
    graphics.setClip(RaceScreen.instance.cameraX + 5, RaceScreen.instance.cameraY + 10, RaceScreen.instance.width, RaceScreen.instance.height);
    Resources.sparks.drawFrame(graphics, this.animTick % 7, this.screenX + this.animTick % 10 + frameOffsetX[this.frame], this.screenY + this.animTick % 10 + frameOffsetY[this.frame]);
    graphics.setClip(RaceScreen.instance.cameraX + 5, RaceScreen.instance.cameraY + 10, RaceScreen.instance.width, RaceScreen.instance.height);
    Resources.sparks.drawFrame(graphics, this.animTick % 7, this.screenX - this.animTick % 10 + frameOffsetX[this.frame], this.screenY - this.animTick % 10 + frameOffsetY[this.frame]);
  }
  
  private void drawSprite(Graphics graphics) {
    // Mirrored racers draw from the second sheet.
    int sheet = this.mirrored?1:0;
    // lean ranges from -2 to 3, so column ranges from 0 to 5.
    int column = this.lean + 2;
    Resources.carSprites[sheet][column].drawFrame(graphics, this.frame, this.screenX, this.screenY);
  }
  
  /**
   * Mode 5 accelerates and mode 2 brakes with no turn; 3 and 6 turn left, 4 and 7 turn right.
   * Any other mode clears all three flags.
   */
  public final void setMode(int mode) {
    // All flags are cleared first, so a mode without a turn drops turnRequested and the lean,
    // while a turn already under way still completes in move.
    this.accelerating = false;
    this.braking = false;
    this.turnRequested = false;

    switch(mode) {
    case 2:
      this.braking = true;
      break;
    case 3:
      this.accelerating = true;
      this.turnLeft();
      break;
    case 4:
      this.accelerating = true;
      this.turnRight();
      break;
    case 5:
      this.accelerating = true;
      break;
    case 6:
      this.braking = true;
      this.turnLeft();
      break;
    case 7:
      this.braking = true;
      this.turnRight();
    }

  }
  
  private void turnLeft() {
    this.turnRequested = true;
    // While a left turn is still further than one step from its target, repeated input does not
    // move the target again.
    if(this.turningLeft && Geometry.angleDistance(this.heading, this.targetHeading) > Math.abs(this.turnStep)) {
      return;
    }
    // Reversing direction restarts hitCount.
    if(this.turningRight) {
      this.hitCount = 0;
    }

    this.turningRight = false;
    this.turningLeft = true;
    // Moves the target one table entry on from the previous target and sets the number of steps
    // needed at the turn rate.
    this.targetDir = Geometry.wrapDirection((byte)(this.targetDir + 1));
    this.targetHeading = Geometry.DIR_ANGLES[this.targetDir];
    // A left turn steps with a positive turnStep.
    this.turnStep = this.turnRate;
    // This division fails if turnRate is zero.
    this.stepsLeft = (int)(Geometry.angleDistance(this.targetHeading, this.heading) / this.turnRate);
  }
  
  private void turnRight() {
    this.turnRequested = true;
    if(this.turningRight && Geometry.angleDistance(this.heading, this.targetHeading) > Math.abs(this.turnStep)) {
      return;
    }
    if(this.turningLeft) {
      this.hitCount = 0;
    }

    this.turningLeft = false;
    this.turningRight = true;
    // This mirrors turnLeft: the target moves one table entry back and turnStep is negative, while
    // stepsLeft is still divided by the positive turnRate.
    this.targetDir = Geometry.wrapDirection((byte)(this.targetDir - 1));
    this.targetHeading = Geometry.DIR_ANGLES[this.targetDir];
    this.turnStep = -this.turnRate;
    this.stepsLeft = (int)(Geometry.angleDistance(this.targetHeading, this.heading) / this.turnRate);
  }
  
  // Rotates the heading towards the target angle, snapping once it is passed.
  private void move() {
    // When turnStep is 0, no turn is active and heading is left as it is.
    if(this.turnStep != 0L) {
      long next = FixedMath.normalizeAngle(this.heading + this.turnStep);
      ++this.hitCount;
      --this.stepsLeft;
      // Overshooting the target in the turn's direction snaps exactly onto it, which lets the
      // equality test below end the turn.
      if(this.turningLeft && Geometry.isAngleAhead(next, this.targetHeading) || this.turningRight && Geometry.isAngleBehind(next, this.targetHeading)) {
        next = this.targetHeading;
      }

      this.heading = next;
      this.headingDir = Geometry.angleToDirection(this.heading);
      if(this.heading == this.targetHeading) {
        this.turningLeft = false;
        this.turningRight = false;
        this.turnStep = 0L;
        this.hitCount = 0;
        this.stepsLeft = 0;
      }

    }
  }
  
  /**
   * The parameter hides the static maxSpeed. All rates are scaled by frameSeconds, the frame time
   * in seconds, so speeds are per frame and accelerations per frame squared.
   */
  public final void setSpeed(long maxSpeed) {
    // With maxSpeed 300, maxStep is 200 / 2 = 100 and negStep is -300 / 3 = -100. With a 50 ms
    // frame, topSpeed is 15 per frame, and accel is 100 × 0.0025 = 0.25 per frame squared.
    this.maxStep = FixedMath.div(maxSpeed * 2L / 3L, minSpeed);
    this.negStep = -FixedMath.div(maxSpeed, friction);
    this.topSpeed = FixedMath.mul(maxSpeed, this.frameSeconds);
    this.accel = FixedMath.mul(this.maxStep, FixedMath.square(this.frameSeconds));
    this.reverseDecel = FixedMath.mul(this.negStep, FixedMath.square(this.frameSeconds));
    this.turnRate = FixedMath.mul(baseTurnRate, this.frameSeconds);
    // Seconds become frame counts here: with a 50 ms frame, 1.2, 0.5 and 0.3 s become 24, 10 and
    // 6.
    this.stepsHigh = (int)(thresholdHigh / this.frameSeconds);
    this.stepsMid = (int)(thresholdMid / this.frameSeconds);
    this.stepsLow = (int)(thresholdLow / this.frameSeconds);
    // Dividing by topSpeed makes drag times velocity equal reverseAccel or accelTable[i] times
    // accel exactly at top speed; with the numbers above, a racer at top speed loses 0.25 per
    // frame from this drag.
    this.reverseStep = FixedMath.div(FixedMath.mul(reverseAccel, this.accel), this.topSpeed);

    for(int i = 0; i < this.stepTable.length; ++i) {
      this.stepTable[i] = FixedMath.div(FixedMath.mul(accelTable[i], this.accel), this.topSpeed);
    }

  }
  
  public final void reset(int startX, int startY, byte startAngle) {
    this.posX = startX;
    this.posY = startY;
    this.velocity = 0L;
    this.heading = Geometry.DIR_ANGLES[startAngle];
    this.headingDir = startAngle;
    this.turningLeft = false;
    this.turningRight = false;
    this.turnStep = 0L;
    this.targetHeading = this.heading;
    // Pointing targetDir at the new heading means the next turn input steps from the spawn
    // direction.
    this.targetDir = Geometry.angleToDirection(this.heading);
    this.hitCount = 0;
    this.updateTiles();
    this.updateScreen();
    this.updateProgress();
  }
  
  private void physicsStep() {
    move();
    // Throttle is scaled by the remaining headroom, so it is full at rest and zero at topSpeed.
    this.accelDelta = this.accelerating ? FixedMath.mul(this.accel, FixedMath.div(this.topSpeed - this.velocity, this.topSpeed)) : 0L;
    this.brakeDelta = this.braking ? this.reverseDecel : 0L;
    this.gripDelta = this.grip == 0L?0L:FixedMath.mul(this.reverseStep, this.velocity);
    int surface = Resources.surfaceAt(this.tileY, this.tileX);
    // The surface code under the racer selects a per-surface drag from stepTable.
    this.slopeDelta = FixedMath.mul(this.stepTable[surface], this.velocity);
    this.totalDelta = this.accelDelta + this.brakeDelta + this.gripDelta + this.slopeDelta;
    this.velocity += this.totalDelta;
    if(this.velocity > this.topSpeed) {
      this.velocity = this.topSpeed;
    }

    // Brakes and drag cannot push velocity below 0, so the racer never reverses.
    if(this.velocity < 0L) {
      this.velocity = 0L;
    }

    this.deltaX = Geometry.cosScaled(this.heading, (int)FixedMath.toInt(this.velocity));
    this.deltaY = Geometry.sinScaled(this.heading, (int)FixedMath.toInt(this.velocity));
    this.posX += this.deltaX;
    this.posY += this.deltaY;
    this.updateTiles();
    this.updateScreen();
  }
  
  public final void updateProgress() {
    this.updateSegment();
    // A negative offsetY puts the racer in lane 0 and anything else in lane 1.
    this.lane = this.offsetY < 0?0:1;
    // Crossing from the last segment to the first completes a lap.
    if(this.prevSeg == Track.segmentCount - 1 && this.segIndex == 0) {
      ++this.lap;
      if(this.lap > this.bestLap) {
        this.bestLap = this.lap;
        this.recordFinish();
      }
    }

    // Crossing the line backwards takes a lap off; because bestLap is unchanged, the next forward
    // crossing does not record that lap again.
    if(this.prevSeg == 0 && this.segIndex == Track.segmentCount - 1) {
      --this.lap;
    }

    this.prevSeg = this.segIndex;
    this.localPos = Track.cumLength[this.segIndex] + this.offsetX;
    // For example, lap 2, totalLength 1000, cumLength 300 and offsetX 40 give globalPos 2340.
    this.globalPos = this.lap * Track.totalLength + this.localPos;
    if(this.globalPos > this.bestPos) {
      this.bestPos = this.globalPos;
    }

    this.wrongWay = this.bestPos - this.globalPos > 90;
  }
  
  private void updateSegment() {
    // The search starts from the last nearestSeg, so it follows the local nearest waypoint as the
    // racer moves.
    this.nearestSeg = Track.nearestIndex(this.posX, this.posY, this.nearestSeg);
    int next = Track.nextIndex(this.nearestSeg);
    int prev = Track.prevIndex(this.nearestSeg);
    // rotatePoint measures the position against the segment from nearestSeg to the next waypoint;
    // a negative along-track value means the racer is still on the previous segment, which is then
    // measured instead.
    lastHit = Geometry.rotatePoint(Track.trackX[this.nearestSeg], Track.trackY[this.nearestSeg], Track.trackX[next], Track.trackY[next], this.posX, this.posY, lastHit);
    this.offsetY = -lastHit[1];
    this.offsetX = lastHit[0];
    if(this.offsetX >= 0) {
      this.segIndex = this.nearestSeg;
    } else {
      this.segIndex = prev;
      lastHit = Geometry.rotatePoint(Track.trackX[prev], Track.trackY[prev], Track.trackX[this.nearestSeg], Track.trackY[this.nearestSeg], this.posX, this.posY, lastHit);
      this.offsetY = -lastHit[1];
      this.offsetX = lastHit[0];
    }
  }
  
  private void recordFinish() {
    long now = System.currentTimeMillis();
    // Lap times are taken only after lap 0, whose clock starts at RaceScreen.startTime.
    if(this.lap > 0) {
      long lapTime = System.currentTimeMillis() - this.lapStartMs;
      if(lapTime < this.bestTime) {
        this.bestTime = lapTime;
      }
    }

    this.lapStartMs = this.lap > 0?now:RaceScreen.startTime;
    // Reaching GameScreen.lapCount finishes the racer: it is counted in readyCount, takes the
    // current finishOrder size as its rank, is slowed with maxLap and is then appended.
    if(this.lap == GameScreen.lapCount) {
      ++RaceScreen.instance.readyCount;
      this.finished = true;
      this.finishTick = this.tickCount;
      this.finishRank = Resources.finishOrder.size();
      this.finishMs = System.currentTimeMillis() - RaceScreen.startTime;
      this.setSpeed(maxLap);
      Resources.finishOrder.addElement(this);
    }

  }
  
  public final boolean collidesWith(Sprite other) {
    int distance = Geometry.distanceRatio(Math.abs(this.posX - other.posX), Math.abs(this.posY - other.posY));
    // Racers more than 25 apart never collide.
    if(distance > 25) {
      return false;
    } else {
      // Racers facing within one direction of each other use a box 15 long and 8 wide in this
      // racer's heading frame; all others use a plain distance under 15.
      if(Geometry.directionDistance(this.headingDir, other.headingDir) <= 1) {
        lastHit = Geometry.offsetTowardDirection(this.posX, this.posY, this.headingDir, other.posX, other.posY, lastHit);
        return Math.abs(lastHit[0]) < 15 && Math.abs(lastHit[1]) < 8;
      } else {
        return distance < 15;
      }
    }
  }
  
  private void updateTiles() {
    this.tileX = this.posX / Resources.tileSize;
    this.tileY = this.posY / Resources.tileSize;
  }
  
  private void updateScreen() {
    this.screenX = (this.posX >> 1) + 5;
    this.screenY = (this.posY >> 1) + 10;
  }
  
  private int leanSide() {
    return Geometry.sign(this.lean);
  }
  
  private int requestedLean() {
    if(this.turningLeft && this.turnRequested) {
      return -1;
    } else {
      return this.turningRight && this.turnRequested?1:0;
    }
  }
  
  /**
   * The lean is 0 for none, ±1 for slight and ±2 for full, and 3 is the crash. Changes
   * wait on stepCount, the ticks since the last change, compared with the low, mid and high
   * thresholds.
   */
  private void updateState() {
    // frame follows heading on every tick, even while dying.
    this.frame = frameOf(this.heading);
    if(this.dying) {
      // Lean 3 selects the crash column and is cleared to 0 on the first tick after the respawn.
      this.lean = 3;
      this.hitCount = 0;
    } else {
      int previous = this.lean;
      int current = this.leanSide();
      int requested = this.requestedLean();
      boolean same = current == requested;
      // opposite is true when requested points the other way from current, or when there is no
      // lean yet and a turn is requested.
      boolean opposite = current == 0?requested != 0:current * requested < 0;
      switch(Math.abs(previous)) {
      case 0:
        // From upright, a requested lean is taken only after stepsLow ticks, which is 6 with a 50
        // ms frame.
        if(same || this.stepCount < this.stepsLow) {
          this.lean = 0;
        } else {
          this.lean = requested;
        }
        break;
      case 1:
        // A slight lean held in the same direction for stepsHigh ticks becomes full; otherwise it
        // returns to 0 after stepsMid ticks, or after only stepsLow ticks when the turn goes the
        // other way.
        if(same && this.stepCount >= this.stepsHigh) {
          this.lean = 2 * previous;
        } else if(!same && this.stepCount >= this.stepsMid) {
          this.lean = 0;
        } else if(opposite && this.stepCount >= this.stepsLow) {
          this.lean = 0;
        } else {
          this.lean = previous;
        }
        break;
      case 2:
        // A full lean drops to slight after stepsMid ticks once the turn input stops, or after
        // stepsLow ticks when the input reverses.
        if(!same && !opposite && this.stepCount >= this.stepsMid) {
          this.lean = current;
        } else if(opposite && this.stepCount >= this.stepsLow) {
          this.lean = current;
        } else {
          this.lean = previous;
        }
        break;
      case 3:
        this.lean = 0;
      }

      // stepCount counts from the last change of lean.
      if(previous != this.lean) {
        this.stepCount = 0;
      }

      // stepCount does not advance while dying.
      ++this.stepCount;
    }
  }

  public int rank = 1;
  /**
   * deathTimer is the number of ticks left before advanceSpawn; 0 means no respawn is pending.
   */
  public int deathTimer;
  public boolean dying;
	
  
}
