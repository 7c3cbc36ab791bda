/*
 * Checks lap records kept per track, using the file store. One test enters a time-trial lap under
 * a typed name and rereads it after a restart; others cover browsing tracks with left and right,
 * keeping the sorted fastest six, and the name editor. freshHome runs once before the class so
 * that records from earlier runs do not shift the ranks, but the tests still share that store
 * among themselves.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest
{
    @BeforeClass
    public static void freshRecordStoreFolder() throws Exception
    {
        Phone.freshHome();
    }

    @Test
    public void timeTrialLapIsEnteredUnderATypedNameAndKeptAfterARestart()
    {
        GameScreen game = Phone.start("file");
        Phone.press(Phone.FIRE, 6);
        for (int i = 0; i < 3; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 12);
        Phone.press(Phone.FIRE, 10);
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 62);
        Phone.press(Phone.FIRE, 100);
        RaceScreen race = game.session;
        assertEquals(1, race.riders.length);
        // No time cap here: the loop steers until the race state ends.
        while (game.state == 100)
        {
            Phone.steer(race.player);
            Phone.sleep(30);
        }
        game.keyState = 0;
        Phone.waitFor(15);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SELECT, 16);
        // The RIGHT press during set-up picked track index 1, so its top slot now holds the typed
        // name and the player's best lap.
        assertEquals("AB", Resources.recordNames[1][0]);
        assertEquals(race.player.bestTime, Resources.recordTimes[1][0]);

        // A second start with the file store rereads the records, so the same name and time must
        // come back.
        Phone.start("file");
        assertEquals("AB", Resources.recordNames[1][0]);
        assertEquals(race.player.bestTime, Resources.recordTimes[1][0]);
    }

    @Test
    public void recordsBrowserPicksTheTrackWithLeftAndRight()
    {
        GameScreen game = Phone.start("file");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 60);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.cursor);
        Phone.press(Phone.LEFT);
        assertEquals(1, game.cursor);
        Phone.press(Phone.FIRE, 5);
    }

    @Test
    public void recordsKeepTheFastestSixInOrder()
    {
        Phone.start("file");
        // recordRank gives a lap's slot, or -1 when the table is full and the lap is slower than
        // every entry. Trace: A 5000, B 3000, C 4000, then D 3000 goes after B, so a tie keeps the
        // earlier entry first; E 9000 and F 1000 fill six slots, and G 7000 pushes 9000 out, so
        // 8000 then ranks -1.
        long[] laps = {5000, 3000, 4000, 3000, 9000, 1000, 7000};
        for (int i = 0; i < laps.length; ++i)
        {
            int rank = Resources.recordRank(laps[i], 5);
            if (rank >= 0)
            {
                Resources.nameBuffer[0] = (char)('A' + i);
                Resources.insertRecord(laps[i], rank, 5);
            }
        }
        assertEquals(-1, Resources.recordRank(8000, 5));
        long[] expected = {1000, 3000, 3000, 4000, 5000, 7000};
        for (int rank = 0; rank < 6; ++rank)
        {
            assertEquals(expected[rank], Resources.recordTimes[5][rank]);
        }
        assertEquals("B", Resources.recordNames[5][1]);
        assertEquals("D", Resources.recordNames[5][2]);
    }

    @Test
    public void nameEntryTakesSevenLettersAndBackspace()
    {
        GameScreen game = Phone.start("file");
        Resources.resetName();
        // Sets game.state straight to 17 and sleeps so that the game loop picks it up.
        game.state = 17;
        Phone.sleep(300);
        // Nine FIRE presses add only seven A's: the ten-character buffer takes seven letters and
        // keeps spaces after them.
        for (int i = 0; i < 9; ++i)
        {
            Phone.press(Phone.FIRE);
        }
        assertEquals("AAAAAAA   ", new String(Resources.nameBuffer));
        for (int i = 0; i < 6; ++i)
        {
            Phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < 3; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        // From the key reached by six RIGHT and three DOWN, each FIRE removes one letter, taking
        // seven to five.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("AAAAA     ", new String(Resources.nameBuffer));
        // LEFT then FIRE adds a space, and UP then FIRE adds T, giving "AAAAA T".
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("AAAAA T   ", new String(Resources.nameBuffer));
    }
}
