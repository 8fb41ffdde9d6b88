import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in a headless MicroEmulator (240x320, record stores in memory), as the phone does,
 * and drives its screens with key codes.
 */
public final class Game {

    /**
     * Negative codes the emulated device sends for its soft keys and navigation keys.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    /**
     * One MIDlet per JVM: every test shares it and its state.
     */
    private static MobilePet midlet;

    /** The MIDlet started through the ad stand-in, at the pet screen. */
    public static MobilePet start() throws Exception {
        return start("--usesystemclassloader");
    }

    /** The same, with an emulator option first (such as --propertiesjad for the JAD's properties). */
    public static synchronized MobilePet start(String option, String... values) throws Exception {
        // Only the first call starts the game; later calls return it unchanged, whatever option
        // they pass.
        if (midlet == null) {
            splash(option, values);
            press(FIRE);
            waitFor(PetCanvas.class);
        }
        return midlet;
    }

    /** The MIDlet started up to its splash screen, before the pet is loaded. */
    public static MobilePet splash(String option, String... values) throws Exception {
        // Args are the option, its values, then five fixed ones: splash("--propertiesjad",
        // "debug.jad") makes seven.
        String[] args = new String[values.length + 6];
        args[0] = option;
        System.arraycopy(values, 0, args, 1, values.length);
        System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MobilePet"}, 0, args, values.length + 1, 5);
        Headless.main(args);
        midlet = (MobilePet) MIDletBridge.getCurrentMIDlet();
        waitFor(SplashLoader.class);
        waitFor(SplashScreen.class);
        return midlet;
    }

    /** Sets the phone's time zone so that the local hour now is hour (Pet's day and night rules). */
    public static void localHour(int hour) {
        long now = System.currentTimeMillis();
        int utcMinutes = (int) ((now / 60000L) % (24 * 60));
        // The offset is the wanted minutes plus 30, less the UTC minutes, so now reads half past
        // hour. UTC 09:10 (550) and hour 12: 720 + 30 - 550 = 200 minutes, local 12:30. This
        // changes the default zone for the whole JVM.
        TimeZone.setDefault(new SimpleTimeZone((hour * 60 + 30 - utcMinutes) * 60000, "Test"));
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static Displayable waitFor(Class screen) throws Exception {
        for (int i = 0; i < 500; i++) {
            Displayable shown = current();
            // On the first look the screen must also be shown; later, being current is enough.
            // Gives up after about 10 s.
            if (shown != null && screen.isInstance(shown) && (i > 0 || shown.isShown())) {
                Thread.sleep(100);
                return shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + screen.getName() + ", showing " + current());
    }

    /** Presses and releases a key as the phone's keypad does; waits until the screen has handled it, then its repaint. */
    public static void press(int keyCode) throws Exception {
        Display display = Display.getDisplay(midlet);
        DisplayAccess keypad = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keypad.keyPressed(keyCode);
        keypad.keyReleased(keyCode);
        // Two round trips: the first runs after the key events, the second after the repaint they
        // queued.
        for (int queued = 0; queued < 2; queued++) {
            final boolean[] done = new boolean[1];
            // The lock is held from before callSerially until wait, so the notify cannot come
            // before the wait starts.
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done[0] = true;
                            done.notify();
                        }
                    }
                });
                // a key that ends the MIDlet (Exit, Hibernate) stops its event queue: no more to wait for then
                for (int i = 0; i < 500 && !done[0] && MIDletBridge.getMIDletContext(midlet) != null; i++) {
                    done.wait(10);
                }
            }
        }
    }

    /** A hatched, named, fed and happy pet with 1000 money and no items, at the menu. */
    public static Pet namedPetAtTheMenu() throws Exception {
        Pet pet = pet();
        pet.hatchNow();
        pet.setName("Kim");
        pet.setGender(0);
        pet.feed(0);
        pet.setStats(100, 0, 0, 100);
        pet.clearItems();
        pet.money = 1000;
        midlet.openMenu();
        waitFor(PetMenuCanvas.class);
        return pet;
    }

    /** Moves the menu's selection to index and selects it. */
    public static PetMenuCanvas choose(int index) throws Exception {
        PetMenuCanvas menu = (PetMenuCanvas) waitFor(PetMenuCanvas.class);
        // At most 12 moves; if index is not reached, FIRE selects whatever is selected.
        for (int i = 0; i < 12 && intField(menu, "selectedIndex") != index; i++) {
            press(DOWN);
        }
        press(FIRE);
        return menu;
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    public static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    /** Waits until the field name of target is value. */
    public static void waitUntil(Object target, String name, Object value) throws Exception {
        // Compares with equals on the boxed field value, so the type must match: Integer 2 for an
        // int field, not Long 2.
        for (int i = 0; i < 1000 && !get(target, name).equals(value); i++) {
            Thread.sleep(10);
        }
        if (!get(target, name).equals(value)) {
            throw new AssertionError(name + " is " + get(target, name) + ", not " + value);
        }
    }

    /** Draws the current screen onto image, as the phone does. */
    public static void paint(Image image) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
        int[] pixel = new int[1];
        // A new mutable image is white, so a white pixel at (120, 0) is taken as nothing painted.
        image.getRGB(pixel, 0, 1, 120, 0, 1, 1);
        if ((pixel[0] & 0xFFFFFF) == 0xFFFFFF) {
            throw new AssertionError("nothing painted");
        }
    }

    /** The game's shared assets, with the game started at midday. */
    public static GameAssets assets() throws Exception {
        // The hour is set before start, so the game starts at midday if this call starts it.
        localHour(12);
        return (GameAssets) get(start(), "gameContext");
    }

    public static Pet pet() throws Exception {
        return (Pet) get(midlet, "pet");
    }

    public static int hunger(Pet pet) throws Exception {
        return intField(pet, "hunger");
    }

    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only the target's own class, not inherited fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
