import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the images, fonts, shop item list, sound table and log shared by the other classes;
 * loadAssets() must run before any of them is read.
 */
public final class GameAssets {
    
    public boolean isSoftKeyLayout = false;
    
    public boolean runGc = true;
    public boolean verbose = false;
    public String congratsTitle = "Congratulations!!";
    public String newPetMessage = "You have a new pet, select its gender and name below.";
    
    public Display display = null;
    
    public Image panelImage = null;
    public Image smallPanelImage = null;
    
    public Image backgroundImage = null;
    public StringUtil cartoonFont = null;
    public StringUtil outlineFont = null;
    
    public Vector items;
    
    public boolean soundEnabled = true;
    public int volume = 100; //Sound volume between 0-100.
    public SoundPlayer audioPlayer;
    public String[][] soundTable = {
        {"/sounds/fanfare.amr","audio/amr"},
        {"/sounds/cashreg.amr","audio/amr"},
        {"/sounds/chime_up.amr","audio/amr"},
        {"/sounds/showpet.amr","audio/amr"},
        {"/sounds/feed_bite.amr","audio/amr"},
        {"/sounds/feed_splat.amr","audio/amr"},
        {"/sounds/play_hit.amr","audio/amr"},
        {"/sounds/play_turbo.amr","audio/amr"},
        {"/sounds/slots_start.amr","audio/amr"},
        {"/sounds/slots_stop.amr","audio/amr"},
        {"/sounds/race_steps.amr","audio/amr"}
    };
    
    private Random random = new Random();
    
    public StringBuffer logBuffer = new StringBuffer();
    private Runtime runtime = Runtime.getRuntime();

    
    public GameAssets() {
    }
    
    /**
     * Returns a value from 0 to |bound|-1. A bound of 0 returns 0 instead of dividing by zero; a
     * negative bound acts like its absolute value.
     */
    public final int randomInt(int bound){
        if (bound == 0){
            System.out.println("Sanity check " + bound);
            return 0;
        }
        // The remainder takes the sign of nextInt(), so abs() folds it back into range: nextInt()
        // = -7 with bound 3 gives abs(-1) = 1.
        return Math.abs(random.nextInt() % bound);
    }
    
    //Loads images, fonts and the shop item list.
   public final void loadAssets(){
        if (this.verbose) this.log("GameAssets.loadAssets()", true); //Report for timing and other issues
        
        audioPlayer = new SoundPlayer();
        
        panelImage = GameAssets.loadImage("/panel.png");
        smallPanelImage = GameAssets.loadImage("/panel_small.png");
        backgroundImage = GameAssets.loadImage("/default_bg.png");
        cartoonFont = new StringUtil("/fonts/cartoon");
        outlineFont = new StringUtil("/fonts/pxlhgr_outline");
        
        items = new Vector();
        // Each record is six lines: name, second text field, price, access type, effects, then one
        // line that is skipped unread. Blank lines and lines starting with "#" are skipped only
        // where a record could begin.
        String[] input = readTextLines("/shop/items.txt");
        for(int i=0;i<input.length;i++){
            if (input[i].trim().length() == 0 || input[i].startsWith("#")){
                continue;
            }
            
            //OK, we need to read the access type: single, multiple, etc.
            ShopItem item;
            // Any access word other than "multiple" or "multiple_unusable" is read as single.
            if (input[i+3].trim().equals("multiple")){
                item = new ShopItem(input[i].trim(), input[i+1].trim(), Integer.parseInt(input[i+2].trim()), true, true);
            }else if (input[i+3].trim().equals("multiple_unusable")){
                item = new ShopItem(input[i].trim(), input[i+1].trim(), Integer.parseInt(input[i+2].trim()), true, false);
            }else{ //single
                item = new ShopItem(input[i].trim(), input[i+1].trim(), Integer.parseInt(input[i+2].trim()), false, false);
            }
            
            // The effects line holds up to five comma-separated integers; missing ones stay 0 and
            // a sixth would overrun vals.
            String[] ls = StringUtil.split(",",input[i+4].trim());
            int[] vals = new int[5];
            for (int c=0;c<ls.length;c++){
                vals[c] = Integer.parseInt(ls[c].trim());
            }
            
            item.setEffects(vals[0],vals[1],vals[2],vals[3],vals[4]);
            
        
            items.addElement(item);
            
            // With the loop's own i++ this moves six lines ahead, so the line at i+5 is never
            // read.
            i=i+5;
            
        }
        
        
        if (this.verbose) this.log("Resources loaded.", true); //Report for timing and other issues
    }
   
