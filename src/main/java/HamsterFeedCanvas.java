/*
 * Runs a timed mini-game on a full-screen canvas where the player steers a hamster down toward a
 * pyramid of pills on a bench, collecting pills by touching them before hitting the table. A
 * background thread running run() updates movement, checks the time limit and repaints about every
 * 50 ms. Meanwhile keyPressed and keyReleased set direction flags and move the int state field
 * between intro, playing, paused, result and game-over screens. paint reads the same shared fields
 * to draw the scene and the overlay for the current state. loadImages and resetGame set up fields
 * that the loop and paint depend on, and after the last attempt the game-over screen turns the
 * share of pills collected into feeding and money on the inventory.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the canvas itself is the body of the game-loop thread.
 */
public final class HamsterFeedCanvas extends Canvas implements Runnable {
    
    private MobilePet midlet = null;
    private Pet inventory = null;

    private GameAssets gameContext = null;

    /**
     * The loop in run() continues only while this field refers to the running thread, so setting
     * it to null is how the loop is stopped; a new Thread is created only when it is null.
     */
    private Thread gameThread  = null;

    
    private Image            panelImage;

    private Image            redUpImage;
    private Image            greenDownImage;
    private Image            moneyImage;

    private Image            foodImage , yumImage ;
    private Image            tableImage;
    private Image            hamsterNormalImage;
    private Image            hamsterHappyImage;
    private Image            hamsterSplatImage;

    private int              moneyEarned = 0;
    private String           introText = "You have 3 attempts to help your hamster collect it\'s power pills from the lab bench. " +
                                         "Use the left/right and up keys to direct your daring hamster!\n\nPress Any Key To Start";
    
    private int totalPills = 0;
    private int pillsCollected = 0;
    /**
     * Origin of the pill pyramid: column c is drawn at boardX plus c times half the food image
     * width, and row r has its top at boardY minus (r + 1) times half the food image height, so
     * rows rise upward; boardY is set to screenHeight - 50 on reset and retry.
     */
    private int boardX = 70;
    private int boardY = 40;
    /**
     * Indexed [row][col]; a value above zero means that pill is still on the bench.
     */
    private int[][] pillGrid;
    
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    
    /**
     * Pixels per frame; held keys change it by one each frame in run().
     */
    private int xVelocity = 0;
    /**
     * Measured in fifths of a pixel per frame, because run() divides it by 5 before moving the
     * hamster.
     */
    private int yVelocity = 0;
    
    /**
     * Runs from 1 upward, and is also the downward pull added to yVelocity each frame when no
     * vertical key is held, so later attempts fall faster.
     */
    private int attemptNumber;

    private int hamsterX;
    private int hamsterY;
    private int hamsterWidth;
    /**
     * Point inside the hamster image, relative to its top-left corner, that collectPills tests
     * against the pill boxes.
     */
    private int hitOffsetX = 81;
    private int hitOffsetY = 297;
    
    private int screenWidth;
    private int screenHeight;
    
    /**
     * States are plain int fields compared with ==; state is read by the loop thread, paint and
     * the key handlers alike.
     */
    private int stateIntro = 0;
    private int statePlaying = 1;
    private int stateSplat = 2;
    private int stateWon = 3;
    private int stateGameOver = 4;
    private int stateTimeUp = 5;
    private int state = stateIntro;

    private int statePaused    = 100;
    private String pauseText    = "\nGame Paused\n\nPress 5 to Continue";
    /**
     * Besides holding the state a pause interrupted, this is reused on entering game over to
     * remember whether the game ended in a splat, a win or a time-up, so paint can pick the
     * matching hamster image.
     */
    private int stateBeforePause = stateIntro;

    /**
     * Set by showNotify and cleared by loadImages and releaseResources; hideNotify only pauses
     * when it is true.
     */
    private boolean visible = false;
    
    /**
     * Read from the inventory in resetGame; when true, releasing left/right halves xVelocity each
     * frame instead of easing it by one, and holding up lifts by 5 per frame instead of 2.
     */
    private boolean hasSuperRope = false;

