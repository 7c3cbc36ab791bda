import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public int screenX;
  public int screenY;
  public int blinkTimer = 0;
  
  public boolean finished = false;
  public long finishMs;
  
  public boolean nearLimit = false;
  public boolean visible = true;
  public boolean mirrored;
  
  public long velocity;
  public long position;
  public byte segment;

  public static final long maxSpeed;
  public static final long[] speedTable;
  public static int phase;
  
  public static final long reverseAccel;
  public static final long[] accelTable;
  

  public static final long maxLap = FixedMath.fromInt(60L);
  
  private static final long thresholdHigh = FixedMath.parseFixed("1.2");
  private static final long thresholdMid = FixedMath.parseFixed("0.5");
  private static final long thresholdLow = FixedMath.parseFixed("0.3");
  
  static {
    maxSpeed = FixedMath.fromInt(300L);
    speedTable = new long[] {FixedMath.fromInt(3L), FixedMath.fromInt(3L), FixedMath.fromInt(3L)};
    reverseAccel = FixedMath.fromInt(-1L);
    accelTable = new long[] {0L, FixedMath.fromInt(-2L), FixedMath.fromInt(-4L), 0L};
  }
  
  public long[] stepTable = new long[4];
  public long accel;
  public long gripDelta;
  public long accelDelta;
  public long brakeDelta;
  public long slopeDelta;
  public long totalDelta;
  
  public static final int[] frameOffsetY = new int[] {10, 10, 10, 5, 0, -5, -10, -10, -10, -10, -5, -5, 0, 5, 10, 10};
  public static final int[] frameOffsetX = new int[] {0, -5, -10, -10, -10, -5, -10, -5, 0, 5, 5, 10, 10, 5, 10, 5};

  private int warnFrames;
  
  public long grip;
  public int posX;
  public int posY;

  int pathIndex;
  
  int tickCount = 0;
  
  public int nearestSeg;
  
  public int turnDir = 0;
  
  int offsetX;
  int offsetY;
  public boolean accelerating;
  public boolean braking;
  public boolean reversing;
  public long topSpeed;
  public int tileX;
  public int tileY;

  public static long baseSpeed;
  public long reverseDecel;
  public long reverseStep;
  public static final long friction = FixedMath.parseFixed("3");
  public static final long minSpeed = FixedMath.fromInt(2L);

  private int stepsHigh;
  private int stepsMid;
  private int stepsLow;
  public static long decelBase;
  public long decel;
  public long maxStep;
  public long negStep;
  
  public final long circumference;
  public int deltaX;
  public int deltaY;

  int animTick = 0;
  int frame = segmentOf(FixedMath.PI_OVER_4);  
  int direction = 0;
  int stepCount;
  public boolean forward;
  int prevSeg;
  
  int lap;
  int onTrack;
  int segIndex;

  int localPos;
  int globalPos;
  private long lapStartMs;
  int bestPos;
  private int bestLap;
  public long bestTime = System.currentTimeMillis();
  public int finishTick;
  public int finishRank;
  
  public static int[] lastHit = new int[3];
  
  public byte targetIndex;
  public long target2;
  public long delta;
  private boolean pushing2;
  private int hitCount;
  private int stepsLeft;

  public Sprite(int startX, int startY, boolean playerControlled, boolean isMirrored, int carIdx) {
    this.finished = false;
    this.pathIndex = startY;
    this.speedScale = carIdx;
    this.mirrored = isMirrored;
    baseSpeed = speedTable[GameScreen.selected];
    decelBase = FixedMath.div(FixedMath.TWO_PI, baseSpeed);
    this.circumference = FixedMath.div(FixedMath.fromInt(GameScreen.frameInterval), FixedMath.fromInt(1000L));
    this.setSpeed(maxSpeed);
  }
  
  /**
   * Finds the nearest waypoint from index 0 and starts lap and prevSeg so the first crossing into
   * segment 0 brings lap from -1 to 0.
   */
  public final void resetProgress() {
    this.nearestSeg = Track.nearestPoint(this.posX, this.posY, 0);
    this.bestLap = -1;
    this.lap = -1;
    this.prevSeg = Track.segmentCount - 1;
    // A best time this large is replaced by the first completed lap.
    this.bestTime = 2147483647L;
    // Starts far below any real position so the first updateProgress call sets it.
    this.bestPos = -1000;
    this.updateProgress();
  }
  
  // Maps a heading angle to one of the 16 sprite frames.
  public static final int segmentOf(long position) {
    // Adds half a frame width before dividing so each frame is centred on its angle; the result is
    // pulled back into 0 to 15 below.
    int index = (int)(FixedMath.normalizeAngle(FixedMath.HALF_PI - position + FixedMath.PI_OVER_16) / FixedMath.PI_OVER_8);
    if(index < 0) {
      index = index + 16;
    }

    return index < 16 ? index : index - 16;
  }
  
  public final void checkPickup() {
    // Tiles on row 0 or column 0 are never checked, and nothing is checked while the sprite is
    // dying.
    if(this.tileX > 0 && this.tileX < Resources.mapColumns && this.tileY > 0 && this.tileY < Resources.mapRows && !this.dying) {
      if(Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.markerTiles[0]) {
        this.turnDir = 0;
      } else if(Resources.tileMap[this.tileY][this.tileX] + Resources.tileOffset == Resources.markerTiles[1]) {
        this.turnDir = 1;
      } else {
        // Any hazard tile, or the third marker tile, kills the sprite; the dying check stops a
        // second call once die has run.
        for(int i = 0; i < Resources.hazardTiles.length; ++i) {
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

    if(!this.dying) {
      this.physicsStep();
      this.checkPickup();
    }

    this.tickTimers();
    this.updateProgress();
    if(this.nearLimit) {
      ++this.warnFrames;
    }

    // Falling too far behind the best position counts as a crash.
    if(this.warnFrames == 10) {
      this.deathTimer = 1;
      this.warnFrames = 0;
    }

    this.updateState();
  }
  
  public final void tickTimers() {
    // When the death timer reaches zero the sprite respawns at its best position.
    if(this.deathTimer > 0) {
      --this.deathTimer;
      if(this.deathTimer == 0) {
        this.advanceSpawn();
      }
    }

    if(this.blinkTimer > 0) {
      // Toggles visibility every third tick, so a blinkTimer of 30 gives ten toggles; it ends
      // visible whatever the parity.
      if(this.blinkTimer % 3 == 0) {
        this.visible = !this.visible;
      }

      --this.blinkTimer;
      if(this.blinkTimer == 0) {
        this.visible = true;
      }
    }

  }
  
  /**
   * Alternates between the two corner points so that consecutive respawns land on different sides
   * of the track.
   */
  private void advanceSpawn() {
    phase = (phase + 1) % 2;
    // Respawns on the segment under bestPos within the current lap and drops lap back to the lap
    // that position lies in.
    int seg = Track.segmentAt(this.bestPos % Track.totalLength);
    if(this.lap > -1) {
      this.lap = this.bestPos / Track.totalLength;
    }

    this.reset(Track.cornerX[seg][phase], Track.cornerY[seg][phase], Track.colorIdx[seg]);
    this.blinkTimer = 30;
    this.dying = false;
  }
  
  public final void die() {
    this.dying = true;
    this.deathTimer = 5;
    this.velocity = 0L;
  }
  
  public final void paint(Graphics graphics) {
    if(this.visible) {
      this.drawSprite(graphics);
      if(this.turnDir == 0) {
        return;
      }

      this.drawSparks(graphics);
    }

  }
  
  public final void drawSparks(Graphics graphics) {
    ++this.animTick;
    if(this.animTick > 500) {
      this.animTick = 0;
    }

    // The clip is set again before each draw because the sprite draw may change it.
    graphics.setClip(RaceScreen.instance.cameraX + 5, RaceScreen.instance.cameraY + 10, RaceScreen.instance.width, RaceScreen.instance.height);
    // Two sparks are drawn mirrored about the frame offset, drifting from 0 to 9 pixels as
    // animTick cycles.
    Resources.sparks.drawFrame(graphics, this.animTick % 7, this.screenX + this.animTick % 10 + frameOffsetX[this.frame], this.screenY + this.animTick % 10 + frameOffsetY[this.frame]);
    graphics.setClip(RaceScreen.instance.cameraX + 5, RaceScreen.instance.cameraY + 10, RaceScreen.instance.width, RaceScreen.instance.height);
    Resources.sparks.drawFrame(graphics, this.animTick % 7, this.screenX - this.animTick % 10 + frameOffsetX[this.frame], this.screenY - this.animTick % 10 + frameOffsetY[this.frame]);
  }
  
  private void drawSprite(Graphics graphics) {
    int sheet = this.mirrored?1:0;
    // direction ranges from -2 to 3, so column ranges from 0 to 5.
    int column = this.direction + 2;
    Resources.carSprites[sheet][column].drawFrame(graphics, this.frame, this.screenX, this.screenY);
  }
  
  /**
   * Mode 5 accelerates and mode 2 brakes with no turn; 3 and 6 turn forward, 4 and 7 turn back.
   * Any other mode clears all three flags.
   */
  public final void setMode(int mode) {
    this.accelerating = false;
    this.braking = false;
    this.pushing2 = false;

    switch(mode) {
    case 2:
      this.braking = true;
      break;
    case 3:
      this.accelerating = true;
      this.turnForward();
      break;
    case 4:
      this.accelerating = true;
      this.turnBack();
      break;
    case 5:
      this.accelerating = true;
      break;
    case 6:
      this.braking = true;
      this.turnForward();
      break;
    case 7:
      this.braking = true;
      this.turnBack();
    }

  }
  
  private void turnForward() {
    this.pushing2 = true;
    // While a forward turn is still further than one step from its target, repeated input does not
    // move the target again.
    if(this.forward && Geometry.angleDistance(this.position, this.target2) > Math.abs(this.delta)) {
      return;
    }
    if(this.reversing) {
      this.hitCount = 0;
    }

    this.reversing = false;
    this.forward = true;
    // Moves the target one table entry on from the previous target and sets the number of steps
    // needed at the rate decel.
    this.targetIndex = Geometry.wrapDirection((byte)(this.targetIndex + 1));
    this.target2 = Geometry.DIR_ANGLES[this.targetIndex];
    this.delta = this.decel;
    // This division fails if decel is zero.
    this.stepsLeft = (int)(Geometry.angleDistance(this.target2, this.position) / this.decel);
  }
  
  private void turnBack() {
    this.pushing2 = true;
    if(this.reversing && Geometry.angleDistance(this.position, this.target2) > Math.abs(this.delta)) {
      return;
    }
    if(this.forward) {
      this.hitCount = 0;
    }

    this.forward = false;
    this.reversing = true;
    this.targetIndex = Geometry.wrapDirection((byte)(this.targetIndex - 1));
    this.target2 = Geometry.DIR_ANGLES[this.targetIndex];
    this.delta = -this.decel;
    this.stepsLeft = (int)(Geometry.angleDistance(this.target2, this.position) / this.decel);
  }
  
  // Rotates the heading towards the target angle, snapping once it is passed.
  private void move() {
    if(this.delta != 0L) {
      long next = FixedMath.normalizeAngle(this.position + this.delta);
      ++this.hitCount;
      --this.stepsLeft;
      // Clamps a step that would overshoot so that the heading lands exactly on the target, which
      // ends the turn below.
      if(this.forward && Geometry.isAngleAhead(next, this.target2) || this.reversing && Geometry.isAngleBehind(next, this.target2)) {
        next = this.target2;
      }

      this.position = next;
      this.segment = Geometry.angleToDirection(this.position);
      if(this.position == this.target2) {
        this.forward = false;
        this.reversing = false;
        this.delta = 0L;
        this.hitCount = 0;
        this.stepsLeft = 0;
      }

    }
  }
  
  /**
   * The parameter hides the static maxSpeed. All rates are scaled by circumference, the frame time
   * in seconds, so speeds are per frame and accelerations per frame squared.
   */
  public final void setSpeed(long maxSpeed) {
    // With maxSpeed 300 this step is 200 divided by 2, which is 100 per second squared before
    // scaling.
    this.maxStep = FixedMath.div(maxSpeed * 2L / 3L, minSpeed);
    this.negStep = -FixedMath.div(maxSpeed, friction);
    this.topSpeed = FixedMath.mul(maxSpeed, this.circumference);
    this.accel = FixedMath.mul(this.maxStep, FixedMath.square(this.circumference));
    this.reverseDecel = FixedMath.mul(this.negStep, FixedMath.square(this.circumference));
    this.decel = FixedMath.mul(decelBase, this.circumference);
    // The step thresholds are durations in seconds turned into frame counts; with a frame of 0.05
    // s, 1.2 gives 24 frames.
    this.stepsHigh = (int)(thresholdHigh / this.circumference);
    this.stepsMid = (int)(thresholdMid / this.circumference);
    this.stepsLow = (int)(thresholdLow / this.circumference);
    // The grip and surface drag terms are divided by topSpeed so that multiplying them by velocity
    // gives a drag that grows with speed.
    this.reverseStep = FixedMath.div(FixedMath.mul(reverseAccel, this.accel), this.topSpeed);

    for(int i = 0; i < this.stepTable.length; ++i) {
      this.stepTable[i] = FixedMath.div(FixedMath.mul(accelTable[i], this.accel), this.topSpeed);
    }

  }
  
  public final void reset(int startX, int startY, byte startAngle) {
    this.posX = startX;
    this.posY = startY;
    this.velocity = 0L;
    this.position = Geometry.DIR_ANGLES[startAngle];
    this.segment = startAngle;
    this.forward = false;
    this.reversing = false;
    this.delta = 0L;
    this.target2 = this.position;
    this.targetIndex = Geometry.angleToDirection(this.position);
    this.hitCount = 0;
    this.updateTiles();
    this.updateScreen();
    this.updateProgress();
  }
  
  private void physicsStep() {
    move();
    // Thrust falls linearly towards zero as velocity nears topSpeed.
    this.accelDelta = this.accelerating ? FixedMath.mul(this.accel, FixedMath.div(this.topSpeed - this.velocity, this.topSpeed)) : 0L;
    this.brakeDelta = this.braking ? this.reverseDecel : 0L;
    this.gripDelta = this.grip == 0L?0L:FixedMath.mul(this.reverseStep, this.velocity);
    int surface = Resources.surfaceAt(this.tileY, this.tileX);
    this.slopeDelta = FixedMath.mul(this.stepTable[surface], this.velocity);
    this.totalDelta = this.accelDelta + this.brakeDelta + this.gripDelta + this.slopeDelta;
    // After the deltas are added, velocity is kept between 0 and topSpeed, so braking never
    // reverses the sprite.
    this.velocity += this.totalDelta;
    if(this.velocity > this.topSpeed) {
      this.velocity = this.topSpeed;
    }

    if(this.velocity < 0L) {
      this.velocity = 0L;
    }

    // Only the integer part of velocity moves the sprite, so fractional speed does not change the
    // position.
    this.deltaX = Geometry.cosScaled(this.position, (int)FixedMath.toInt(this.velocity));
    this.deltaY = Geometry.sinScaled(this.position, (int)FixedMath.toInt(this.velocity));
    this.posX += this.deltaX;
    this.posY += this.deltaY;
    this.updateTiles();
    this.updateScreen();
  }
  
  public final void updateProgress() {
    this.updateSegment();
    this.onTrack = this.offsetY < 0?0:1;
    // Crossing from the last segment to the first completes a lap.
    if(this.prevSeg == Track.segmentCount - 1 && this.segIndex == 0) {
      ++this.lap;
      if(this.lap > this.bestLap) {
        this.bestLap = this.lap;
        this.recordFinish();
      }
    }

    if(this.prevSeg == 0 && this.segIndex == Track.segmentCount - 1) {
      --this.lap;
    }

    this.prevSeg = this.segIndex;
    this.localPos = Track.cumLength[this.segIndex] + this.offsetX;
    // Progress measured as a distance along the whole race; bestPos keeps the highest value
    // reached.
    this.globalPos = this.lap * Track.totalLength + this.localPos;
    if(this.globalPos > this.bestPos) {
      this.bestPos = this.globalPos;
    }

    // Being more than 90 units behind bestPos means the sprite has gone backwards.
    this.nearLimit = this.bestPos - this.globalPos > 90;
  }
  
  private void updateSegment() {
    this.nearestSeg = Track.nearestIndex(this.posX, this.posY, this.nearestSeg);
    int next = Track.nextIndex(this.nearestSeg);
    int prev = Track.prevIndex(this.nearestSeg);
    lastHit = Geometry.rotatePoint(Track.trackX[this.nearestSeg], Track.trackY[this.nearestSeg], Track.trackX[next], Track.trackY[next], this.posX, this.posY, lastHit);
    this.offsetY = -lastHit[1];
    this.offsetX = lastHit[0];
    // A negative offset means the position lies before this waypoint, so it is measured on the
    // segment that ends here.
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
    // Lap 0 is the crossing of the start line, so it has no lap time, and its timer starts at the
    // race start time.
    if(this.lap > 0) {
      long lapTime = System.currentTimeMillis() - this.lapStartMs;
      if(lapTime < this.bestTime) {
        this.bestTime = lapTime;
      }
    }

    this.lapStartMs = this.lap > 0?now:RaceScreen.startTime;
    // Reaching the set lap count finishes the sprite; finishRank is the number of sprites that
    // finished before it, and its speed is changed to maxLap.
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
    // Beyond 25 units there is no hit. When the headings differ by at most one step, the test is a
    // 30 by 16 box in this sprite's frame; otherwise it is a radius of 15.
    if(distance > 25) {
      return false;
    } else {
      if(Geometry.directionDistance(this.segment, other.segment) <= 1) {
        lastHit = Geometry.offsetTowardDirection(this.posX, this.posY, this.segment, other.posX, other.posY, lastHit);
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
    // World coordinates are drawn at half scale, offset by the same 5 and 10 as the clip.
    this.screenX = (this.posX >> 1) + 5;
    this.screenY = (this.posY >> 1) + 10;
  }
  
  private int getDirection() {
    return Geometry.sign(this.direction);
  }
  
  private int inputDirection() {
    if(this.forward && this.pushing2) {
      return -1;
    } else {
      return this.reversing && this.pushing2?1:0;
    }
  }
  
  /**
   * direction holds the lean: 0 is none, ±1 is slight and ±2 is full, and 3 is the crash. Changes
   * wait on stepCount, the ticks since the last change, compared with the low, mid and high
   * thresholds.
   */
  private void updateState() {
    this.frame = segmentOf(this.position);
    if(this.dying) {
      this.direction = 3;
      this.hitCount = 0;
    } else {
      int previous = this.direction;
      int current = this.getDirection();
      int requested = this.inputDirection();
      boolean same = current == requested;
      // A zero current value counts any requested non-zero lean as opposite.
      boolean opposite = current == 0?requested != 0:current * requested < 0;
      switch(Math.abs(previous)) {
      case 0:
        if(same || this.stepCount < this.stepsLow) {
          this.direction = 0;
        } else {
          this.direction = requested;
        }
        break;
      case 1:
        if(same && this.stepCount >= this.stepsHigh) {
          this.direction = 2 * previous;
        } else if(!same && this.stepCount >= this.stepsMid) {
          this.direction = 0;
        } else if(opposite && this.stepCount >= this.stepsLow) {
          this.direction = 0;
        } else {
          this.direction = previous;
        }
        break;
      case 2:
        if(!same && !opposite && this.stepCount >= this.stepsMid) {
          this.direction = current;
        } else if(opposite && this.stepCount >= this.stepsLow) {
          this.direction = current;
        } else {
          this.direction = previous;
        }
        break;
      case 3:
        this.direction = 0;
      }

      // stepCount counts from the last change of direction.
      if(previous != this.direction) {
        this.stepCount = 0;
      }

      ++this.stepCount;
    }
  }

  public int speedScale = 1;
  public int deathTimer;
  public boolean dying;
	
  
}