   /**
    * Returns null when the image cannot be created, so callers have to check for it.
    */
   public static Image loadImage(String filename){
       Image img = null;
       try{
           img = Image.createImage(filename);
       }catch(Exception ex){
           System.out.println("Unable to load image: " + filename);
       }
       return img;
   }
   
   /**
    * Each byte becomes one char, so the file is read as single-byte text. A missing resource or a
    * read error gives the split of whatever was read, possibly nothing.
    */
   public final String[] readTextLines(String filename){
        StringBuffer sb = new StringBuffer();
        
        try{
            InputStream is = null;
            if ((is = this.getClass().getResourceAsStream(filename)) != null){
                int ch;
                while ((ch = is.read()) != -1){
                    sb.append( (char) ch );
                }
                is.close();
            }
        }catch(Exception ex){
            System.out.println(ex.toString());
        }
        
        // Only "\n" splits lines, so a trailing "\r" stays on each line; loadAssets trims fields
        // before using them.
        return StringUtil.split("\n", sb.toString());
    }
   
   public final void drawTextLeft(Graphics g, Canvas canvas, String message){
       // 3 pixels in from the left and 1 pixel above the bottom edge.
       this.cartoonFont.drawText(g,message,3,canvas.getHeight()-this.cartoonFont.fontHeight - 1);
   }
   
   public final void drawTextRight(Graphics g, Canvas canvas, String message){
       // Right-aligned with the same 3-pixel margin: on a 240-pixel-wide canvas a 50-pixel message
       // starts at x = 187.
       this.cartoonFont.drawText(g,message,canvas.getWidth()-3-this.cartoonFont.textWidth(message),canvas.getHeight() - this.cartoonFont.fontHeight - 1);
   }
   
   //Just our logging function so can redirect easier. Use Verbose flag to log stuff in more processes.
    public final void log(String message, boolean showMemory){
        if (showMemory){
            long free = runtime.freeMemory();
            long total = runtime.totalMemory();
            // The check prevents a division by zero; free*100 is computed as a long.
            if (total > 0){
                message += " ("+free+"/"+total+"  "+ ((free*100)/total) +"% free)";
            }
        }
        System.out.println(message);
        this.logBuffer.append(message);
        this.logBuffer.append("\n");
    }
    
    
/*
* SOUND OVERLOADS
 */
    
    public final void playSound(String keyword){
        this.playSoundByName(keyword, 1);
    }
    
    /**
     * The keyword is matched as a trimmed, case-insensitive substring of the file path, and the
     * first match in table order wins, so "slots" plays slots_start.
     */
    public final void playSoundByName(String keyword, int loopCount){
        
        if (!soundEnabled)
            return;
        
        for(int i=0;i<this.soundTable.length;i++){
            if (this.soundTable[i][0].toLowerCase().indexOf(keyword.toLowerCase().trim()) >= 0){
                playSoundIndex(i, loopCount);
                return;
            }
        }
        System.out.println("Unable to play " + keyword);
    }
    
    private void playSoundIndex(int index, int loopCount){
        if (!soundEnabled)
            return;
        
        // Playback failures are dropped so that sound never interrupts the game.
        try{
            audioPlayer.play(this.soundTable[index][0], this.soundTable[index][1], loopCount);
        }catch(Exception ex){
            //Unable to play sound.
        }
    }
    
    public final void cacheSound(String keyword){
        this.cacheSoundByName(keyword,1);
    }
    
    /**
     * Same matching rule as playSoundByName, so a keyword caches the same file it would play.
     */
    public final void cacheSoundByName(String keyword, int loopCount){
        
        if (!soundEnabled)
            return;
        
        for(int i=0;i<this.soundTable.length;i++){
            if (this.soundTable[i][0].toLowerCase().indexOf(keyword.toLowerCase().trim()) >= 0){
                cacheSoundIndex(i, loopCount);
                return;
            }
        }
        System.out.println("Unable to cache " + keyword);
    }
    
    private void cacheSoundIndex(int index, int loopCount){
        if (!soundEnabled)
            return;
        
        try{
            audioPlayer.cache(this.soundTable[index][0], this.soundTable[index][1], loopCount);
        }catch(Exception ex){
            //Unable to cache sound.
        }
    }
    
    public final void stopAudio(){
        audioPlayer.stop();
    }
}
