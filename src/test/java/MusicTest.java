/*
 * Checks that menu music and race music start and stop as the screens change and as the sound
 * option is switched, and that the game keeps running when the music could not be loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicTest
{
    @Test
    public void musicFollowsTheScreensAndTheSoundSwitch()
    {
        GameScreen game = Phone.start("memory");
        AudioManager audio = game.audio;
        assertTrue(audio.menuPlaying);
        Phone.press(Phone.DOWN);
        // DOWN picks SOUND in the main menu, and DOWN at state 61 picks OFF, which must stop the
        // menu music; UP then FIRE turns it back on.
        Phone.press(Phone.FIRE, 61);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(MotoGP.running);
        assertFalse(audio.menuPlaying);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(audio.menuPlaying);
        Phone.press(Phone.BACK, 5);

        Phone.press(Phone.UP);
        Phone.singleRaceSetup();
        Phone.press(Phone.FIRE, 100);
        assertFalse(audio.menuPlaying);
        assertTrue(audio.gamePlaying);
        Phone.press(Phone.BACK, 14);
        assertTrue(audio.menuPlaying);
        assertFalse(audio.gamePlaying);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Switching the sound off from the race menu must keep both music players silent after the
        // race resumes.
        Phone.press(Phone.FIRE, 61);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(audio.menuPlaying);
        Phone.press(Phone.BACK, 14);
        Phone.press(Phone.FIRE, 100);
        assertFalse(audio.menuPlaying);
        assertFalse(audio.gamePlaying);
    }

    @Test
    public void musicThatFailedToLoadLeavesTheGameRunning()
    {
        GameScreen game = Phone.start("memory");
        // no players, as loadMusic leaves them when the menu music fails to load
        game.audio = new AudioManager();
        // Sound stays switched on so the race and menu paths still try to play through a manager
        // without players.
        MotoGP.running = true;
        Phone.singleRaceSetup();
        Phone.press(Phone.FIRE, 100);
        Phone.press(Phone.BACK, 14);
    }
}
