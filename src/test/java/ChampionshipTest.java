/*
 * Plays whole championship and multi-player runs through Phone, pressing keys and waiting at each
 * expected game state. The championship tests use file record stores in a fresh temporary home, so
 * progress saved in one game is read back by a new start. The checks cover points and standings
 * after a race, continuing a season after a restart, the last race unlocking a track, and two
 * players taking turns on their own bikes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest
{
    /**
     * Points user.home at an empty folder, so the "file" record stores start without saved
     * progress or records.
     */
    @BeforeClass
    public static void freshRecordStoreFolder() throws Exception
    {
        Phone.freshHome();
    }

    /**
     * Each press waits for the numbered state the game must reach, so a wrong turn fails with the
     * state it landed in; DOWN then FIRE picks CHAMPIONSHIP, and the FIRE at state 63 takes its
     * first entry.
     */
    private static void newSeasonToTheStartScreen()
    {
        Phone.start("file");
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 63);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.FIRE, 23);
        Phone.press(Phone.FIRE, 24);
        Phone.press(Phone.FIRE, 21);
    }

    @Test
    public void raceAddsPointsShowsStandingsAndIsContinuedAfterARestart()
    {
        newSeasonToTheStartScreen();
        Phone.press(Phone.FIRE, 100);
        assertEquals(6, Phone.game.session.riders.length);
        assertEquals(5, GameScreen.lapCount);
        Phone.finishRace();
        Phone.waitFor(27);
        Phone.press(Phone.FIRE);
        Phone.skipNameEntry(32);
        for (int pos = 0; pos < 6; ++pos)
        {
            Sprite rider = (Sprite) Resources.finishOrder.elementAt(pos);
            // On the first race of the season each rider's total equals the points for its
            // finishing place.
            assertEquals(GameScreen.pointsTable[pos], Resources.championshipPoints[rider.riderIndex]);
        }
        Phone.sleep(300);
        for (int pos = 0; pos < 5; ++pos)
        {
            assertTrue(Phone.game.ranking[pos] >= Phone.game.ranking[pos + 1]);
        }
        Sprite winner = (Sprite) Resources.finishOrder.elementAt(0);
        assertEquals(Resources.riderNames[winner.riderIndex], Phone.game.playerNames[0]);
        Phone.press(Phone.FIRE, 21);
        assertEquals(1, Resources.championshipRace);

        // A new start reads record 2 back from the same folder; DOWN at state 63 picks CONTINUE,
        // which must return to the second track with the winner's points kept.
        GameScreen game = Phone.start("file");
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 63);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 21);
        assertEquals(1, game.selection);
        assertEquals(10, Resources.championshipPoints[winner.riderIndex]);
    }

    @Test
    public void aTopThreeSeasonUnlocksTracksAndShowsTheChampionScreen() throws Exception
    {
        newSeasonToTheStartScreen();
        // Index 5 is the last of the six races, and 100 points keep the player ahead, so finishing
        // this race ends the season.
        Resources.championshipRace = 5;
        Resources.championshipPoints[0] = 100;
        Phone.press(Phone.FIRE, 100);
        assertEquals(5, Phone.game.selection);
        Phone.finishRace();
        Phone.waitFor(27);
        Phone.press(Phone.FIRE);
        Phone.skipNameEntry(32);
        Phone.press(Phone.FIRE, 33);
        assertEquals(4, Resources.unlockedTracks);
        // a hide, then a pause, must leave the screen where confirming still leads on
        java.lang.reflect.Field shownOn = javax.microedition.lcdui.Displayable.class.getDeclaredField("currentDisplay");
        shownOn.setAccessible(true);
        Object display = shownOn.get(Phone.game);
        shownOn.set(Phone.game, null);
        Phone.waitFor(99);
        shownOn.set(Phone.game, display);
        Phone.waitFor(33);
        Phone.game.game.pauseApp();
        Phone.game.game.startApp();
        Phone.press(Phone.FIRE, 5);

        Phone.start("file");
        assertEquals(4, Resources.unlockedTracks);
        assertEquals(6, Resources.championshipRace);
    }

    /**
     * Two DOWN presses pick MULTI-PLAYER in the mode menu, and each later press waits for the next
     * setup state.
     */
    private static void twoPlayersToTheFirstBikeScreen()
    {
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.FIRE, 34);
        Phone.press(Phone.FIRE, 37);
        Phone.press(Phone.FIRE, 62);
        Phone.press(Phone.FIRE, 40);
        Phone.press(Phone.FIRE, 38);
    }

    @Test
    public void twoPlayersRaceInTurnOnTheirOwnBikesToThePlayersResults()
    {
        // Player 1 takes bike 1 with RIGHT and player 2 keeps bike 0; each race must load the
        // current player's bike and store that player's finish time.
        GameScreen game = Phone.start("memory");
        twoPlayersToTheFirstBikeScreen();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 39);
        Phone.press(Phone.FIRE, 38);
        assertEquals(2, game.currentPlayer);
        Phone.press(Phone.FIRE, 39);
        Phone.press(Phone.FIRE, 35);
        assertEquals(1, game.currentPlayer);
        Phone.press(Phone.FIRE, 100);
        assertEquals(1, Resources.bike);
        long first = Phone.finishRace().player.finishMs;
        Phone.waitFor(42);
        Phone.press(Phone.FIRE);
        Phone.skipNameEntry(35);
        assertEquals(2, game.currentPlayer);
        Phone.press(Phone.FIRE, 100);
        assertEquals(0, Resources.bike);
        long second = Phone.finishRace().player.finishMs;
        Phone.waitFor(42);
        Phone.press(Phone.FIRE);
        Phone.skipNameEntry(50);
        assertEquals(first, game.times[0]);
        assertEquals(second, game.times[1]);
        assertEquals(1, game.playerBikes[0]);
        assertEquals(0, game.playerBikes[1]);
        // the last player's records table hands on to the players' results too
        game.state = 45;
        Phone.press(Phone.FIRE, 47);
        Phone.press(Phone.FIRE, 5);
        twoPlayersToTheFirstBikeScreen();
        assertEquals(1, game.currentPlayer);
    }
}
