/*
 * Gives the running pet a name, gender, one bought item and four meter values, exits with the left
 * soft key, then loads a new Pet from the same assets and checks it reads all of them back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromThePetScreenSavesThePetForTheNextStart() throws Exception {
        MobilePet midlet = Game.start();
        GameAssets assets = (GameAssets) Game.get(midlet, "gameContext");
        Pet pet = Game.pet();
        pet.setName("Kim");
        pet.setGender(1);
        pet.buyItem(3, 100);
        pet.setStats(80, 20, 30, 70);

        Game.press(Game.LEFT_SOFT);                   // Exit
        // The MIDlet must save on its way out, since the new Pet reads only what was stored.
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof MobilePet);

        Pet next = new Pet(assets);
        next.load();
        assertEquals("Kim", next.name);
        assertEquals(1, next.gender);
        assertEquals(150, next.money);
        assertEquals(1, next.getItemCount(3));
        assertEquals(80, next.getHappinessScaled(100));
        assertEquals(20, next.getHungerScaled(100));
        assertEquals(30, next.getBladderScaled(100));
        assertEquals(70, next.getStrengthScaled(100));
        assertEquals(pet.isHatched(), next.isHatched());
    }
}
