/*
 * Plays the three mini games of the pet menu in one emulator run: item 1 opens Power Up!, 2 Rocket
 * Dash and 3 Lab Experiment. Before each test the pet is reset to a named, full state with 1000
 * money at the menu, so payouts are checked against 1000 or a value read just before. Private
 * fields are set to place the hamster, pills, enemies and reels, and private methods are called to
 * run one step on demand. The Fixed random source, put into the shared assets, decides what the
 * reels draw, and the tests that set it put a real Random back at their end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GamesTest {

    private static MobilePet midlet;
    private static GameAssets assets;
    private Pet pet;

    @BeforeClass
    public static void startGame() throws Exception {
        // assets() starts the game at midday; the start call after it returns that same MIDlet, as
        // Game starts only once.
        assets = Game.assets();
        midlet = Game.start();
    }

    @Before
    public void namedPetAtTheMenu() throws Exception {
        pet = Game.namedPetAtTheMenu();
    }

    /**
     * Runs a private method with no arguments, so a test can make one step of a game happen when
     * it wants.
     */
    private static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /** Random numbers that come from a list, for reels that must stop where a test says. */
    private static final class Fixed extends Random {
        private int[] values;
        private int next = 0;

        Fixed(int[] values) {
            this.values = values;
        }

        /**
         * Only the no-argument nextInt is overridden, cycling through the list: {3, 5, 3, 1, 3}
         * gives 3, 5, 3, 1, 3, then 3, 5 again.
         */
        public int nextInt() {
            return values[next++ % values.length];
        }
    }

    // Power Up!

    @Test
    public void powerUpTakesThreeFallsThenFeedsAndPaysThePet() throws Exception {
        // setStats takes happiness, hunger, bladder and strength, as the exit test reads them
        // back, so hunger 90 leaves room for the feeding to lower it.
        pet.setStats(100, 90, 0, 100);
        Game.choose(1);
        HamsterFeedCanvas feed = (HamsterFeedCanvas) Game.waitFor(HamsterFeedCanvas.class);
        Game.press('1');                              // any key starts
        // Each of the three attempts waits for state 2, the hamster on the bench, before Continue
        // goes on.
        for (int attempt = 1; attempt <= 3; attempt++) {
            Game.waitUntil(feed, "state", 2);         // the hamster falls through the pills onto the bench
            Game.press(Game.RIGHT_SOFT);              // Continue
        }
        Game.waitUntil(feed, "state", 4);             // Game Over
        // Game.paint fails if the top middle pixel of the 240x320 image stays white, so this
        // checks that Game Over draws.
        Game.paint(javax.microedition.lcdui.Image.createImage(240, 320));
        // For example 37 pills of a total of 100 gives 37 percent.
        int percent = Game.intField(feed, "pillsCollected") * 100 / Game.intField(feed, "totalPills");
        assertTrue(percent > 0);
        int hunger = Game.hunger(pet);

        Game.press(Game.RIGHT_SOFT);                  // Continue: feed and pay
        // Pay is 2 per percent and hunger falls 4000 per percent: at 37 percent that is 1074 money
        // and 148000 less hunger.
        assertEquals(1000 + 2 * percent, pet.money);
        assertEquals(hunger - percent * 4000, Game.hunger(pet));
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void theLastPillWinsTheGameAndTheTimeLimitEndsAnAttempt() throws Exception {
        Game.choose(1);
        HamsterFeedCanvas feed = (HamsterFeedCanvas) Game.waitFor(HamsterFeedCanvas.class);
        int[][] grid = new int[19][19];
        // Only this one cell holds a pill, so taking it leaves none.
        grid[9][9] = 1;                               // the top of the pyramid
        Game.set(feed, "pillGrid", grid);
        Game.set(feed, "pillsCollected", Integer.valueOf(99));
        // These sums come to 65 and -103 and put the hamster on the pill at row and column 9.
        Game.set(feed, "hamsterX", Integer.valueOf(70 + 9 * 8 - 81 + 4));
        Game.set(feed, "hamsterY", Integer.valueOf(270 - 10 * 8 - 297 + 4));
        // Taking that last pill raises 99 to 100 and turns the state to 3, the win.
        call(feed, "collectPills");
        assertEquals(3, Game.intField(feed, "state"));
        assertEquals(100, Game.intField(feed, "pillsCollected"));

        // From a win, Continue goes straight to Game Over, 4, with the count kept at 100.
        Game.press(Game.RIGHT_SOFT);                  // a win ends the game, with all the pills
        assertEquals(4, Game.intField(feed, "state"));
        assertEquals(100, Game.intField(feed, "pillsCollected"));
        Game.press(Game.LEFT_SOFT);

        // The checks below still act on feed from the first game, so they rely on the menu opening
        // that same canvas.
        Game.choose(1);
        Game.waitFor(HamsterFeedCanvas.class);
        Game.press('1');
        // Backdating startTime by 31 s puts the attempt beyond its time limit at once, and the
        // game thread turns the state to 5.
        Game.set(feed, "startTime", Long.valueOf(System.currentTimeMillis() - 31000L));
        Game.waitUntil(feed, "state", 5);             // time up
        Game.press(Game.RIGHT_SOFT);                  // next attempt
        // After time up, Continue starts the next attempt, counted as 2.
        assertEquals(2, Game.intField(feed, "attemptNumber"));
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void theSuperRopeStopsTheSwingAtOnce() throws Exception {
        // The third run swings right again, so with and without the rope can be compared in the
        // same direction.
        int[] swing = {20, -20, 20};                  // right, left, then right with the rope
        long[] slowed = new long[3];
        for (int rope = 0; rope < 3; rope++) {
            if (rope == 2) pet.buyItem(0, 0);         // Super Rope
            midlet.openMenu();
            Game.choose(1);
            HamsterFeedCanvas feed = (HamsterFeedCanvas) Game.waitFor(HamsterFeedCanvas.class);
            Game.press('1');
            // The hamster starts on the side it swings away from: at -80 moving right, at 40
            // moving left.
            Game.set(feed, "hamsterX", Integer.valueOf(swing[rope] > 0 ? -80 : 40));
            Game.set(feed, "xVelocity", Integer.valueOf(swing[rope]));
            slowed[rope] = swing[rope];
            // Counts a frame each time xVelocity changes, stopping after three changes or 10000
            // polls; slowed ends with the value after the third change.
            for (int frames = 0, i = 0; frames < 3 && i < 10000; i++) {   // three frames
                int velocity = Game.intField(feed, "xVelocity");
                if (velocity != slowed[rope]) frames++;
                slowed[rope] = velocity;
                Thread.sleep(1);
            }
            Game.press(Game.LEFT_SOFT);
        }
        // One step a frame from 20 leaves 17 after three frames; halving with integer division
        // gives 10, 5, then 2.
        assertTrue("without the rope it slows one step a frame: " + slowed[0], slowed[0] >= 10);
        assertTrue("to the left as well: " + slowed[1], slowed[1] <= -10 && slowed[1] > -20);
        assertTrue("with the rope it halves each frame: " + slowed[2], slowed[2] <= 2);
    }

    // Rocket Dash

    @Test
    public void rocketDashFliesForThirtySecondsThenPlaysAndPays() throws Exception {
        pet.buyItem(1, 0);
        pet.buyItem(1, 0);                            // two Turbo Chillies
        Game.choose(2);
        PlayGameCanvas fly = (PlayGameCanvas) Game.waitFor(PlayGameCanvas.class);
        Game.press('1');                              // any key starts
        // The turbo uses one of the two chillies bought above.
        Game.press('*');                              // turbo for 50 frames, counted down by the game thread
        int turbo = Game.intField(fly, "turboTicks");
        // A few frames may already have passed, so the count lies between 41 and 50.
        assertTrue("turbo frames left: " + turbo, turbo > 40 && turbo <= 50);
        assertEquals(1, pet.getItemCountByName("Turbo Chilli"));
        // Backdating startTime by 30 s ends the flight on the game thread's next check.
        Game.set(fly, "startTime", Long.valueOf(System.currentTimeMillis() - 30000L));
        Game.waitUntil(fly, "timeUp", Boolean.TRUE);
        Game.paint(javax.microedition.lcdui.Image.createImage(240, 320));

        int distance = Game.intField(fly, "distance");
        // One money per 20 distance, doubled without a hit: 450 distance and no hits pays 22 x 2 =
        // 44.
        int money = distance / 20 * (Game.intField(fly, "hitCount") == 0 ? 2 : 1);
        assertTrue(distance > 0);
        Game.press(Game.LEFT_SOFT);                   // Continue
        assertEquals(1000 + money, pet.money);
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void aMutantHitCostsSpeedAndTheCompassLeavesTwoMutants() throws Exception {
        pet.buyItem(2, 0);                            // Compass
        Game.choose(2);
        PlayGameCanvas fly = (PlayGameCanvas) Game.waitFor(PlayGameCanvas.class);
        // With the Compass bought, the game starts with two mutants.
        assertEquals(2, Game.intField(fly, "enemyCount"));
        Game.press('1');
        int[][] enemies = (int[][]) Game.get(fly, "enemies");
        enemies[0][4] = 0;                            // a still mutant right on the hamster
        enemies[0][5] = 0;
        enemies[0][3] = 0;
        enemies[0][1] = Game.intField(fly, "hamsterY");
        // Mutant 0 now sits 10 px right of the hamster at the same height, so the game's next
        // frame registers the hit.
        enemies[0][0] = Game.intField(fly, "hamsterX") + 10;
        // Waits up to about 10 s for speed to drop under 6, the sign of the hit.
        for (int i = 0; i < 1000 && Game.intField(fly, "speed") >= 6; i++) Thread.sleep(10);   // after the hit
        assertEquals(1, Game.intField(fly, "hitCount"));
        assertTrue(Game.intField(fly, "speed") < 6);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void hidingAGamePausesItAndFiveGoesOnWithoutLosingTime() throws Exception {
        Game.choose(2);
        PlayGameCanvas fly = (PlayGameCanvas) Game.waitFor(PlayGameCanvas.class);
        Game.press('1');
        long start = ((Long) Game.get(fly, "startTime")).longValue();
        // Showing another screen hides the canvas; the test then waits for paused to turn true.
        Display.getDisplay(midlet).setCurrent(new Form("Incoming call"));
        Game.waitUntil(fly, "paused", Boolean.TRUE);
        Thread.sleep(600);                            // the call goes on
        Display.getDisplay(midlet).setCurrent(fly);
        Game.waitFor(PlayGameCanvas.class);
        Game.press('5');
        assertFalse(Game.flag(fly, "paused"));
        // Resuming moves startTime on by the paused time, at least the 600 ms slept, so the pause
        // does not count against the game's clock.
        long moved = ((Long) Game.get(fly, "startTime")).longValue() - start;
        assertTrue("clock moved on by the pause: " + moved, moved >= 600);
        Game.press(Game.LEFT_SOFT);
    }

    // Lab Experiment

    /** Waits until the reels have stopped and the machine's thread has ended. */
    private static void stopped(SlotMachineCanvas lab) throws Exception {
        Game.waitUntil(lab, "state", 4);
        // Waiting for the thread field to clear keeps the next key from arriving while the spin
        // thread still runs.
        for (int i = 0; i < 1000 && Game.get(lab, "thread") != null; i++) Thread.sleep(10);
    }

    @Test
    public void aLabExperimentRoundPaysWhatItsMessageSays() throws Exception {
        // The first Generate draws 3, 5 and 3; with the outer reels held, the next draw, 1, goes
        // to the middle reel.
        Game.set(assets, "random", new Fixed(new int[] {3, 5, 3, 1, 3}));
        Game.choose(3);
        SlotMachineCanvas lab = (SlotMachineCanvas) Game.waitFor(SlotMachineCanvas.class);
        Game.press(Game.RIGHT_SOFT);                  // Continue to the bets
        // Four UP presses set the bet; Generate then takes 5 of the 1000.
        for (int i = 0; i < 4; i++) Game.press(Game.UP);
        Game.press(Game.RIGHT_SOFT);                  // Generate: Lab Hamster, Monkey, Lab Hamster
        assertEquals(995, pet.money);
        stopped(lab);
        Game.press('3');                              // hold the left and right reels
        Game.press('9');
        Game.press(Game.RIGHT_SOFT);                  // Generate: the middle reel gets Bigfoot
        stopped(lab);
        // Two matching parts pay 2 x the bet of 5, and the held second generation took no new bet.
        assertEquals(995 + 2 * 5, pet.money);         // two parts match
        Game.press(Game.RIGHT_SOFT);                  // Continue past the nudge
        // State 9 shows the winnings message; Continue from it returns to the bets, state 8.
        assertEquals(9, Game.intField(lab, "state"));
        String message = (String) Game.get(lab, "winningsMessage");
        assertTrue(message, message.indexOf("Lab Hamster") > 0 && message.endsWith("You Win 2 x 5 = 10"));
        Game.press(Game.RIGHT_SOFT);                  // back to the bets
        assertEquals(8, Game.intField(lab, "state"));
        Game.press(Game.LEFT_SOFT);
        Game.set(assets, "random", new Random());
    }

    @Test
    public void reelsPayByTheirMatchesAndANudgeCanCompleteAHamster() throws Exception {
        Game.choose(3);
        SlotMachineCanvas lab = (SlotMachineCanvas) Game.waitFor(SlotMachineCanvas.class);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);                  // a first generation loads the reels
        Game.waitUntil(lab, "state", 4);              // stopped, still shaking
        int money = pet.money;
        // Holding all three reels and setting them by hand fixes what finishSpin scores.
        Game.set(lab, "bet", Integer.valueOf(10));
        Game.set(lab, "leftHeld", Boolean.TRUE);
        Game.set(lab, "middleHeld", Boolean.TRUE);
        Game.set(lab, "rightHeld", Boolean.TRUE);
        Game.set(lab, "leftReel", Integer.valueOf(2));    // Aquaman head, Lab Hamster body and legs
        Game.set(lab, "middleReel", Integer.valueOf(3));
        Game.set(lab, "rightReel", Integer.valueOf(3));
        call(lab, "finishSpin");                      // two parts match: 2 x the bet
        assertEquals(money + 20, pet.money);
        stopped(lab);                                 // the second generation runs all the same

        // The nudge turns the left reel from 2 to 3, completing three matching parts; the 20 paid
        // for the pair is not added on top, so money ends at money + 100.
        Game.press('1');                              // nudge the head on to the Lab Hamster's
        stopped(lab);
        assertEquals(3, Game.intField(lab, "leftReel"));
        assertEquals("a full Lab Hamster pays 10 x the bet, in place of the pair", money + 100, pet.money);
        // A second nudge is refused: the state stays 4 and money is unchanged.
        Game.press('4');                              // one nudge only
        assertEquals(4, Game.intField(lab, "state"));
        assertEquals(money + 100, pet.money);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void theLuckyCharmMakesTheReelsMatch() throws Exception {
        // Without the charm the reels keep the draws 1, 2, 3; with it the two extra draws, both 0,
        // leave the middle and right reels at 1.
        int[][] reels = {{2, 3}, {1, 1}};             // middle and right reel without, then with the charm
        for (int charm = 0; charm < 2; charm++) {
            if (charm == 1) pet.buyItem(3, 0);        // Lucky Charm
            // A new Fixed each round makes both rounds start from the first value.
            Game.set(assets, "random", new Fixed(new int[] {1, 2, 3, 0, 0}));   // reels 1, 2, 3, then the charm's two draws
            midlet.openMenu();
            Game.choose(3);
            SlotMachineCanvas lab = (SlotMachineCanvas) Game.waitFor(SlotMachineCanvas.class);
            Game.press(Game.RIGHT_SOFT);
            Game.press(Game.RIGHT_SOFT);              // Generate
            assertEquals(reels[charm][0], Game.intField(lab, "middleReel"));
            assertEquals(reels[charm][1], Game.intField(lab, "rightReel"));
            stopped(lab);
            Game.press(Game.LEFT_SOFT);
        }
        Game.set(assets, "random", new Random());
    }
}
