/*
 * Checks that the phone can end the MIDlet at its splash screen, before any pet is loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DestroyTest {

    @Test
    public void thePhoneCanEndTheGameBeforeThePetHasLoaded() throws Exception {
        MobilePet midlet = Game.splash("--usesystemclassloader");
        midlet.destroyApp(true);
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof MobilePet);
    }
}
