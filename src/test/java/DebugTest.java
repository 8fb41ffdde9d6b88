/*
 * Starts the game with a test JAD's properties and checks that the pet menu then offers a debug
 * entry whose actions change the pet: one hatches it with 250 money, another adds 10000.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DebugTest {

    @Test
    public void theJadPropertyShowsTheDebugMenuWhoseActionsChangeThePet() throws Exception {
        // Midday keeps the pet's day and night rules out of the result.
        Game.localHour(12);
        MobilePet midlet = Game.start("--propertiesjad", "src/test/resources/debug.jad");
        Pet pet = Game.pet();
        Game.press(Game.RIGHT_SOFT);                  // Menu
        PetMenuCanvas menu = (PetMenuCanvas) Game.waitFor(PetMenuCanvas.class);
        Game.press(Game.UP);
        assertEquals("** DEBUG **", ((String[]) Game.get(menu, "menuItems"))[Game.intField(menu, "selectedIndex")]);
        Game.press(Game.FIRE);
        assertTrue(Game.flag(menu, "actionMode"));

        for (int i = 0; i < 5; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);                        // Quick Reset: hatch now
        Game.waitFor(PetInfoCanvas.class);
        assertTrue(pet.isHatched());
        assertEquals(250, pet.money);

        midlet.openMenu();
        Game.waitFor(PetMenuCanvas.class);
        // Back at the top, UP reaches the debug entry again.
        Game.set(menu, "selectedIndex", Integer.valueOf(0));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        for (int i = 0; i < 6; i++) Game.press(Game.DOWN);
        // Here the right soft key runs the chosen action.
        Game.press(Game.RIGHT_SOFT);                  // Loads'a Money
        Game.waitFor(PetInfoCanvas.class);
        assertEquals(10250, pet.money);
    }
}
