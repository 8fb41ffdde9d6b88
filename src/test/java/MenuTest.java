/*
 * Exercises the pet menu and the screens behind it on the running game: blocked choices and their
 * messages, Pet Info with equipment use, the store, help scrolling, the sound option and the pet's
 * owned-item bookkeeping. The assets are shared by the whole class. Each test starts from
 * Game.namedPetAtTheMenu() and sets the stats, items and money it needs directly on the Pet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    private static GameAssets assets;
    private Pet pet;

    @BeforeClass
    public static void startGame() throws Exception {
        assets = Game.assets();
    }

    @Before
    public void namedPetAtTheMenu() throws Exception {
        pet = Game.namedPetAtTheMenu();
    }

    /**
     * Reads the pop-up that a blocked menu choice shows. It fails unless a message is up and
     * unless one key press clears it, and returns the text for the caller to search.
     */
    private static String message(PetMenuCanvas menu) throws Exception {
        assertTrue(Game.flag(menu, "showingMessage"));
        String text = (String) Game.get(menu, "messageText");
        Game.press('1');                              // any key dismisses it
        assertFalse(Game.flag(menu, "showingMessage"));
        return text;
    }

    @Test
    public void theMenuWrapsAndBlocksGamesThePetIsNotReadyFor() throws Exception {
        PetMenuCanvas menu = (PetMenuCanvas) Game.current();
        Game.set(menu, "selectedIndex", Integer.valueOf(0));
        Game.press(Game.UP);
        // There are nine visible entries, indexes 0 to 8. Up from 0 lands on 8, the Exit entry, so
        // the hidden debug entry takes no slot.
        assertEquals("wraps to Exit, debug item hidden", 8, Game.intField(menu, "selectedIndex"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.intField(menu, "selectedIndex"));

        // setStats takes happiness, hunger, a third need and strength, as the item tests show:
        // Sunflower Seeds move the first two and Vitamin Pills the fourth. 100 in the third need
        // is what makes the pet crazy here and blocks entry 1.
        pet.setStats(100, 0, 100, 100);               // crazy
        Game.choose(1);
        assertTrue(message(menu).indexOf("too crazy to eat") >= 0);
        // Zero strength makes the pet weak, which blocks the game at entry 2.
        pet.setStats(100, 0, 0, 0);                   // weak
        Game.choose(2);
        assertTrue(message(menu).indexOf("too weak") >= 0);
        // Hunger 100 with everything else fine: both games, entries 2 and 3, refuse a pet with an
        // empty tummy.
        pet.setStats(100, 100, 0, 100);               // hungry
        Game.choose(2);
        assertTrue(message(menu).indexOf("empty tummy") >= 0);
        Game.choose(3);
        assertTrue(message(menu).indexOf("empty tummy") >= 0);

        // Gender -1 marks a pet that has hatched but not been named, which the race at entry 4
        // refuses.
        pet.gender = -1;                              // hatched, not named
        Game.choose(4);
        assertTrue(message(menu).indexOf("name your pet") >= 0);
        // A hatch time a minute ahead makes the pet unborn, so the store at entry 5 refuses it
        // too.
        Game.set(pet, "hatchTime", Long.valueOf(System.currentTimeMillis() + 60000L));
        Game.choose(5);
        assertTrue(message(menu).indexOf("wait for your pet to be born") >= 0);
        // Blocked choices leave the menu as the current screen.
        assertSame(menu, Game.current());
    }

    @Test
    public void petInfoShowsThePetAndUsesAnItemFromTheEquipment() throws Exception {
        pet.buyItem(5, 0);                            // Vitamin Pills: health +30, strength +10
        pet.buyItem(5, 0);
        pet.setStats(100, 0, 0, 50);
        // Health is kept on a 0 to 1000000 scale, so 500000 reads as 50 when scaled to 100. One
        // pill then gives health 50 + 30 = 80 and strength 50 + 10 = 60.
        Game.set(pet, "health", Integer.valueOf(500000));
        Game.choose(0);
        PetInfoCanvas info = (PetInfoCanvas) Game.waitFor(PetInfoCanvas.class);
        // Painting into an offscreen 240 by 320 image runs the Pet Info drawing code.
        Game.paint(Image.createImage(240, 320));

        Game.press(Game.RIGHT_SOFT);                  // Equipment
        Game.press(Game.RIGHT_SOFT);                  // Use
        Game.press(Game.RIGHT_SOFT);                  // Yes
        assertTrue(Game.flag(info, "usedMessageShown"));
        // Two pills were bought and one used, so one is left.
        assertEquals(1, pet.getItemCount(5));
        assertEquals(80, pet.getHealthScaled(100));
        assertEquals(60, pet.getStrengthScaled(100));
        Game.press(Game.RIGHT_SOFT);                  // OK
        Game.press(Game.LEFT_SOFT);                   // Back to Pet Info
        Game.press(Game.LEFT_SOFT);                   // Back to the menu
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void theEquipmentOpensAtTheFirstOwnedItemOnceFewerKindsAreOwned() throws Exception {
        pet.buyItem(1, 0);                            // Turbo Chilli
        pet.buyItem(6, 0);                            // Sunflower Seeds
        Game.choose(0);
        PetInfoCanvas info = (PetInfoCanvas) Game.waitFor(PetInfoCanvas.class);
        Game.press(Game.RIGHT_SOFT);                  // Equipment
        Game.press(Game.RIGHT);                       // Sunflower Seeds, the second kind
        Game.press(Game.LEFT_SOFT);                   // Back to Pet Info
        pet.useItemByName("Turbo Chilli");            // as Rocket Dash's turbo does
        Game.press(Game.RIGHT_SOFT);                  // Equipment again
        // Only Sunflower Seeds are owned now, at owned index 0. Reopening the equipment must
        // select that item rather than keep the second position, which no longer exists.
        assertSame(pet.getOwnedItem(0), Game.get(info, "selectedItem"));
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void theStoreRoomSellsForMoneyAndSellsSingleItemsOnce() throws Exception {
        Game.choose(5);
        ShopCanvas shop = (ShopCanvas) Game.waitFor(ShopCanvas.class);
        Game.paint(Image.createImage(240, 320));
        // The store lists items in item-number order, so five steps down reach Vitamin Pills, item
        // 5. Lucky Charm is item 3 and Super Rope is item 0.
        for (int i = 0; i < 5; i++) Game.press(Game.DOWN);  // Vitamin Pills, 80, multiple
        Game.press(Game.RIGHT_SOFT);                  // Buy!
        Game.press(Game.RIGHT_SOFT);                  // Yes
        assertTrue(Game.flag(shop, "purchased"));
        Game.press(Game.RIGHT_SOFT);                  // OK
        // A second Buy!, Yes and OK repeat the purchase, so two pills at 80 each have been paid,
        // leaving 840.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, pet.getItemCount(5));
        assertEquals(840, pet.money);
        // Both purchases go into one owned entry, which is entry 0 while it is the only kind
        // owned.
        assertEquals("Vitamin Pills", pet.getOwnedItem(0).name);

        Game.press(Game.UP);
        Game.press(Game.UP);                          // Lucky Charm, 500, single
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        // The charm costs 500: 840 - 500 = 340.
        assertEquals(340, pet.money);
        Game.press(Game.RIGHT_SOFT);                  // sold out: no Buy!
        assertFalse(Game.flag(shop, "confirming"));
        assertEquals(1, pet.getItemCount(3));

        Game.press(Game.UP);
        Game.press(Game.UP);                          // Turbo Chilli, 50 ... then Super Rope, 300
        Game.press(Game.UP);
        // This is one short of the 300 rope, so Buy! must not open the confirmation.
        pet.money = 299;
        Game.press(Game.RIGHT_SOFT);                  // not enough money: no Buy!
        assertFalse(Game.flag(shop, "confirming"));
        assertEquals(0, pet.getItemCount(0));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void helpTextScrollsWhileThereIsMore() throws Exception {
        Game.choose(7);
        HelpCanvas help = (HelpCanvas) Game.waitFor(HelpCanvas.class);
        Game.press(Game.FIRE);                        // About Your Pet
        assertTrue(Game.flag(help, "moreText"));
        // The loop counts Down presses until moreText clears. The cap of 50 makes a flag that
        // never clears fail the assertion instead of hanging the test.
        int scrolls = 0;
        while (Game.flag(help, "moreText") && scrolls < 50) {
            Game.press(Game.DOWN);
            scrolls++;
        }
        assertTrue(scrolls > 0 && scrolls < 50);
        Game.press(Game.DOWN);                        // no further at the end
        // scrollOffset equals the number of presses, so each Down moves one step and the extra
        // press at the end is ignored.
        assertEquals(scrolls, Game.intField(help, "scrollOffset"));
        Game.press(Game.UP);
        // Up goes back by one step.
        assertEquals(scrolls - 1, Game.intField(help, "scrollOffset"));
        Game.press(Game.LEFT_SOFT);                   // back to the topics
        Game.press(Game.LEFT_SOFT);                   // back to the menu
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void theSoundOptionCyclesAndTellsThePlayer() throws Exception {
        String[] labels = {"Sound: Off", "Sound: On (quiet)", "Sound: On (medium)", "Sound: On (loud)"};
        // Choosing entry 6 steps through Off, quiet, medium and loud in turn, starting from loud.
        // volumes holds what the audio player reports after each choice; Off switches sound off
        // but leaves the volume at the previous 100.
        int[] volumes = {100, 33, 66, 100};
        assets.soundEnabled = true;
        assets.volume = 100;
        for (int i = 0; i < 4; i++) {
            PetMenuCanvas menu = Game.choose(6);
            assertEquals(labels[i], ((String[]) Game.get(menu, "menuItems"))[6]);
            // Only the Off step disables sound, in both the assets and the audio player.
            assertEquals(i > 0, assets.soundEnabled);
            assertEquals(i > 0, assets.audioPlayer.volumeEnabled);
            assertEquals(volumes[i], Game.intField(assets.audioPlayer, "volume"));
        }
    }

    @Test
    public void ownedItemsAreCountedByKindAndTheirEffectsCapped() throws Exception {
        pet.buyItem(1, 0);
        pet.buyItem(4, 0);
        pet.buyItem(6, 0);
        // Items 1, 4 and 6 make three owned kinds, listed in item order. Owned index 1 maps to
        // item 4, and owned index 2 is Sunflower Seeds, item 6.
        assertEquals(3, pet.countOwnedItemKinds());
        assertEquals(4, pet.getOwnedItemIndex(1));
        assertEquals("Sunflower Seeds", pet.getOwnedItem(2).name);
        // Past the last owned kind the lookup gives null.
        assertNull(pet.getOwnedItem(3));
        // Lookup by name ignores case.
        assertEquals(1, pet.getItemCountByName("turbo chilli"));

        assertEquals("not usable", 1, pet.useOwnedItem(0));
        pet.setStats(95, 20, 0, 100);
        // Seeds add 10 happiness and take away 30 hunger. Happiness 95 + 10 is capped at 100, and
        // hunger 20 - 30 is capped at 0.
        assertEquals(0, pet.useOwnedItem(2));         // happiness +10, hunger -30
        assertEquals(100, pet.getHappinessScaled(100));
        assertEquals(0, Game.hunger(pet));
        // The only seed was used up, so two kinds remain.
        assertEquals(2, pet.countOwnedItemKinds());
    }
}
