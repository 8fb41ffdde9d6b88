import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the Vserv ad service SDK, which can't be had: it shows no ad.
 * showAtStart() lets the game start (sets startMainApp and runs the MIDlet's constructorMainApp());
 * showAtEnd() ends the MIDlet.
 */
public class VservManager {

    public static boolean startMainApp = false;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((MobilePet) midlet).constructorMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
