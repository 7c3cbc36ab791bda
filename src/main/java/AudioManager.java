import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio manager for MotoGP - plays the menu and game background music.
 */
public final class AudioManager {
    
    private Player menuPlayer;
    private Player gamePlayer;
    private VolumeControl menuVolume;
    private VolumeControl gameVolume;
    public boolean menuPlaying = false;
    public boolean gamePlaying = false;
 
	/**
	 * An IOException or MediaException from the menu player skips the game player as well, leaving
	 * it null.
	 */
	public final void loadMusic() {
		try {
			// Create and configure menu player
			menuPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/menu.mid"),
					"audio/midi");
			menuPlayer.realize();
			// setLoopCount is called after realize and before any start.
			menuPlayer.setLoopCount(-1); // Infinite loop
			
			// Initialize volume control for menu player with null check
			try {
				// getControl answers null when the control is unsupported. The inner catch keeps a
				// volume failure from stopping the game player from loading.
				menuVolume = (VolumeControl) menuPlayer.getControl("VolumeControl");
				if (menuVolume != null) {
					menuVolume.setLevel(70); // Set to 70% volume
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
						
			// Create and configure game player
			gamePlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/game.mid"),
					"audio/midi");
			gamePlayer.realize();
			gamePlayer.setLoopCount(-1); // Infinite loop
			
			// Initialize volume control for game player with null check
			try {
				gameVolume = (VolumeControl) gamePlayer.getControl("VolumeControl");
				if (gameVolume != null) {
					gameVolume.setLevel(70); // Set to 70% volume
				}
			} catch (Throwable t) {
				// Fail silently - volume control is optional
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Plays the menu background music
	 */
	public final void playMenuMusic() {
		// A player that failed to load stays null, and there is then nothing to play.
		if (!MotoGP.running || menuPlayer == null) return;
		
		try {
			if (!menuPlaying) {
				// The flag is set before prefetch and start, so a MediaException leaves
				// menuPlaying true and later calls do not retry.
				menuPlaying = true;
				menuPlayer.prefetch();
				menuPlayer.start();
				if (menuVolume != null) {
					menuVolume.setLevel(70);
				}
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Stops the menu music
     */
    public final void stopMenuMusic() {
        try {
			if (menuPlaying) {
				// Cleared first, so a MediaException from stop still leaves menuPlaying false.
				menuPlaying = false;
				menuPlayer.stop();
				// deallocate releases the player's resources, so the next play has to prefetch
				// again.
				menuPlayer.deallocate();
			}
        } catch (MediaException e) {
			e.printStackTrace();
        }
    }
    
	/**
	 * Plays the game background music
	 */
    public final void playGameMusic() {
        if (!MotoGP.running || gamePlayer == null) return;
        
        try {
            if (!gamePlaying) {
                gamePlaying = true;
                gamePlayer.prefetch();
                gamePlayer.start();
                if (gameVolume != null) {
                    gameVolume.setLevel(70);
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stops the game music
     */
    public final void stopGameMusic() {
        try {
			if (gamePlaying) {
				gamePlayer.stop();
				gamePlayer.deallocate();
				// Cleared only after stop and deallocate succeed, so a MediaException leaves
				// gamePlaying true.
				gamePlaying = false;
			}
        } catch (MediaException e) {
			e.printStackTrace();
        }
    }
    
    /**
     * Stops all music
     */
    public final void stopAll() {
        stopMenuMusic();
        stopGameMusic();
    }
}
