/*
 * Plays whole races through simulated key presses on a running game. It steers the player until
 * game.state leaves 100 or a time limit passes, then checks the finish results, the records entry
 * that follows and the race menu pause. The waits use wall-clock sleeps, so the game loop must
 * keep running while a test waits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest
{
    @Test
    public void singleRaceEndsWithEveryRiderFinishedAndTheResultsListed()
    {
        GameScreen game = Phone.start("memory");
        Phone.singleRaceSetup();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 100);
        RaceScreen race = game.session;
        assertEquals(3, race.riders.length);
        // The 120000 ms bound keeps a stuck race from hanging the test.
        long t0 = System.currentTimeMillis();
        while (game.state == 100 && System.currentTimeMillis() - t0 < 120000)
        {
            Phone.steer(race.player);
            Phone.sleep(30);
        }
        game.keyState = 0;
        Phone.waitFor(15);
        assertEquals(3, Resources.finishOrder.size());
        assertTrue(Resources.finishOrder.contains(race.player));
        // after the race: a lap that enters the empty records table asks for a name first
        Sprite first = race.player;
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.SELECT, 16);
        Phone.press(Phone.FIRE, 18);
        Phone.press(Phone.FIRE, 19);
        Phone.press(Phone.FIRE, 100);
        // Starting another race must bring a new player Sprite.
        assertNotSame(first, race.player);
    }

    @Test
    public void raceMenuContinuesTheSameRaceWithoutThePausedTime()
    {
        GameScreen game = Phone.start("memory");
        Phone.singleRaceSetup();
        Phone.press(Phone.FIRE, 100);
        RaceScreen race = game.session;
        Sprite player = race.player;
        while (race.state == 0)
        {
            Phone.sleep(50);
        }
        Phone.press(Phone.SELECT, 14);
        Phone.sleep(1000);
        Phone.press(Phone.FIRE, 100);
        Phone.sleep(500);
        assertSame(player, race.player);
        // After a 1000 ms wait in the race menu, pausedTotal holds at least that time, so elapsed
        // trails the wall clock since startTime by more than 900 ms.
        assertTrue(race.pausedTotal >= 1000);
        assertTrue(race.elapsed < System.currentTimeMillis() - RaceScreen.startTime - 900);

        // pauseApp moves the game to state 1, and startApp brings it back to 100.
        game.game.pauseApp();
        assertEquals(1, game.state);
        game.game.startApp();
        assertEquals(100, game.state);
    }
}
