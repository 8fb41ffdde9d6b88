import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetMenuCanvas extends Canvas{

    private MobilePet midlet = null;
    private GameAssets controller = null;
    private Pet petState = null;

    private Image titleImage = null;

    private Image panelImage = null;

    private boolean debugMode = false;
    private boolean actionMode = false;
    /**
     * Each index here must match a case in the action-mode switch of executeSelection. Index 0
     * runs case 0, and so on.
     */
    private String[] actionNames = { "Make Happy", "Make Sad", "Make Hungry", "Make Crazy", "Make Weak", "Quick Reset", "Loads'a Money", "Empty Suitcase" };

    private int selectedIndex = 0;
    /**
     * This order must match the main switch in executeSelection. Index 6 is rewritten with the
     * current sound level. The last entry is drawn and reachable only in debug mode.
     */
    private String[] menuItems = { "Pet Info", "Power Up!", "Rocket Dash", "Lab Experiment", "Hamster Race", "Store Room", "Sound: On", "Help", "Exit", "** DEBUG **" };

    private boolean showingMessage = false;
    private String messageText = "";

    /**
     * Constructor.
     * @param midlet
     * @param petState
     * @param controller
     */
    public PetMenuCanvas(MobilePet midlet, Pet petState, GameAssets controller){

        //call the constructor for our superclass
        super();

        //debug feedback to user.
        System.out.println("Constructing "+this.getClass().getName());

        //check the JAD for the debug override (used for development)
        try {
            String debugAppProperty = midlet.getAppProperty("x-sprite-debug");
            // getAppProperty returns null when the attribute is absent, so toLowerCase throws and
            // the catch below leaves debugMode false. Only a value equal to "true", ignoring case,
            // turns debug on.
            if(debugAppProperty.toLowerCase().equals("true")) debugMode = true;
        }catch(Exception err){
            System.out.println("Unable to obtain debug JAD property, debugging disabled.");
        }

        //Tell this cavas we intend to take the whole screen
        this.setFullScreenMode(true);

        //store our shared resources
        this.midlet = midlet;
        this.controller = controller;
        this.petState = petState;

        //refresh the sound name
        if(controller.soundEnabled){
            // Volume cycles through 33, 66 and 100. Any value other than 33 or 66 is labelled
            // loud. This label logic is repeated in executeSelection and the two copies must stay
            // in step.
            if(controller.volume == 33) menuItems[6] = "Sound: On (quiet)";
            else if(controller.volume == 66) menuItems[6] = "Sound: On (medium)";
            else menuItems[6] = "Sound: On (loud)";
        }else{
            menuItems[6] = "Sound: Off";
        }

    }

    /**
     * Loads this canvas's resources into memory
     */
    public final void loadResources() {

        //log method and push off some debug
        if(controller.verbose){
            controller.log("PetMenuCanvas.loadResources()",true);
        }

        //load the logo and icon resources into memory
        titleImage = GameAssets.loadImage("/menu_title.png");

        //panel to show the menu options in
        panelImage = GameAssets.loadImage("/game_panel.png");

        //all loaded, so emit debug if required
        if(controller.verbose){
            controller.log("PetMenuCanvas.loadResources(): Resources loaded",true);
        }

    }

    /**
     * Releases the memory used for this objects resources
     */
    public final void purgeResources() {

        //log method and push off some debug
        if(controller.verbose){
            controller.log("PetMenuCanvas.purgeResources()",true);
        }

        //release the resources
        panelImage = null;
        titleImage = null;

        //run the garbage collector if required
        if(controller.runGc){
            // Garbage collection is requested only when controller.runGc is set.
            System.gc();
        }

        //log method and push off some debug
        if(controller.verbose){
            controller.log("PetMenuCanvas.purgeResources(): Resources purged",true);
        }

    }

    /**
     * Whether or not this canvas's resources have been purged from memory.
     * @return
     * A boolean detailing whether or not the resources have been purged
     */
    public final boolean isResourcesPurged(){
        // Only titleImage is checked. purgeResources clears both images and loadResources sets
        // both, so one null means both are purged.
        if(titleImage == null) return true;
        return false;
    }

    /**
     * Draws the current state of this canvas to the display
     * @param g
     */
    public final void paint(Graphics g) {

        //draw our background image
        g.drawImage(controller.backgroundImage, 0, 0,  Graphics.TOP | Graphics.LEFT);

        //draw our game panel.
        int panelX = (getWidth()-controller.panelImage.getWidth()) / 2;
        int panelY = (getHeight()-controller.panelImage.getHeight()) / 2;
        g.drawImage(controller.panelImage, panelX, panelY,  Graphics.TOP | Graphics.LEFT);

        //draw our title image.
        int titleY = panelY-(titleImage.getHeight()/2);
        if(titleY<2) titleY = 2;
        g.drawImage(titleImage, (getWidth()-titleImage.getWidth())/2, titleY, Graphics.TOP | Graphics.LEFT);

        //draw our menu items. If debug mode is enabled, show each additional item.
        int menuY = panelY+((titleImage.getHeight()/2)+10);
        boolean lastItem = false;
        if(actionMode){
            for(int i=0;i<actionNames.length; i++){
                if(selectedIndex == i){
                    // The selected row uses the larger font. It is raised 2 pixels so its baseline
                    // stays in line with the other rows.
                    controller.cartoonFont.drawText(g,actionNames[i],(getWidth()-controller.cartoonFont.textWidth(actionNames[i]))/2,menuY-2);
                }else{
                    controller.outlineFont.drawText(g,actionNames[i],(getWidth()-controller.outlineFont.textWidth(actionNames[i]))/2,menuY);
                }
                menuY+=13;
            }
        }else{
            for(int i=0;i<menuItems.length; i++){

                //if this is the last item, make a note
                if(i==menuItems.length-1) lastItem = true;

                //if in debug mode, show all the items, else don't show last
                if(!lastItem || debugMode){

                    //if this coincides with the selected index, then draw it enlarged, else non-select it
                    if(selectedIndex == i){
                        controller.cartoonFont.drawText(g,menuItems[i],(getWidth()-controller.cartoonFont.textWidth(menuItems[i]))/2,menuY-2);
                    }else{
                        controller.outlineFont.drawText(g,menuItems[i],(getWidth()-controller.outlineFont.textWidth(menuItems[i]))/2,menuY);
                    }

                    //advance the menu drawing position another line
                    menuY+=13;

                }

            }
        }

        if(showingMessage){

            //draw the message panel
            panelX = (getWidth()-panelImage.getWidth()) / 2;
            panelY = (getHeight()-panelImage.getHeight()) / 2;
            g.drawImage(panelImage, panelX, panelY,  Graphics.TOP | Graphics.LEFT);

            //word wrap the message text and split it into lines
            String[] messageLines = StringUtil.split("\n", controller.outlineFont.wrap(messageText,130));

            //loop through the lines of text loading em in y positions
            int detailsY = (getHeight()-(messageLines.length*(controller.outlineFont.lineHeight+3)))/2;
            for(int m=0;m<messageLines.length;m++){
                controller.outlineFont.drawText(g,messageLines[m],(getWidth()-controller.outlineFont.textWidth(messageLines[m]))/2,detailsY);
                detailsY += (controller.outlineFont.lineHeight+3);
            }

        }else{

            //show our soft key text
            if(actionMode){
                controller.drawTextRight(g,this,"Select");
                controller.drawTextLeft(g, this, "Back");
            }else{
                controller.drawTextRight(g,this,"Select");
                controller.drawTextLeft(g, this, "Show Pet");
            }

        }

    }

    private void executeSelection(){

        //execute the appropriate menu option
        if(actionMode){

            //if the number of menu items changes, these case statements must alter as well
            switch (selectedIndex) {
                case 0: {
                    petState.setStats(100, 0, 0, 100);
                    break;
                }
                case 1: {
                    petState.setStats(0, 0, 0, 100);
                    break;
                }
                case 2: {
                    petState.setStats(100, 100, 0, 100);
                    break;
                }
                case 3: {
                    petState.setStats(100, 0, 100, 100);
                    break;
                }
                case 4: {
                    petState.setStats(100, 0, 0, 0);
                    break;
                }
                case 5: {
                    // The pet is reset first and then hatched at once, so the debug reset skips
                    // the wait before hatching.
                    midlet.resetPet();
                    petState.hatchNow();
                    break;
                }
                case 6: {
                    petState.addMoney(10000);
                    break;
                }
                case 7: {
                    petState.clearItems();
                    break;
                }
            }

            //revert to main menu
            actionMode = false;

            //go to the pet info screen
            midlet.openPetInfo();
            return;

        }else{

            //if the number of menu items changes, these case statements must alter as well
            switch (selectedIndex) {
                case 0: {
                    midlet.openPetInfo();
                    break;
                }
                case 1: {
                    // The checks run in order and the first failing one sets the message. Hatching
                    // is tested before naming, and both before the state checks.
                    if(!petState.isHatched()){
                        showingMessage = true;
                        messageText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
                    }else if(!petState.isBorn()){
                        showingMessage = true;
                        messageText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
                    }else if(petState.state == 3){
                        showingMessage = true;
                        messageText = "Oh Dear! Your pet is too crazy to eat! You can to calm it down by experimenting or exercising.\n\nPress Any Key";
                    }else{
                        midlet.openFeedGame();
                    }
                    break;
                }
                case 2: {
                    if(!petState.isHatched()){
                        showingMessage = true;
                        messageText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
                    }else if(!petState.isBorn()){
                        showingMessage = true;
                        messageText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
                    }else if(petState.state == 4){
                        showingMessage = true;
                        messageText = "Sorry, your pet is too weak to play. Try giving it some exercise to boost its strength.\n\nPress Any Key";
                    }else if(petState.state == 3){
                        showingMessage = true;
                        messageText = "Oh Dear! Your pet is too crazy to play! You can to calm it down by experimenting or exercising.\n\nPress Any Key";
                    }else if(petState.state == 2){
                        showingMessage = true;
                        messageText = "Sorry, your pet can't play on an empty tummy. Feed it some food to give it energy.\n\nPress Any Key";
                    }else{
                        midlet.openPlayGame();
                    }
                    break;
                }
                case 3: {
                    if(!petState.isHatched()){
                        showingMessage = true;
                        messageText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
                    }else if(!petState.isBorn()){
                        showingMessage = true;
                        messageText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
                    }else if(petState.state == 2){
                        showingMessage = true;
                        messageText = "Sorry, your pet can't exercise on an empty tummy. Feed it some food to give it energy.\n\nPress Any Key";
                    }else{
                        midlet.openSlotMachine();
                    }
                    break;
                }
                case 4: {
                    if(!petState.isHatched()){
                        showingMessage = true;
                        messageText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
                    }else if(!petState.isBorn()){
                        showingMessage = true;
                        messageText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
                    }else{
                        midlet.openRace();
                    }
                    break;
                }
                case 5: {
                    if(!petState.isHatched()){
                        showingMessage = true;
                        messageText = "You'll need to wait for your pet to be born before you can start shopping. To do this select 'Show Pet'.\n\nPress Any Key";
                    }else if(!petState.isBorn()){
                        showingMessage = true;
                        messageText = "You'll need to name your pet before you start shopping. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
                    }else{
                        midlet.openShop();
                    }
                    break;
                }
                case 6: {

                    //toggle sound state among three states
                    if(controller.soundEnabled){
                        // Each press moves through the cycle off, 33, 66, 100, off. Turning sound
                        // off leaves volume at 100. The next press resets it to 33.
                        if(controller.volume == 33){
                            controller.volume = 66;
                        }else if(controller.volume == 66){
                            controller.volume = 100;
                        }else{
                            controller.soundEnabled = false;
                        }
                    }else{
                        controller.soundEnabled = true;
                        controller.volume = 33;
                    }

                    //refresh the sound name
                    if(controller.soundEnabled){
                        if(controller.volume == 33) menuItems[6] = "Sound: On (quiet)";
                        else if(controller.volume == 66) menuItems[6] = "Sound: On (medium)";
                        else menuItems[6] = "Sound: On (loud)";
                    }else{
                        menuItems[6] = "Sound: Off";
                    }

                    //ensure the audio player updates
                    controller.audioPlayer.volumeEnabled = controller.soundEnabled;
                    controller.audioPlayer.setVolume(controller.volume);

                    break;
                }
                case 7: {
                    midlet.openHelp();
                    break;
                }
                case 8: {
                    midlet.exitGame();
                    break;
                }
                case 9: {
                    // Entering action mode starts the highlight at the first action. The main-menu
                    // index is not kept.
                    selectedIndex = 0;
                    actionMode = true;
                    break;
                }

            }

        }

        //refresh the screen
        repaint();
        // serviceRepaints makes the new state finish drawing before this returns.
        serviceRepaints();

    }

    /**
     * Ignores key releases on this canvas
     * @param keyCode
     */
    public final void keyReleased(int keyCode){
    }

    /**
     * Provides action when a key is pressed on this canvas
     * @param keyCode
     */
    public final void keyPressed(int keyCode){

        //a message is showing, any key dismisses it
        if(showingMessage){

            //kill the message and return to menu
            showingMessage = false;
            repaint();

        //if the back soft key, leave action mode or return to the previous screen
        }else if((!controller.isSoftKeyLayout && keyCode==-6) || (controller.isSoftKeyLayout && (keyCode==-21 || keyCode==21))){
            if(actionMode){
                actionMode = false;
                // Leaving action mode puts the highlight back on the debug entry that opened it.
                // That entry is the last index.
                selectedIndex = menuItems.length-1;
                repaint();
            }else{
                midlet.openPet();
            }
        //if the select soft key
        }else if((!controller.isSoftKeyLayout && keyCode==-7) || (controller.isSoftKeyLayout && (keyCode==-22 || keyCode==22))){

            executeSelection();

        //any other key
        }else{

            //handle it properly
            int state = getGameAction(keyCode);

            //if we hit up
            if(state == Canvas.UP){

                //move up, wrapping to the bottom
                if(actionMode){

                    // Moving up from 0 wraps to the last action. With 8 actions, 0 becomes 7.
                    selectedIndex = (selectedIndex==0?actionNames.length:selectedIndex) - 1;

                }else{

                    //if doing debug, ALL menu items are incl, else the last is not
                    if (debugMode) {
                        selectedIndex = (selectedIndex == 0 ? menuItems.length : selectedIndex) - 1;
                    } else {
                        // Without debug the hidden last entry is skipped. With 10 items, moving up
                        // from 0 lands on 8 ("Exit"), not on the debug entry at 9.
                        selectedIndex = (selectedIndex == 0 ? menuItems.length - 2 : selectedIndex - 1);
                    }

                }

            }else if(state == Canvas.DOWN){

                //move down, wrapping to the top
                if(actionMode){

                    selectedIndex = (selectedIndex==actionNames.length-1?0:selectedIndex+1);

                }else{

                    //if doing debug, ALL menu items are incl, else the last is not
                    if (debugMode) {
                        selectedIndex = (selectedIndex == menuItems.length-1 ? 0 : selectedIndex + 1);
                    } else {
                        // The mirror of the up case: with 10 items, moving down from 8 wraps to 0
                        // and never reaches the hidden debug entry.
                        selectedIndex = (selectedIndex == menuItems.length-2 ? 0 : selectedIndex + 1);
                    }

                }

            }else if(state == Canvas.FIRE){

                //execute the appropriate menu option
                executeSelection();

            }

            //redraw our content with the new state
            repaint();
            serviceRepaints();

        }

    }

}
