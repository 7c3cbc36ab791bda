/*
 * Checks menu navigation by key presses: help scrolling, the about screen, and stepping forward
 * and back through every single-race setup screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void helpScrollsAndAboutShowsThenBackReturns()
    {
        GameScreen game = Phone.start("memory");
        for (int i = 0; i < 3; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        // Three DOWN presses pick HELP; pressing DOWN once per help line must stop the scroll at
        // length - 8, which is 8 for the 16 lines.
        Phone.press(Phone.FIRE, 58);
        for (int i = 0; i < Resources.helpText.length; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Resources.helpText.length - 8, game.cursor);
        Phone.press(Phone.BACK, 5);
        for (int i = 0; i < 4; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        // Four DOWN presses reach ABOUT, so BACK from help must leave the main menu on its first
        // entry.
        Phone.press(Phone.FIRE, 59);
        Phone.press(Phone.BACK, 5);
    }

    @Test
    public void singleRaceSetupWalksForwardAndBack()
    {
        GameScreen game = Phone.start("memory");
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT, 12);
        // DOWN at the difficulty menu picks MEDIUM, index 1.
        assertEquals(1, GameScreen.difficulty);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 10);
        assertEquals(1, Resources.bike);
        Phone.press(Phone.FIRE, 11);
        for (int i = 0; i < 6; ++i)
        {
            Phone.press(Phone.RIGHT);
        }
        // Six RIGHT presses must stop at the last open track, index 2 while three tracks are open.
        assertEquals(Resources.unlockedTracks - 1, game.cursor);
        Phone.press(Phone.FIRE, 62);
        assertEquals(2, game.selection);
        Phone.press(Phone.RIGHT);
        assertEquals(3, GameScreen.lapCount);
        Phone.press(Phone.FIRE, 13);
        Phone.press(Phone.BACK, 62);
        Phone.press(Phone.BACK, 11);
        Phone.press(Phone.BACK, 10);
        Phone.press(Phone.BACK, 12);
        Phone.press(Phone.BACK, 7);
        Phone.press(Phone.BACK, 6);
        Phone.press(Phone.BACK, 5);
    }
}
