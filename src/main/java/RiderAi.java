/*
 * Drives one AI rider: RaceScreen calls think each frame for every unfinished AI rider, and think
 * reduces the track and the other riders to one Sprite mode code. It picks a track segment ahead,
 * either holds the rider's own lane or moves to the lane opposite a close rival, and steers one
 * direction step toward that lane's corner point. It sets slow-down when the turn is too sharp for
 * the road ahead or another rider is in the way. Each constructor rewrites the shared statics, and
 * Sprite.lastHit serves as scratch output.
 */
import java.util.Random;

public final class RiderAi
{
    public final Sprite rider;
    
    private long desiredAngle;
    
    private byte steerMode;
    
    private long desiredLine;
    
    public static final long tick = FixedMath.fromInt(1L);
    
    private long brakeLimit;
    
    private int lastMode;
    
    boolean shouldSlowDown;
    
    boolean steerLeft;
    
    boolean steerRight;
    
    /**
     * Contact distance: 15 scaled by 1.5, then converted to int.
     */
    public static final int nearDistance = (int)FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(15L), FixedMath.parseFixed("1.5")));
    
    public static final long unit = FixedMath.parseFixed("1");    
    
    /**
     * Frames per unit time, set by initTiming; willCollideWith accepts contacts predicted within
     * this many frames.
     */
    public static int tickInterval;
    
    /**
     * Sideways slack around the lane point: half of Track.spacing, but at least 10.
     */
    public static int viewRadius;
    
    private int laneIndex;
    private int routeIndex;
    
    private static final long resetInterval = FixedMath.fromInt(20L);
    
    /**
     * Number of frames in resetInterval. updateSlot is a random frame within it, so riders refresh
     * their speed on different frames; the value must be at least 1 for the modulo in jitterSpeed.
     */
    private final int updatePeriod;
    
    private static  final Random random = new Random();
    
    private static final long jitter = FixedMath.parseFixed("0.2");
    
    private final int updateSlot;
    
    /**
     * speedCap and baseSpeed are Sprite.maxSpeed times fastFactors and slowFactors at the
     * difficulty index, so difficulty 1 gives 1.2 and 1.0 times maxSpeed.
     */
    private static long speedCap = Sprite.maxSpeed;
    
    private static long baseSpeed;
    
	private static long slowFactors[] = new long[]{FixedMath.parseFixed("0.8"), FixedMath.ONE,     FixedMath.parseFixed("1.2")};
	private static long fastFactors[] = new long[]{FixedMath.ONE,         FixedMath.parseFixed("1.2"), FixedMath.parseFixed("1.4")};    
    
    private static final long minGap = FixedMath.fromInt(1L);
    
    /**
     * Set by hasCloseRival; chooseMode returns mode 2 only after that, so applyMode can read its
     * lane.
     */
    private Sprite target = null;
    
    private static final long avoidWeight = FixedMath.parseFixed("0.33");
    
    private static final long lookAheadBase = FixedMath.fromInt(30L);
    
    private static long avoidScale;
    
    /**
     * lookAheadTicks, routeSlot and routeDirection are recomputed at the start of each think.
     */
    private int lookAheadTicks;
    
    private int routeSlot;
    
    private int routeDirection;

    public RiderAi(Sprite rider)
    {
        this.rider = rider;
        this.lastMode = -1;
        viewRadius = Track.spacing / 2 > 10?Track.spacing / 2:10;
        speedCap = FixedMath.mul(Sprite.maxSpeed, fastFactors[GameScreen.difficulty]);
        baseSpeed = FixedMath.mul(Sprite.maxSpeed, slowFactors[GameScreen.difficulty]);
        this.initTiming();
        this.updatePeriod = (int)FixedMath.toInt(FixedMath.div(resetInterval, rider.frameSeconds));
        this.updateSlot = Math.abs(random.nextInt()) % this.updatePeriod;
        avoidScale = FixedMath.mul(avoidWeight, GameScreen.baseTicks);
        rider.setSpeed(speedCap);
    }    
    
    private final void initTiming()
    {
        this.brakeLimit = FixedMath.mul(tick, this.rider.turnRate);
        tickInterval = (int)(unit / this.rider.frameSeconds);
    }

    /**
     * Order matters: the look-ahead fixes the segment that mode and steering use, checkSide must
     * see the chosen direction before the flags are classified, and desiredLine, the turn still
     * needed, feeds checkBraking.
     */
    public final void think()
    {
        this.jitterSpeed();
        this.resetFlags();
        this.computeLookAhead();
        int mode;
        // applyMode runs only when the mode changes, so the lane picked for an overtake is kept
        // until the mode changes back.
        if((mode = this.chooseMode()) != this.lastMode)
        {
            this.applyMode(mode);
            this.lastMode = mode;
        }

        this.steerMode = this.pickSteer();
        this.checkSide(this.steerMode);
        this.desiredAngle = Geometry.DIR_ANGLES[this.steerMode];
        this.desiredLine = Geometry.angleDistance(this.rider.heading, this.desiredAngle);
        this.checkDanger();
        this.rider.setMode(classifyRoute(this.steerLeft, this.steerRight, this.shouldSlowDown));
    }

    private final void resetFlags()
    {
        this.shouldSlowDown = false;
        this.steerLeft = false;
        this.steerRight = false;
    }

    /**
     * Rivals are looked for only inside a passing zone or while already overtaking, so an overtake
     * goes on past the zone as long as the rival stays close.
     */
    private final int chooseMode()
    {
        boolean inZone = Resources.isPassingZone(this.rider.tileY, this.rider.tileX);
        boolean rivalClose = false;
        if(inZone || this.lastMode == 2)
        {
            rivalClose = this.hasCloseRival();
        }

        if(rivalClose)
        {
            return 2;
        }
        return 3;
    }

    private final void applyMode(int mode)
    {
        if(mode == 3)
        {
            this.laneIndex = this.rider.lane;
        }

        if(mode == 2)
        {
            // A target lane other than 0 sends this rider to lane 0.
            this.laneIndex = this.target.lane == 0?1:0;
        }

    }

    private final byte pickSteer()
    {
        this.routeIndex = this.routeDirection;
        return this.steerFor(this.routeIndex, this.laneIndex);
    }

    /**
     * steerLeft wins over steerRight when both are set.
     */
    private static final int classifyRoute(boolean left, boolean right, boolean slowDown)
    {
        int mode;
        if(slowDown)
        {
            if(left)
            {
                mode = 6;
            }
            else if(right)
            {
                mode = 7;
            }
            else
            {
                mode = 2;
            }
        }
        else if(left)
        {
            mode = 3;
        }
        else if(right)
        {
            mode = 4;
        }
        else
        {
            mode = 5;
        }

        return mode;
    }

    private final void checkDanger()
    {
        if(this.checkBraking())
        {
            this.shouldSlowDown = true;
        }

        if(this.isBlockedByRider())
        {
            this.shouldSlowDown = true;
        }

    }

    /**
     * Brakes when velocity times the remaining turn, divided by the open road ahead (steps times
     * stepLength, with steps at least 2), exceeds brakeLimit. Cutting the clear steps from 8 to 4
     * doubles the left side, so fast riders facing sharp turns with little road ahead slow down
     * first.
     */
    private final boolean checkBraking()
    {
        int steps;
        if((steps = this.lookAheadSteps()) < 2)
        {
            steps = 2;
        }

        return FixedMath.mul(this.rider.velocity, this.desiredLine) / (steps * Resources.stepLength) > this.brakeLimit;
    }

    /**
     * Counts up to 8 drivable tiles along the heading and stops at the map edge. Odd steps move by
     * DIR_X/DIR_Y and even steps by DIR_X2 minus DIR_X, so each pair of steps advances by DIR_X2,
     * DIR_Y2.
     */
    private final int lookAheadSteps()
    {
        int col = this.rider.tileX;
        int row = this.rider.tileY;
        int steps = 0;
        byte direction = Geometry.angleToDirection(this.rider.heading);
        while(steps < 8 && Resources.isDrivable(Resources.tileAt(row, col)))
        {
            ++steps;
            if(steps % 2 == 1)
            {
                col += Geometry.DIR_X[direction];
                row += Geometry.DIR_Y[direction];
            }
            else
            {
                col += Geometry.DIR_X2[direction] - Geometry.DIR_X[direction];
                row += Geometry.DIR_Y2[direction] - Geometry.DIR_Y[direction];
            }

            if(col < 0 || col >= Resources.tileMap[0].length || row < 0 || row >= Resources.tileMap.length)
            {
                break;
            }
        }

        return steps;
    }

    /**
     * Only unfinished riders ahead by localPos and within a distanceRatio of 100 are passed to
     * willCollideWith.
     */
    private final boolean isBlockedByRider()
    {
        for(int index = 0; index < RaceScreen.instance.ridersSorted.length; ++index)
        {
            Sprite other = RaceScreen.instance.ridersSorted[index];
            if(this.rider != other && !other.finished && this.rider.localPos < other.localPos && Geometry.distanceRatio(Math.abs(this.rider.posX - other.posX), Math.abs(this.rider.posY - other.posY)) <= 100 && this.willCollideWith(other))
            {
                return true;
            }
        }

        return false;
    }

    private final boolean willCollideWith(Sprite other)
    {
        int dx = other.posX - this.rider.posX;
        int dy = other.posY - this.rider.posY;
        int distance;
        if((distance = Geometry.distanceRatio(Math.abs(dx), Math.abs(dy))) < nearDistance)
        {
            return true;
        }
        else
        {
            int relX = this.rider.deltaX - other.deltaX;
            int relY = this.rider.deltaY - other.deltaY;
            // Riders with identical motion never close the gap.
            if(relX == 0 && relY == 0)
            {
                return false;
            }
            else
            {
                // rotatePoint writes into the shared Sprite.lastHit, so its results are read right
                // away, before another call overwrites them.
                Sprite.lastHit = Geometry.rotatePoint(0, 0, relX, relY, dx, dy, Sprite.lastHit);
                int offset;
                if(Math.abs(offset = Sprite.lastHit[1]) < nearDistance)
                {
                    int along = Sprite.lastHit[0] / Sprite.lastHit[2];
                    // distance is at least nearDistance here and |offset| is below it, so distance
                    // - offset is positive. The result counts as a hit when along is not negative
                    // and contact falls within tickInterval frames.
                    int ticks = (distance - nearDistance) * along / (distance - offset);
                    if(along >= 0 && Math.abs(ticks) <= tickInterval)
                    {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    private final void checkSide(byte direction)
    {
        if(direction != this.rider.headingDir)
        {
            if(Geometry.isAdjacent(direction, this.rider.headingDir))
            {
                this.steerLeft = true;
            }
            else
            {
                this.steerRight = true;
            }
        }

    }

    /**
     * Measures the rider's sideways offset from the lane's corner point on the route segment.
     * Within viewRadius and without a safe overtake it keeps the segment direction; otherwise it
     * turns one direction step, to the next direction for a negative offset and the previous one
     * otherwise.
     */
    private final byte steerFor(int route, int lane)
    {
        Geometry.offsetTowardDirection(Track.cornerX[route][lane], Track.cornerY[route][lane], Track.waypointDirs[route], this.rider.posX, this.rider.posY, Sprite.lastHit);
        int offset = -Sprite.lastHit[1];
        byte routeDir = Track.waypointDirs[route];
        boolean overtakeSafe = this.isOvertakeSafe();
        byte steer;
        if(Math.abs(offset) <= viewRadius && !overtakeSafe)
        {
            steer = routeDir;
        }
        else
        {
            steer = offset < 0?Geometry.nextDirection(routeDir):Geometry.previousDirection(routeDir);
        }

        return steer;
    }

    private final void jitterSpeed()
    {
        if(this.rider.tickCount % this.updatePeriod != this.updateSlot)
        {
            return;
        }
        // noise lies between minus 20 percent of speedCap and 0, so the target never exceeds the
        // chosen speed. Riders behind the player by rank get speedCap and the rest get baseSpeed;
        // at difficulty 0 a rider ahead aims between 0.6 and 0.8 times maxSpeed.
        long noise = -Math.abs(FixedMath.fromInt(random.nextInt())) % (int)FixedMath.mul(speedCap, jitter);
        Sprite player = RaceScreen.instance.player;
        long speed = this.rider.rank > player.rank?speedCap:baseSpeed;
        this.rider.setSpeed(speed + noise);
    }

    /**
     * Scans only the entries before this rider in ridersSorted, which are the riders ranked ahead
     * of it. Each speed is projected onto its own segment's direction, and a rival within
     * Manhattan distance 100 counts when the distance is below minGap times the closing speed. A
     * rival that is as fast or faster gives a gap of 0 or less and never counts.
     */
    private final boolean hasCloseRival()
    {
        for(int index = 0; index < this.rider.rank; ++index)
        {
            Sprite other = RaceScreen.instance.ridersSorted[index];
            int distance;
            if((distance = Math.abs(this.rider.posX - other.posX) + Math.abs(this.rider.posY - other.posY)) <= 100)
            {
				long delta = Geometry.angleDistance(Geometry.DIR_ANGLES[Track.waypointDirs[rider.segIndex]], rider.heading);                
                long ownSpeed = Geometry.projectAngle(this.rider.velocity, delta);
                delta = Geometry.angleDistance(Geometry.DIR_ANGLES[Track.waypointDirs[other.segIndex]], other.heading);
                long otherSpeed = Geometry.projectAngle(other.velocity, delta);
                long gap = FixedMath.mul(minGap, ownSpeed - otherSpeed);
                if(distance < gap)
                {
                    this.target = other;
                    return true;
                }
            }
        }

        return false;
    }

    private final void computeLookAhead()
    {
        long speed = Math.abs(this.rider.velocity);
        // The look-ahead grows with speed, and the sum wraps modulo Track.totalLength, so a point
        // past the finish line maps back to the start of the track.
        this.lookAheadTicks = (int)FixedMath.toInt(lookAheadBase + FixedMath.mul(avoidScale, speed));
        this.routeSlot = (this.rider.localPos + this.lookAheadTicks) % Track.totalLength;
        this.routeDirection = Track.segmentAt(this.routeSlot);
    }

	private final boolean isOvertakeSafe() {
		if(Resources.isPassingZone(rider.tileY, rider.tileX))
			return false;
		// Otherwise true when offsetY is zero or has the same sign as the segment's segDir.
		if((rider.offsetY * Track.segDir[rider.segIndex]) >= 0)
			return true;
		return false;
	}
    
}
