/*
 * Checks saving and loading the pet: reset from Help, time missed while closed simulated step by
 * step, hibernation, and loading from a missing or empty record store. savedPet builds a named pet
 * whose last simulation time lies in the past, and loaded reads the save into a new Pet. A save
 * followed by loaded therefore shows how the missed time was handled.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    private static GameAssets assets;

    @BeforeClass
    public static void startGame() throws Exception {
        assets = Game.assets();
    }

    /**
     * Sets hunger to 10, and moves lastSimTime back by the given minutes so the next load has that
     * gap to catch up on.
     */
    private static Pet savedPet(long minutesAgo) throws Exception {
        Pet pet = new Pet(assets);
        pet.setName("Kim");
        pet.setGender(1);
        pet.feed(0);
        pet.setStats(100, 10, 0, 100);
        Game.set(pet, "lastSimTime", Long.valueOf(System.currentTimeMillis() - minutesAgo * 60000L));
        return pet;
    }

    private static Pet loaded() {
        Pet pet = new Pet(assets);
        pet.load();
        return pet;
    }

    @Test
    public void resetFromHelpGivesANewEggAndClearsMoneyItemsAndTheRaceEntry() throws Exception {
        Pet pet = Game.pet();
        pet.addMoney(1000);
        pet.buyItem(2, 0);
        Store.writeLong(12345L, "online_start");

        Game.waitFor(PetCanvas.class);
        Game.press(Game.RIGHT_SOFT);                  // Menu
        Game.waitFor(PetMenuCanvas.class);
        for (int i = 0; i < 7; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);                        // Help
        HelpCanvas help = (HelpCanvas) Game.waitFor(HelpCanvas.class);
        // Up from the first help topic wraps to Reset, the last topic.
        Game.press(Game.UP);                          // Reset
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);                  // Yes
        assertTrue(Game.flag(help, "resetDone"));

        // Reset gives back the starting money of 250, no items and an unhatched egg (gender -1,
        // state 5), and the saved copy agrees.
        assertEquals(250, pet.money);
        assertEquals(0, pet.countOwnedItemKinds());
        assertEquals(-1, pet.gender);
        assertEquals(5, pet.state);
        assertEquals(0L, Store.readLong(Store.readString("online_start")));
        assertEquals(250, loaded().money);

        Game.press(Game.RIGHT_SOFT);                  // OK
        assertFalse(Game.flag(help, "resetDone"));
    }

    @Test
    public void theTimeMissedWhileClosedIsSimulatedByTheDayAndNightRules() throws Exception {
        Game.localHour(12);
        Pet pet = savedPet(10);
        int hunger = Game.hunger(pet);
        pet.save();
        // This is the day increase. The night case reuses the same starting hunger because both
        // pets are built alike.
        int day = Game.hunger(loaded()) - hunger;

        Game.localHour(2);
        savedPet(10).save();
        int night = Game.hunger(loaded()) - hunger;
        Game.localHour(12);

        // Ten minutes in 20 s steps is 30 steps. Each day step adds 1000000 / (129600000 / 20000)
        // = 1000000 / 6480 = 154 hunger, so day is 4620. Night runs at half rate, 77 per step, so
        // night is 2310.
        int rate = 1000000 / ((24 * 60 * 60 * 1000 + 12 * 60 * 60 * 1000) / 20000);
        assertEquals(30 * rate, day);
        assertEquals(30 * (rate >> 1), night);

        pet = savedPet(10);
        pet.setStats(0, 100, 0, 0);                   // every need neglected: health drops each step
        pet.save();
        // With every need neglected, health falls 1000000 / 60480 = 16 per step, leaving 1000000 -
        // 480 = 999520.
        assertEquals(1000000 - 30 * (1000000 / (336 * 60 * 60 * 1000 / 20000)), Game.intField(loaded(), "health"));
    }

    @Test
    public void aHibernatedPetWakesWithNoTimePassed() throws Exception {
        Pet pet = savedPet(60);
        long hatch = ((Long) Game.get(pet, "hatchTime")).longValue();
        int hunger = Game.hunger(pet);
        // lastSimTime is an hour in the past when suspending.
        pet.suspend();

        Pet woken = loaded();
        assertEquals(hunger, Game.hunger(woken));
        assertFalse(Game.flag(woken, "suspended"));
        long shift = ((Long) Game.get(woken, "hatchTime")).longValue() - hatch;
        // Waking up runs no simulation for that hour; instead hatchTime moves on by about an hour,
        // within 5 s.
        assertTrue(Math.abs(shift - 60 * 60000L) < 5000L);
    }

    @Test
    public void aMissingOrEmptyRecordStoreLeavesTheNewPetAsItIs() throws Exception {
        savedPet(0).save();
        // Without the simdata store, the load keeps the new pet's defaults, such as an empty name.
        RecordStore.deleteRecordStore("simdata");
        assertEquals("", loaded().name);

        // An empty store gives the same defaults, including money of 250.
        RecordStore.openRecordStore("simdata", true).closeRecordStore();
        Pet pet = loaded();
        assertEquals("", pet.name);
        assertEquals(-1, pet.gender);
        assertEquals(250, pet.money);
    }
}
