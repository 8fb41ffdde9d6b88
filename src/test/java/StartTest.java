/*
 * Starts the game and checks that the ad manager's start flag was set. It also checks that the
 * first screen is the 240 by 320 pet screen showing an egg more than a minute from hatching.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theAdStandInStartsTheGameUpToThePetScreenWithTheEgg() throws Exception {
        Game.start();
        assertTrue(VservManager.startMainApp);
        PetCanvas screen = (PetCanvas) Game.current();
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
        assertFalse(Game.pet().isHatched());
        assertEquals(5, Game.pet().state);
        assertTrue(Game.pet().getSecondsUntilHatch() > 60);
    }
}
