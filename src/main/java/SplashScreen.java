/*
 * Shows a splash image centred over a background image, or over a solid fill of backgroundColor
 * when there is none. While the canvas is visible it repaints every 50 ms on its own thread:
 * showNotify starts that thread, and hideNotify clears its handle so the loop ends. Any key press
 * hands the screen back through the game's onSplashDismissed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
    extends Canvas implements Runnable
{
    public int backgroundColor = 0xFFFFFF;
    public Image splashImage = null;
    public Image backgroundImage = null;
    private MobilePet game = null;
    public Thread thread = null;
    
    public SplashScreen(String filename, MobilePet thisGame, boolean fullscreen) {
        this.setFullScreenMode(fullscreen);
        this.game = thisGame;
        try{
        // If the image fails to load it stays null, and only the background is drawn.
        this.splashImage = Image.createImage(filename);
        }catch(Exception e){
        
        }
    }
    
    /**
     * After release, painting shows only the background.
     */
    public final void release(){
        this.splashImage = null;
        this.game = null;
        System.gc();
    }
    
    public final void paint(Graphics g){
        if (backgroundImage != null)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        else{
            g.setColor(this.backgroundColor);
            g.fillRect(0,0,this.getWidth(),this.getHeight());
        }
        
        // Centres the image by halving the leftover space; a 100-pixel-wide image on a 240-pixel
        // screen starts at x 70.
        if (splashImage != null){
            //Centered.
            
            g.drawImage(this.splashImage, (this.getWidth() - splashImage.getWidth()) / 2, (this.getHeight() - splashImage.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    //After keypress, finish
    public final void keyPressed(int keyCode)
    {
       game.onSplashDismissed(this);
    }
    
    private void startRepaint(){
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    private void stopRepaint(){
        thread = null;
    }
    
    public final void run(){
        try{
            Thread t = Thread.currentThread();
        
            while (thread == t){
                repaint();
                serviceRepaints();
                try{
                       Thread.sleep(50L);
                }catch(Exception e){
                }
            }
        }catch(Exception e){
        }
    }

    public final void showNotify(){
        startRepaint();
    }

    public final void hideNotify(){
        stopRepaint();
    }

}
