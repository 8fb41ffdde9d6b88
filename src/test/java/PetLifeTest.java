/*
 * Checks the pet's life cycle outside the menus: naming a hatched egg with the keypad, the egg
 * countdown, how the state chooses between needs and the time of day, day and night hunger rates,
 * and sprite animation. Most tests build their own Pet on the shared assets; the naming test uses
 * the game's running pet and screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PetLifeTest {

    private static GameAssets assets;

    @BeforeClass
    public static void startGame() throws Exception {
        assets = Game.assets();
    }

    /**
     * Runs one step of the pet's private simulation by reflection, so a test can measure what a
     * single step changes.
     */
    private static void tick(Pet pet) throws Exception {
        Method tick = Pet.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(pet);
    }

    @Test
    public void aHatchedEggIsNamedWithTheKeypad() throws Exception {
        Pet pet = Game.pet();
        PetCanvas screen = (PetCanvas) Game.waitFor(PetCanvas.class);
        pet.hatchNow();
        // hatchNow makes the screen open the name dialog, which is signalled by nameReady.
        Game.waitUntil(screen, "nameReady", Boolean.TRUE);   // the name dialog

        Game.press(Game.RIGHT);                       // Girl
        Game.press(Game.DOWN);                        // name field
        for (int i = 0; i < 5; i++) Game.press('5');  // j k l J K
        // Right moves on to the next letter of the name.
        Game.press(Game.RIGHT);
        for (int i = 0; i < 3; i++) Game.press('4');  // g h i
        Game.press(Game.RIGHT);
        Game.press('6');                              // m
        for (int c = 3; c < 6; c++) {                 // blank the rest of "Horace"
            Game.press(Game.RIGHT);
            Game.press('0');
            Game.press('0');
        }
        Game.press(Game.DOWN);                        // OK
        Game.press(Game.FIRE);

        // The name is now K, i, m with the rest blank. Girl is gender 1, and state 6 is a named
        // pet.
        assertEquals("Kim", pet.name);
        assertEquals(1, pet.gender);
        assertEquals(6, pet.state);
        assertFalse(Game.flag(screen, "nameReady"));

        // the sprite of the new state is loaded and animates
        Game.waitUntil(screen, "loadedState", 6);
        Game.waitUntil(screen, "spriteReady", Boolean.TRUE);
    }

    @Test
    public void anEggCountsDownToItsHatchTimeAndStaysAnEggUntilNamed() throws Exception {
        Pet pet = new Pet(assets);
        Game.set(pet, "lastSimTime", Long.valueOf(System.currentTimeMillis()));   // as the pet's first tick does
        assertFalse(pet.isHatched());
        // A new egg hatches between one and four minutes from now.
        assertTrue(pet.getSecondsUntilHatch() > 60 && pet.getSecondsUntilHatch() <= 240);
        assertEquals("Not born yet", pet.getAgeText());

        pet.hatchNow();
        assertTrue(pet.isHatched());
        // State 5 is hatched but unnamed. Setting a gender moves the pet to state 6.
        assertEquals(5, pet.state);
        pet.setGender(0);
        assertEquals(6, pet.state);
        assertEquals("0d 0h 0m", pet.getAgeText());
    }

    @Test
    public void theStateFollowsTheNeedsByDayAndTheClockByNight() throws Exception {
        Pet pet = new Pet(assets);
        pet.setGender(0);
        pet.feed(0);

        // At noon the state follows the needs: 0 when all are fine, 1 with no happiness, 2 hungry,
        // 3 crazy from the third need, and 4 weak from no strength.
        Game.localHour(12);
        pet.setStats(100, 0, 0, 100);
        assertEquals(0, pet.state);
        pet.setStats(0, 0, 0, 100);
        assertEquals(1, pet.state);
        pet.setStats(100, 100, 0, 100);
        assertEquals(2, pet.state);
        pet.setStats(100, 0, 100, 100);
        assertEquals(3, pet.state);
        pet.setStats(100, 0, 0, 0);
        assertEquals(4, pet.state);

        // At 23:00 a content pet sleeps (state 7) but a crazy one stays up; by 3:00 the crazy pet
        // sleeps as well.
        Game.localHour(23);
        pet.setStats(100, 0, 0, 100);
        assertEquals(7, pet.state);
        pet.setStats(100, 0, 100, 100);   // a crazy pet stays up in the evening
        assertEquals(3, pet.state);
        Game.localHour(3);
        pet.setStats(100, 0, 100, 100);
        assertEquals(7, pet.state);
        // Back to noon, so the faked hour is not left set.
        Game.localHour(12);
    }

    @Test
    public void hungerGrowsTwiceAsFastByDayAsByNight() throws Exception {
        Pet pet = new Pet(assets);
        pet.setGender(0);
        pet.feed(0);
        pet.setStats(100, 0, 0, 100);

        Game.localHour(12);
        tick(pet);
        int day = Game.hunger(pet);
        // The second step, at 2:00, adds the night hunger.
        Game.localHour(2);
        tick(pet);
        int night = Game.hunger(pet) - day;
        Game.localHour(12);

        assertTrue(day > 0);
        // Night adds half the day amount, using integer division.
        assertEquals(day / 2, night);
    }

    @Test
    public void aStartedSpriteCyclesItsFrames() throws Exception {
        Sprite sprite = new Sprite(assets, "/normal");
        sprite.load();
        Image first = sprite.getCurrentFrame();
        // 300 ms without startAnimation must leave the first frame in place.
        Thread.sleep(300);
        assertSame("still until started", first, sprite.getCurrentFrame());

        sprite.startAnimation();
        boolean changed = false;
        // Polls for up to a second, in 50 ms steps, for the frame to change.
        for (int i = 0; i < 20 && !changed; i++) {
            Thread.sleep(50);
            changed = sprite.getCurrentFrame() != first;
        }
        assertTrue(changed);

        sprite.release();
        // release drops the frames, so there is no current frame.
        assertNull(sprite.getCurrentFrame());
    }
}
