/*
 * Checks race rules by driving a RaceScreen frame by frame. Each test builds a race with
 * Phone.race, places riders with Sprite.reset, calls update() a capped number of times and asserts
 * on rider fields such as dying, finished, lap, velocity and blinkTimer. The frame caps keep a
 * broken rule from hanging the suite, so a rule that never fires shows up as a failed assertion.
 * Track.segDir and the Resources tables are static and are read right after Phone.race, so each
 * check sees the track set up last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest
{
    @BeforeClass
    public static void startGame()
    {
        // Runs once for the class, so every test below builds its races on this one started game.
        Phone.start("memory");
    }

    @Test
    public void aComputerRiderCompletesALapOnEveryTrack()
    {
        // Covers every track, and the failure message gives the track number counted from 1; 1500
        // frames is the cap before an unfinished rider fails.
        for (int track = 0; track < Resources.trackCount; ++track)
        {
            RaceScreen race = Phone.race(track, 1, 1);
            for (int frame = 0; frame < 1500 && !race.riders[1].finished; ++frame)
            {
                race.update();
            }
            assertTrue("track " + (track + 1), race.riders[1].finished);
            // With this race set-up, a finished rider reports lap 1.
            assertEquals(1, race.riders[1].lap);
        }
    }

    @Test
    public void negativeValuesRoundHalfAwayFromZeroLikePositiveOnes()
    {
        // Rounding is symmetric: 1.5 goes to 2 and -1.5 to -2 (flooring x + 0.5 would give -1),
        // while -1.3 shows that values under the half still move toward zero.
        assertEquals(2, FixedMath.roundToInt(FixedMath.parseFixed("1.5")));
        assertEquals(-2, FixedMath.roundToInt(FixedMath.parseFixed("-1.5")));
        assertEquals(-1, FixedMath.roundToInt(FixedMath.parseFixed("-1.3")));
    }

    @Test
    public void cornersAreMarkedByTheWayTheyTurn()
    {
        // segDir holds the track just built, so each Phone.race must come right before its check:
        // segment 5 of track 0 turns one way (-1) and segment 3 of track 1 the other (1).
        Phone.race(0, 1, 3);
        assertEquals(-1, Track.segDir[5]);
        Phone.race(1, 1, 3);
        assertEquals(1, Track.segDir[3]);
    }

    @Test
    public void lapsCountAtTheStartLineBothWays()
    {
        RaceScreen race = Phone.race(0, 1, 3);
        Sprite player = race.player;
        // A rider starts at lap -1, and its first crossing within 30 frames raises this to 0.
        assertEquals(-1, player.lap);
        for (int frame = 0; frame < 30 && player.lap < 0; ++frame)
        {
            race.update();
        }
        assertEquals(0, player.lap);
        // A reset at the first start position sets the lap back to -1.
        player.reset(Resources.startPositions[0][0], Resources.startPositions[1][0], (byte)10);
        assertEquals(-1, player.lap);
    }

    @Test
    public void hazardCrashesAndTheRiderRespawnsBlinkingAtItsBestPosition()
    {
        RaceScreen race = Phone.race(0, 1, 3);
        Sprite player = race.player;
        // Phone.tile(5) gives the x and y of a tile of kind 5; one update there must start a crash
        // and zero the velocity.
        int[] at = Phone.tile(5);
        player.reset(at[0], at[1], (byte)2);
        race.update();
        assertTrue(player.dying);
        assertEquals(0L, player.velocity);
        // Five more frames end the crash, and the rider must then blink on a drivable tile.
        for (int frame = 0; frame < 5; ++frame)
        {
            race.update();
        }
        assertFalse(player.dying);
        assertTrue(player.blinkTimer > 0);
        assertTrue(Resources.isDrivable(Resources.tileAt(player.tileY, player.tileX)));
    }

    @Test
    public void theTopAndLeftEdgesCrashTheRiderAndItRespawnsOnTheTrack()
    {
        for (int track = 0; track < Resources.trackCount; ++track)
        {
            RaceScreen race = Phone.race(track, 1, 3);
            int col = 2;
            int row = 2;
            // Scans row 2 rightward from column 2 for the first tile of kind 1, then column 2
            // downward for the first such row, which gives a start point next to each edge.
            while (Resources.tileAt(2, col) != 1)
            {
                ++col;
            }
            while (Resources.tileAt(row, 2) != 1)
            {
                ++row;
            }
            // Pixel position is the tile index times tileSize plus 16, e.g. column 5 at a tileSize
            // of 32 gives 176; direction 4 is used for the top edge and 8 for the left.
            crashAndRespawn(race, "track " + (track + 1) + " top", col * Resources.tileSize + 16, 2 * Resources.tileSize + 16, (byte)4);
            crashAndRespawn(race, "track " + (track + 1) + " left", 2 * Resources.tileSize + 16, row * Resources.tileSize + 16, (byte)8);
        }
    }

    /**
     * Puts the rider at (x, y) at top speed, waits up to 30 frames for a crash and up to 30 more
     * for it to end, then checks that it blinks on a drivable tile; edge labels each failure.
     */
    private static void crashAndRespawn(RaceScreen race, String edge, int x, int y, byte direction)
    {
        Sprite player = race.player;
        player.reset(x, y, direction);
        player.velocity = player.topSpeed;
        for (int frame = 0; frame < 30 && !player.dying; ++frame)
        {
            race.update();
        }
        assertTrue(edge, player.dying);
        for (int frame = 0; frame < 30 && player.dying; ++frame)
        {
            race.update();
        }
        assertFalse(edge, player.dying);
        assertTrue(edge, player.blinkTimer > 0);
        assertTrue(edge, Resources.isDrivable(Resources.tileAt(player.tileY, player.tileX)));
    }

    @Test
    public void withNoKeyThePlayerCrashesRespawnsAndStillFinishes()
    {
        RaceScreen race = Phone.race(0, 1, 1);
        Sprite player = race.player;
        // keyState 0 means no key is held for the whole race; the 3000-frame cap, double the one
        // for computer riders, leaves room for crashes and respawns.
        Phone.game.keyState = 0;
        for (int frame = 0; frame < 3000 && !player.finished; ++frame)
        {
            race.update();
        }
        assertTrue(player.finished);
    }

    @Test
    public void ridingTheWrongWayRespawnsTheRider()
    {
        RaceScreen race = Phone.race(0, 1, 3);
        Sprite player = race.player;
        // Waypoint 3 with direction 10 and cleared progress sets up the wrong-way case; within 60
        // frames the rider must respawn, seen as blinkTimer turning positive.
        player.reset(Resources.waypointX[3], Resources.waypointY[3], (byte)10);
        player.resetProgress();
        int blinked = 0;
        for (int frame = 0; frame < 60 && blinked == 0; ++frame)
        {
            race.update();
            blinked = player.blinkTimer;
        }
        assertTrue(blinked > 0);
    }

    @Test
    public void theRiderBehindCrashesIntoTheOneAhead()
    {
        RaceScreen race = Phone.race(0, 1, 3);
        Sprite behind = race.riders[1];
        Sprite ahead = race.player;
        // The computer rider sits 8 pixels left of and 8 below waypoint 2, and both riders head in
        // direction 2; one update must crash only that rider.
        behind.reset(Resources.waypointX[2] - 8, Resources.waypointY[2] + 8, (byte)2);
        ahead.reset(Resources.waypointX[2], Resources.waypointY[2], (byte)2);
        race.update();
        assertTrue(behind.dying);
        assertFalse(ahead.dying);
    }

    @Test
    public void twoComputerRidersSideBySideDoNotWaitForEachOther()
    {
        RaceScreen race = Phone.race(1, 2, 3);
        int far = Resources.waypointCount / 2;
        // Moving the player halfway along the waypoint list keeps it away from the pair.
        race.player.reset(Resources.waypointX[far], Resources.waypointY[far], Resources.waypointDirs[far]);
        Sprite left = race.riders[1];
        Sprite right = race.riders[2];
        // These fixed positions on track 1 give both riders the same localPos, checked next; each
        // must then gain more than 30 globalPos in 30 frames.
        left.reset(309, 410, (byte)1);
        right.reset(324, 425, (byte)3);
        left.resetProgress();
        right.resetProgress();
        assertEquals(left.localPos, right.localPos);
        int from = left.globalPos;
        for (int frame = 0; frame < 30; ++frame)
        {
            race.update();
        }
        assertTrue(left.globalPos > from + 30);
        assertTrue(right.globalPos > from + 30);
    }

    @Test
    public void grassAndKerbsSlowTheBikeAndKerbsSpark()
    {
        RaceScreen race = Phone.race(0, 1, 3);
        Sprite player = race.player;
        long[] speeds = new long[3];
        // Kind order matters because speeds is compared by index: by the checks below, kind 2
        // keeps top speed, kind 3 slows the bike and sparks, and kind 1 slows it most.
        int[] kinds = {2, 3, 1};
        for (int i = 0; i < 3; ++i)
        {
            int[] at = Phone.tile(kinds[i]);
            player.reset(at[0], at[1], (byte)0);
            player.velocity = player.topSpeed;
            race.update();
            speeds[i] = player.velocity;
            if (kinds[i] == 3)
            {
                assertEquals(1, player.sparking);
            }
        }
        assertEquals(player.topSpeed, speeds[0]);
        assertTrue(speeds[1] < speeds[0]);
        assertTrue(speeds[2] < speeds[1]);
    }
}
