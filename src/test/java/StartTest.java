import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsToMainMenu() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MotoGP"});
        for (int i = 0; i < 100 && (RaceScreen.instance == null || RaceScreen.instance.owner.state != 5); ++i)
        {
            Thread.sleep(100);
        }
        assertEquals(5, RaceScreen.instance.owner.state);
    }
}
