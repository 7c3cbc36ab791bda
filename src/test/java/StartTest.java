/*
 * Starts the game with the memory store, checks that the main menu cursor stops at the last of its
 * six entries rather than wrapping, and then checks that choosing that entry ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @Test
    public void startsToMainMenuAndExitEndsTheMidlet()
    {
        GameScreen game = Phone.start("memory");
        assertEquals(6, Resources.menus[5].length);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.cursor);
        Phone.press(Phone.UP);
        assertEquals(0, game.cursor);
        // Six DOWN presses from 0 stop at 5, so the cursor does not wrap.
        for (int i = 0; i < 6; ++i)
        {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, game.cursor);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        // A null context from MIDletBridge shows that the emulator no longer holds the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(game.game));
    }
}