    /**
     * Time at which hideNotify paused the game; resumeFromPause uses it to push startTime forward.
     */
    public long             pauseStartTime;
    /**
     * Floating yum popups, held as Pill objects, created by collectPills and aged and removed in
     * drawPopups.
     */
    private Vector popups   = new Vector();
    
    //The time limit for a single attempt measured in seconds
    private long timeLimitSeconds = 30;
    /**
     * Millisecond timestamp the current attempt's clock counts from; set on start, retry and
     * reset, and shifted forward after a pause.
     */
    private long startTime = 0;

    public HamsterFeedCanvas(MobilePet midlet, Pet inventory, GameAssets gameContext, int screenWidth, int screenHeight) {
        super();
        System.out.println("Constructing " + getClass().getName());
        setFullScreenMode(true);
        this.midlet = midlet;
        this.gameContext = gameContext;
        this.inventory = inventory;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void loadImages() {
        panelImage   = gameContext.loadImage("/game_panel.png");
        tableImage   = gameContext.loadImage("/games/feed/table.png");
        
        hamsterNormalImage = gameContext.loadImage("/games/feed/hamster_normal.png");
        hamsterHappyImage  = gameContext.loadImage("/games/feed/hamster_happy.png");
        hamsterSplatImage  = gameContext.loadImage("/games/feed/hamster_splat.png");
        
        // Centres the hamster horizontally and places its bottom edge 100 pixels below the top of
        // the screen; run() uses the same height expression as its upper limit.
        hamsterX = (screenWidth - hamsterNormalImage.getWidth()) / 2;
        hamsterY = -hamsterNormalImage.getHeight() + 100;
        hamsterWidth = hamsterNormalImage.getWidth();
        
        foodImage    = gameContext.loadImage("/games/feed/food.png");

        gameContext.loadImage("/games/green_up.png");
        greenDownImage       = gameContext.loadImage("/games/green_down.png");
        redUpImage           = gameContext.loadImage("/games/red_up.png");
        gameContext.loadImage("/games/red_down.png");
        moneyImage           = gameContext.loadImage("/money.png");
        // A fresh list is needed here because releaseResources sets popups to null.
        popups               = new Vector();
        yumImage             = gameContext.loadImage("/games/feed/yum.png");
        gameContext.cacheSound("feed_splat");
    
        visible = false;
    }

    public void releaseResources() {
        // resetGame also clears gameThread, so a running loop ends after its current frame.
        resetGame();
        gameThread = null;

        panelImage           = null;
        redUpImage           = null;
        greenDownImage       = null;
        moneyImage           = null;

        foodImage            = null;

        popups               = null;
        tableImage           = null;
        yumImage             = null;
        hamsterHappyImage    = null;
        hamsterSplatImage    = null;
        hamsterNormalImage   = null;

        if( gameContext.runGc ) {
            System.gc();
        }
    
        visible = false;
    }

    public static boolean isEnabled() {
        return true;
    }

    public void run() {
        // Ends as soon as gameThread no longer refers to this thread, which stopGameLoop,
        // resetGame and the time-up check all cause; the current iteration still finishes and
        // repaints.
        for(Thread current = Thread.currentThread(); gameThread == current;) {
            try {
                // Compares wall-clock time with startTime, so paused time drops out only because
                // resumeFromPause moves startTime forward. On timeout the loop stops here, and
                // retryAttempt starts a new thread if the player tries again.
                if(state == statePlaying && System.currentTimeMillis() >= startTime + (timeLimitSeconds * 1000)) {
                    gameThread = null;
                    state = stateTimeUp;
                    gameContext.playSound("fanfare");
                }
                if(state == statePlaying)
                {
                    // Right adds 1 per frame and left takes 1. With neither held, xVelocity eases
                    // toward zero: 4 becomes 3, 2, 1, 0 over four frames, or 2, 1, 0 with the
                    // super rope, since integer halving rounds toward zero.
                    if(rightPressed)
                        xVelocity++;
                    else if(!leftPressed) {
                        if(hasSuperRope)
                            xVelocity /= 2;
                        else if(xVelocity > 0)
                            xVelocity--;
                        else if(xVelocity < 0)
                            xVelocity++;
                    } else
                        xVelocity--;
                    // Up subtracts 2 (5 with the super rope), down adds 1, and otherwise
                    // attemptNumber is added as gravity, so on the third attempt the fall speeds
                    // up by 3 per frame.
                    if(upPressed) {
                        yVelocity -= 2;
                        if(hasSuperRope)
                            yVelocity -= 3;
                    } else if(downPressed) {
                        yVelocity++;
                    } else
                        yVelocity += attemptNumber;
                    
                    // Integer division: a yVelocity of 7 moves the hamster 1 pixel down, and any
                    // value from -4 to 4 does not move it at all.
                    hamsterY += yVelocity / 5;
                    hamsterX += xVelocity;
                    
                    // Lets at most half the hamster leave either side of the screen, and stops
                    // horizontal motion at the edge.
                    if(hamsterX < -(hamsterWidth/2)) {
                        hamsterX = -(hamsterWidth/2) + 1;
                        xVelocity = 0;
                    } else if(hamsterX > screenWidth - hamsterWidth/2) {
                        hamsterX = screenWidth - hamsterWidth/2;
                        xVelocity = 0;
                    }
                    // The upper limit is the starting height, so the hamster never rises above
                    // where it began. Its bottom edge passing 35 pixels below boardY counts as
                    // hitting the table.
                    if(hamsterY < -hamsterNormalImage.getHeight() + 100) {
                        hamsterY = -hamsterNormalImage.getHeight() + 100;
                        yVelocity = 0;
                    } else if(hamsterY + hamsterNormalImage.getHeight() > boardY + 35) {
                        gameContext.playSound("feed_splat");
                        state = stateSplat;
                    }
                    // Tests for pills at the new position, after the bounds and splat checks.
                    collectPills();
                }
                // Paces frames to about 50 ms: serviceRepaints waits for paint to finish, then the
                // loop sleeps for the remainder, so a 20 ms frame sleeps 30 ms and a frame over 50
                // ms does not sleep.
                long frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long curTime = System.currentTimeMillis();
                if(curTime - frameStart < 50L) 
                    Thread.sleep(50L - (curTime - frameStart));
            } catch(Exception e) { }
        }
    }

    /**
     * A visible game that is not already paused records the pause time and its current state, and
     * the loop is stopped in every case. showNotify restarts the loop but leaves the game paused
     * until 5 is pressed.
     */
    public void hideNotify() {
        if(state != statePaused && visible) {
            pauseStartTime = System.currentTimeMillis();
            stateBeforePause = state;
            state = statePaused;
        }
        stopGameLoop();
    }

    public void showNotify() {
        visible = true;
        startGameLoop();
    }

    public void startGameLoop() {
        // Creates a thread only when none is recorded, so repeated showNotify calls do not start a
        // second loop.
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void stopGameLoop() {
        gameThread = null;
    }

    /**
     * Shifts startTime by the pause length so the countdown continues where it stopped; pausing at
     * 12 seconds elapsed for 10 seconds still leaves 12 seconds elapsed on resume.
     */
    private void resumeFromPause() {
        state = stateBeforePause;
        startTime += (System.currentTimeMillis() - pauseStartTime);
    }

    private void winGame() {
        state = stateWon;
    }

    /**
     * Fills a pyramid: row r holds columns r through 18 - r, so rows 0 to 9 have 19, 17, ..., 1
     * pills and rows 10 to 18 stay empty, giving totalPills = 100. Resetting the collected count
     * here means each attempt starts with a full board.
     */
    private void initPillGrid() {
        pillsCollected = 0;
        totalPills = 0;
        pillGrid = new int[19][19];
        for(int row = 0; row < pillGrid.length; row++)
            for(int col = row; col < pillGrid[0].length - row; col++)
                {
                    pillGrid[row][col] = 1;
                    totalPills++;
                }
    }
    
    private void drawPopups(Graphics g) {
        // Each paint moves a popup up 2 pixels and takes 10 from its life, so a popup starting at
        // 100 lasts ten paints; the index steps back after a removal so the next element is not
        // skipped.
        for( int i=0; i<popups.size(); i++ ) {
            Pill pop = (Pill) popups.elementAt(i);
            g.drawImage(yumImage, pop.x, pop.y, Graphics.TOP|Graphics.LEFT);
            pop.y -= 2;
            pop.life -= 10;
            if(pop.life <= 0) {
                popups.removeElementAt(i--);
            } else {
                popups.setElementAt(pop, i);
            }
        }
    }

    private void drawPills(Graphics g) {
        // Pills are spaced at half the image size, so neighbouring pills overlap by half.
        int w = foodImage.getWidth() / 2;
        int h = foodImage.getHeight() / 2;
        for(int row = 0; row < pillGrid.length; row++)
            for(int col = 0; col < pillGrid[row].length; col++)
                if(pillGrid[row][col] > 0)
                    g.drawImage(foodImage, boardX + col * w, boardY - (row + 1) * h, Graphics.TOP|Graphics.LEFT);

    }

    private void collectPills() {
        // The hit point is a single spot in the hamster image, not the hamster's whole box.
        int x = hamsterX + hitOffsetX;
        int y = hamsterY + hitOffsetY;
        int w = foodImage.getWidth() / 2;
        int h = foodImage.getHeight() / 2;
        for(int row = 0; row < pillGrid.length; row++)
            for(int col = row; col < pillGrid[0].length - row; col++)
                if(pillGrid[row][col] > 0) {
                    int xx = boardX + col * w;
                    int yy = boardY - (row + 1) * h;
                    // Each pill's hit box is its full image, twice the grid spacing, so one hit
                    // point can fall inside several overlapping boxes and collect them all in the
                    // same frame.
                    if(x >= xx && x <= xx + w * 2 && y >= yy && y <= yy + h * 2) {
                        pillGrid[row][col] = 0;
                        pillsCollected++;
                        Pill pop = new Pill();
                        pop.x = x;
                        pop.y = y;
                        pop.life = 100;
                        popups.addElement(pop);
                        // Stops scanning as soon as the last pill is taken and switches to the won
                        // state.
                        if(pillsCollected >= totalPills) {
                            winGame();
                            return;
                        }
                    }
                }
    }


    /**
     * Returns to the intro for attempt 1 with a full board and a fresh clock. Clearing gameThread
     * ends any running loop, so one must be started again through showNotify or startGameLoop.
     */
    public void resetGame() {
        initPillGrid();
        moneyEarned = 0;
        xVelocity = 0;
        yVelocity = 0;
        boardY = screenHeight - 50;
        state = stateIntro;
        downPressed = upPressed = rightPressed = leftPressed = false;
        attemptNumber = 1;
        // Reset the timer
        startTime = System.currentTimeMillis();
        gameThread = null;

        // Look for a super rope in the inventory
        hasSuperRope = inventory.getItemCountByName("Super Rope") > 0;
    }

    /**
     * Goes straight into play. The board is refilled, so pills from the earlier attempt do not
     * carry over, and the hamster returns to its start position when images are loaded. A new loop
     * thread is started because a time-up has stopped the old one.
     */
    private void retryAttempt() {
        startTime = System.currentTimeMillis();

        state = statePlaying;
        attemptNumber++;
        initPillGrid();
        xVelocity = 0;
        yVelocity = 0;
        hamsterX = 0;
        hamsterY = 0;
        if( hamsterNormalImage != null ) {
            hamsterX = (screenWidth - hamsterNormalImage.getWidth()) / 2;
            hamsterY = -hamsterNormalImage.getHeight() + 100;
        }
        boardY = screenHeight - 50;
        downPressed = upPressed = rightPressed = leftPressed = false;

        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Used only for the yum popups: x and y are the hit point where the pill was taken, and life
     * counts down from 100.
     */
    private static final class Pill {
        public int x, y, life;
    }

    /**
     * Draws back to front: background, table, pills, the hamster image for the current state, the
     * top panel, then the state's overlay, and finally the popups so they stay on top.
     */
    public void paint(Graphics g) {
        g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

        g.drawImage(tableImage, 0, screenHeight - tableImage.getHeight(), Graphics.TOP|Graphics.LEFT);
        drawPills(g);
        int y;
        int x = (screenWidth - gameContext.smallPanelImage.getWidth()) / 2;
        
        // Draw the hamster image
        if( state == stateSplat ) {
            g.drawImage(hamsterSplatImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            gameContext.drawTextRight(g, this, "Continue");
        }
        else if( state == stateWon ) {
            g.drawImage(hamsterHappyImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            gameContext.drawTextRight(g, this, "Continue");
        }
        else if (state == stateTimeUp) {
            g.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            gameContext.drawTextRight(g, this, "Continue");
        }
        else if (state == stateGameOver) {
            // In game over, the hamster image comes from stateBeforePause, which keyPressed set to
            // the state the game ended in.
            if( stateBeforePause == stateSplat ) {
                g.drawImage(hamsterSplatImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            }
            else if( stateBeforePause == stateWon ) {
                g.drawImage(hamsterHappyImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            }
            else if (stateBeforePause == stateTimeUp) {
                g.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            g.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
        }

        g.drawImage(gameContext.smallPanelImage, x, 2, Graphics.TOP | Graphics.LEFT);

        if( state == statePaused ) {
            y = 2;
            y += gameContext.smallPanelImage.getHeight() + 35;
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Draw the pause text
            y += 15;
            // Wraps the text to 130 pixels and draws each line centred, moving down by the font's
            // line height plus 2.
            String wrappedText = gameContext.outlineFont.wrap(pauseText, 130);
            String[] lines = StringUtil.split("\n", wrappedText);
            for( int i=0; i<lines.length; i++ ) {
                gameContext.outlineFont.drawText(g, lines[i], (screenWidth - gameContext.outlineFont.textWidth(lines[i])) / 2, y);
                y += gameContext.outlineFont.lineHeight + 2;
            }

            String text = "Paused";
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) >> 1, 13);

            // Draw the buttons
            gameContext.drawTextLeft(g, this, "Menu");
        }
        else if( state == stateIntro ) {
            y = 2;
            y += gameContext.smallPanelImage.getHeight() + 35;
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Draw the instructions
            y += 15;
            String wrappedText = gameContext.outlineFont.wrap(introText, 130);
            String[] lines = StringUtil.split("\n", wrappedText);
            for( int i=0; i<lines.length; i++ ) {
                gameContext.outlineFont.drawText(g, lines[i], (screenWidth - gameContext.outlineFont.textWidth(lines[i])) / 2, y);
                y += gameContext.outlineFont.lineHeight + 2;
            }

            String text = "Power Up!!";
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) >> 1, 13);

            // Draw the buttons
            gameContext.drawTextLeft(g, this, "Menu");
        }
        else if( state == stateSplat || state == stateWon || state == stateTimeUp ) {
            y = 2;
            y += gameContext.smallPanelImage.getHeight();
            g.drawImage(gameContext.smallPanelImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Draw the results
            String text = "Pills Collected: " + pillsCollected + " of " + totalPills;
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) / 2, 13 + gameContext.smallPanelImage.getHeight());
            text = "Results";
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) >> 1, 13);

            // Draw the buttons
            gameContext.drawTextLeft(g, this, "Menu");
        }
        else if( state == statePlaying ) {
            // Shows the remaining whole seconds: 12.7 seconds elapsed shows Time: 18.
            long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
            String text = "Time: " + (timeLimitSeconds - elapsedSeconds);
            gameContext.outlineFont.drawText(g, text, x + 100, 13);
            text = "Attempt: " + attemptNumber;
            gameContext.outlineFont.drawText(g, text, x + 25, 13);

            // Draw the buttons
            gameContext.drawTextLeft(g, this, "Menu");
        }
        else if( state == stateGameOver ) {
            y = 2;
            y += gameContext.smallPanelImage.getHeight();

            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Draw game over header
            String text = "Game Over";
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) >> 1, 13);

            // Draw the buttons
            gameContext.drawTextLeft(g, this, "Menu");
            gameContext.drawTextRight(g, this, "Continue");

            // Draw the results
            y += 15;
            x += 15;
            text = "RESULTS";
            gameContext.outlineFont.drawText(g, text, (screenWidth - gameContext.outlineFont.textWidth(text)) / 2, y);
            y += gameContext.outlineFont.lineHeight + 10;
            // With 100 pills the percentage equals the number collected: 45 pills gives 45% and
            // money of 90. initPillGrid always sets totalPills to 100, so the divisor is non-zero
            // once a grid exists.
            int totalCollected = (pillsCollected * 100) / totalPills;
            gameContext.outlineFont.drawText(g, "Collected", x, y);
            gameContext.outlineFont.drawText(g, totalCollected + "%", x + 60, y);

            // Show money earned
            y += gameContext.outlineFont.lineHeight + 5;
            gameContext.outlineFont.drawText(g, "Money", x, y);
            g.drawImage(moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            gameContext.outlineFont.drawText(g, Integer.toString(totalCollected * 2), x + 60 + moneyImage.getWidth() + 3, y);

            // Show the effect
            y += gameContext.outlineFont.lineHeight + 5;
            gameContext.outlineFont.drawText(g, "Hunger", x, y);
            g.drawImage(greenDownImage, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += gameContext.outlineFont.lineHeight + 5;
            gameContext.outlineFont.drawText(g, "Happiness", x, y);
            g.drawImage(greenDownImage, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += gameContext.outlineFont.lineHeight + 5;
            gameContext.outlineFont.drawText(g, "Craziness", x, y);
            g.drawImage(redUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
        }

        // Draw popups as needed
        drawPopups(g);
    }
    /**
     * Soft keys are checked first, in every state. The left one (-6, or ±21 when isSoftKeyLayout
     * is set) stops the loop and opens the menu, and the right one (-7, or ±22) advances the
     * results. Other keys depend on the state: while paused only 5 resumes, on the intro any key
     * starts play, and otherwise they set the direction flags that run() reads.
     */
    public void keyPressed( int keyNum ) {

        if (( !gameContext.isSoftKeyLayout && keyNum == -6 ) ||
            ( gameContext.isSoftKeyLayout && (keyNum == -21 || keyNum == 21) ))
        {
            //Back to menu
            stopGameLoop();
            this.midlet.openMenu();
            return;
        }
        else if(( !gameContext.isSoftKeyLayout && keyNum == -7 )  ||
                ( gameContext.isSoftKeyLayout && (keyNum == -22 || keyNum == 22) ))
        {
            // Right soft key: collect the reward or advance
            if( state == stateGameOver ) {
                // Applies the reward once and leaves: the percentage is passed to feed, twice it
                // is added as money, then the loop stops and the menu opens.
                int totalCollected = (pillsCollected * 100) / totalPills;
                moneyEarned = totalCollected * 2;
                inventory.feed(totalCollected);
                inventory.addMoney(moneyEarned);
                this.stopGameLoop();
                midlet.openMenu();
                return;
            }
            else if( state == stateSplat || state == stateWon || state == stateTimeUp ) {
                // a win ends the game: another attempt would start a new grid
                if( attemptNumber < 3 && state != stateWon ) {
                    retryAttempt();
                }
                else {
                    // The ending state is kept here so paint can still show the matching hamster
                    // image on the game-over screen.
                    stateBeforePause = state;
                    state = stateGameOver;
                    gameContext.playSound("fanfare");

                    //Update the GUI to show the stateGameOver
                    repaint();
                }
            }
        }
        else if( state == statePaused) {
            if( keyNum == KEY_NUM5 ) {
                resumeFromPause();
            }
        }
        else if( state == stateIntro ) {
            // Start the game
            state = statePlaying;
            // The clock starts at the key press, not when the intro first appeared.
            startTime = System.currentTimeMillis();
        }
        else {
            // Process keys
            int i = getGameAction(keyNum);
            if(i == Canvas.RIGHT)
                rightPressed = true;
            else if(i == Canvas.LEFT)
                leftPressed = true;
            else if(i == Canvas.UP)
                upPressed = true;
            else if(i == Canvas.DOWN)
                downPressed = true;
        }
    }

    /**
     * Clears the matching direction flag. Releases on the intro are ignored, since no flags are
     * set there.
     */
    public void keyReleased( int keyNum ) {
        //Process key releases
        if( state == stateIntro ) {
            return;
        }

        int i = getGameAction(keyNum);
        if(i == Canvas.LEFT)
            leftPressed = false;
        else if(i == Canvas.RIGHT)
            rightPressed = false;
        else if(i == Canvas.UP)
            upPressed = false;
        else if (i == Canvas.DOWN) {
            downPressed = false;
        }
    }

 }
