/*
 * Drives the running game from the menu through Help to Hibernate, then checks that the MIDlet has
 * ended. It then loads the save into a fresh Pet after a pause, and passes only if the hatch time
 * has been pushed on by at least the time the game was closed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HibernateTest {

    @Test
    public void hibernateFromHelpSuspendsAndSavesThePetThenExits() throws Exception {
        MobilePet midlet = Game.start();
        GameAssets assets = (GameAssets) Game.get(midlet, "gameContext");
        long hatch = ((Long) Game.get(Game.pet(), "hatchTime")).longValue();

        Game.press(Game.RIGHT_SOFT);                  // Menu
        Game.waitFor(PetMenuCanvas.class);
        for (int i = 0; i < 7; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);                        // Help
        Game.waitFor(HelpCanvas.class);
        // Up from the first help topic wraps to the end of the list: one step is Reset, two steps
        // is Hibernate.
        Game.press(Game.UP);
        Game.press(Game.UP);                          // Hibernate
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);                        // keys behind the question change nothing
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);                  // Yes
        Game.press(Game.RIGHT_SOFT);                  // Exit
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof MobilePet);

        // Sleeping 1.5 s guarantees more than a second away, so the shift checked below must be at
        // least 1000 ms.
        Thread.sleep(1500);
        Pet next = new Pet(assets);
        next.load();
        long shift = ((Long) Game.get(next, "hatchTime")).longValue() - hatch;
        assertTrue("hatch time moved on by the time away: " + shift, shift >= 1000L);
    }
}
