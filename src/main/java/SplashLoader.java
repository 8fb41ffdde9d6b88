/*
 * Fills a progress bar step by step on its own thread, then asks the MIDlet for the splash screen.
 * start launches the thread only when none is set; stop clears the field, which ends run's loop
 * and skips the hand-over; paint sizes the bar's filled part from progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen between the loading screen and the splash: a progress bar fills up, then the splash shows.
 */
public final class SplashLoader extends Canvas implements Runnable {

    private MobilePet midlet;
    private GameAssets gameContext;
    private Thread thread = null;

    private int progress = 0;
    private int steps = 20;

    public SplashLoader(MobilePet midlet, GameAssets gameContext) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.gameContext = gameContext;
    }

    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop() {
        thread = null;
    }

    public final void run() {
        Thread t = Thread.currentThread();
        // At 20 steps of 75 ms the bar fills in about 1.5 s; serviceRepaints makes each step paint
        // before the sleep.
        while (thread == t && progress < steps) {
            progress++;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(75L);
            } catch (Exception e) {
            }
        }
        // Only a thread that was neither stopped nor replaced hands over.
        if (thread == t) {
            midlet.showSplash();
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        String text = "Loading...";
        int y = getHeight() / 2;
        gameContext.outlineFont.drawText(g, text, (getWidth() - gameContext.outlineFont.textWidth(text)) / 2, y - gameContext.outlineFont.lineHeight - 4);

        int barWidth = getWidth() / 2;
        int x = (getWidth() - barWidth) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, barWidth, 8);
        g.setColor(0x3366CC);
        // At 240 px wide the bar is 120 px, so progress 5 fills 120 * 5 / 20 = 30 px.
        g.fillRect(x, y, (barWidth * progress) / steps, 8);
        g.setColor(0x000000);
        g.drawRect(x, y, barWidth, 8);
    }
}
