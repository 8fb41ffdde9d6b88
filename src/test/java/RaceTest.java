/*
 * Runs the race screen on the running game at a fixed noon hour. It covers an offline race driven
 * by alternating keys, an owned item's speed bonus, entering the online midnight race through the
 * local server from RaceServer, a failed entry, and the online race that runs by itself. One
 * MIDlet serves the whole class. Before each test the pet is named and back at the menu, and the
 * race screen's online schedule is cleared.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RaceTest {

    private static MobilePet midlet;
    private Pet pet;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.localHour(12);
        midlet = Game.start();
    }

    @Before
    public void namedPetAtTheMenu() throws Exception {
        pet = Game.namedPetAtTheMenu();
        ((RaceCanvas) Game.get(midlet, "raceScreen")).clearOnlineSchedule();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Returns tomorrow at 00:minute:second local time, in whole epoch seconds. Dividing by 1000
     * drops the Calendar's leftover milliseconds, so nextMidnight(0, 5) is tomorrow at 00:00:05.
     */
    private static long nextMidnight(int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime().getTime() / 1000L;
    }

    @Test
    public void anOfflineRaceIsRunWithFourAndSixAndPaysByPlace() throws Exception {
        pet.setStats(100, 0, 0, 50);
        Game.choose(4);
        RaceCanvas race = (RaceCanvas) Game.waitFor(RaceCanvas.class);
        Game.press(Game.LEFT_SOFT);                   // No to the online race
        // Refusing the online race gives state 1; Continue then moves to state 3, getting ready.
        assertEquals(1, Game.intField(race, "state"));
        Game.press(Game.RIGHT_SOFT);                  // Continue: get ready
        assertEquals(3, Game.intField(race, "state"));
        // Lane 3 is the pet's. The array is read live, so key presses show in it at once.
        int[] speeds = (int[]) Game.get(race, "speeds");
        Game.press('4');
        assertEquals(22, speeds[3]);
        Game.press('4');                              // 4 again does nothing: 4 and 6 in turn
        assertEquals(22, speeds[3]);
        Game.press('6');
        // 6 after 4 counts and adds 6, taking the speed from 22 to 28.
        assertEquals(28, speeds[3]);

        // Waits up to five seconds for the countdown to pass -10.
        for (int i = 0; i < 500 && Game.intField(race, "countdown") > -10; i++) Thread.sleep(10);   // "Go"
        ((int[]) Game.get(race, "distances"))[3] = 600000;
        int[] finishOrder = (int[]) Game.get(race, "finishOrder");
        for (int i = 0; i < 1000 && finishOrder[0] != 3; i++) Thread.sleep(10);   // the screen shows the pet in the lead
        // Shortening the race to a length the pet has already passed ends it, which the wait for
        // state 4 shows.
        Game.set(race, "raceDistance", Integer.valueOf(499990));
        Game.waitUntil(race, "state", 4);             // the flag
        Game.press(Game.RIGHT_SOFT);                  // Race Results
        assertEquals(3, finishOrder[0]);
        Game.paint(javax.microedition.lcdui.Image.createImage(240, 320));
        Game.press(Game.RIGHT_SOFT);                  // Game Over
        Game.press(Game.RIGHT_SOFT);                  // Continue: first place
        // First place pays out, and strength has gone from 50 to 90.
        assertEquals(1500, pet.money);
        assertEquals(90, pet.getStrengthScaled(100));
        Game.waitFor(PetMenuCanvas.class);
    }

    @Test
    public void sportsTrainersAddSpeed() throws Exception {
        pet.buyItem(4, 0);
        Game.choose(4);
        RaceCanvas race = (RaceCanvas) Game.waitFor(RaceCanvas.class);
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.press('4');
        // With the trainers bought, the first press of 4 gives 26 instead of the 22 seen without
        // them.
        assertEquals(26, ((int[]) Game.get(race, "speeds"))[3]);
        Game.press('6');
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void theRaceServerEntersThePetForMidnight() throws Exception {
        // Port 0 lets the system pick a free port. The finally block stops the server even if a
        // wait fails.
        HttpServer server = RaceServer.start(0);
        try {
            proxy(server.getAddress().getPort());
            Game.choose(4);
            RaceCanvas race = (RaceCanvas) Game.waitFor(RaceCanvas.class);
            Game.press(Game.RIGHT_SOFT);              // Yes
            // Yes sends the entry: state 6 while connecting, then 7 once the server has answered.
            assertEquals(6, Game.intField(race, "state"));
            Game.waitUntil(race, "state", 7);         // Connection Complete
        } finally {
            server.stop(0);
        }
        assertTrue(Store.readLong(Store.readString("online_start")) > 0);
        // The entry expires 5 s after the coming midnight, and the live race 10 minutes later.
        // Both are stored in milliseconds and compared here in seconds.
        assertEquals(nextMidnight(0, 5), Store.readLong(Store.readString("expire_time")) / 1000L);
        assertEquals(nextMidnight(10, 5), Store.readLong(Store.readString("live_expire_time")) / 1000L);

        // A new screen built on the same pet reads the stored entry back, as after a restart, and
        // offers only the offline race.
        RaceCanvas afterRestart = new RaceCanvas(midlet, pet, (GameAssets) Game.get(midlet, "gameContext"), 240, 320);
        afterRestart.resetRace();
        assertTrue(((Long) Game.get(afterRestart, "onlineStartTime")).longValue() > 0);
        assertEquals("already entered: offline race offered", 0, Game.intField(afterRestart, "state"));
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void withNoServerTheEntryFailsAndIsCleared() throws Exception {
        // Starting and then stopping a server yields a port nothing listens on, so the entry
        // cannot connect.
        HttpServer closed = RaceServer.start(0);
        int port = closed.getAddress().getPort();
        closed.stop(0);
        proxy(port);
        // This stored entry must be wiped when the connection fails.
        Store.writeLong(1L, "online_start");
        Game.choose(4);
        RaceCanvas race = (RaceCanvas) Game.waitFor(RaceCanvas.class);
        Game.press(Game.RIGHT_SOFT);                  // Yes
        Game.waitUntil(race, "state", 8);             // Connection Problem
        assertEquals(0L, Store.readLong(Store.readString("online_start")));
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void fromMidnightTheOnlineRaceRunsByItselfThenIsCleared() throws Exception {
        RaceCanvas race = (RaceCanvas) Game.get(midlet, "raceScreen");
        long now = System.currentTimeMillis();
        Store.writeLong(now - 86400000L, "online_start");
        Game.set(race, "onlineStartTime", Long.valueOf(now - 86400000L));
        // The entry is a day old, its expiry has just passed and the live window is still ten
        // minutes open, so the screen waits for the start in state 10.
        Game.set(race, "expireTime", Long.valueOf(now - 1000L));
        Game.set(race, "liveExpireTime", Long.valueOf(now + 600000L));
        Game.choose(4);
        Game.waitFor(RaceCanvas.class);
        assertEquals("about to start", 10, Game.intField(race, "state"));

        // Once the live window has closed too, reopening the race offers View Race in state 9.
        Game.set(race, "liveExpireTime", Long.valueOf(now - 1000L));
        Game.press(Game.LEFT_SOFT);                   // Menu, and back to the race
        Game.choose(4);
        Game.waitFor(RaceCanvas.class);
        assertEquals("View Race", 9, Game.intField(race, "state"));

        Game.press(Game.RIGHT_SOFT);                  // Continue: the race runs by itself
        assertTrue(Game.flag(race, "onlineRace"));
        // Starting the online race removes the stored entry.
        assertEquals(0L, Store.readLong(Store.readString("online_start")));
        int[] distances = (int[]) Game.get(race, "distances");
        // Polls for up to ten seconds for the pet's lane to move without any key press.
        for (int i = 0; i < 1000 && distances[3] == 0; i++) Thread.sleep(10);   // past "Get ready" and "Go"
        assertTrue("the pet's hamster runs on its own", distances[3] > 0);
        // The same shortening as in the offline test finishes the race at once.
        Game.set(race, "raceDistance", Integer.valueOf(499990));
        Game.waitUntil(race, "state", 4);
        Game.press(Game.LEFT_SOFT);
    }
}
