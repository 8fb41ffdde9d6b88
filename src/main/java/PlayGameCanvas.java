import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the view for the Rocket Dash game.
 */
public final class PlayGameCanvas extends Canvas implements Runnable {

    // Parent midlet
    private MobilePet midlet = null;

    // Resource cache
    private GameAssets resources = null;

    // Pet profile
    private Pet profile = null;

    // Introduction text explaining the rules
    private String introText = "The aim of this game is to "
            + "fly as far as you can whilst avoiding the on-coming mutants."
            + " Flying further forward will increase your speed but a collision "
            + "will cost you dearly.\n\nPress Any Key To Start";

    // Is the introduction screen active
    private boolean showIntro = true;

    // Animated flying hamster
    private Image[] hamsterFrames = new Image[2];

    // Animated flying turbo powered hamster
    private Image[] turboFrames = new Image[2];

    // Stunned flying hamster
    private Image hitImage;
    private Image turboImage;

    // Current hamster frame
    private int hamsterFrame = 0;

    // Current hamster co-ordinates
    private int hamsterX = 10;
    private int hamsterY = 10;

    // Current hamster movement direction
    private int hamsterVelX = 0;
    private int hamsterVelY = 0;

    // Current hamster width and height
    private int hamsterWidth = 80;
    /**
     * Collision box of the hamster; the turbo and stunned sprites are drawn offset from
     * hamsterX/hamsterY, but collisions always use this box.
     */
    private int hamsterHeight = 35;

    // Time till turbo power expires
    private int turboTicks = 0;

    // Number of turbo chillies available
    private int turboCount = 0;

    // Number of enemies in the game
    private int enemyCount = 3;

    // The position of data in the enemies array
    private int enemyXColumn = 0;
    /**
     * Column indexes into each enemies row; every row holds these six values, so the row length of
     * 6 must cover the highest index.
     */
    private int enemyYColumn = 1;
    private int enemyFrameColumn = 2;
    private int enemyTypeColumn = 3;
    private int enemySpeedColumn = 4;
    private int enemyDirColumn = 5;

    // Animated enemy images by type and frame
    private Image[][] enemyImages = new Image[2][2];

    // Enemy ship locations, frame and type
    private int[][] enemies = new int[enemyCount][6];

    // Collision size
    private int[][] enemySizes = {
        {
            30, 35
        },
        {
            52, 35
        }};

    // Time till the hamster recovers from the collision
    private int hitTicks = 0;

    // Scrolling laboratory background
    private Image labImage;

    // Paused popup panel
    private Image panelImage;

    // Image that is drawn when you hit an enemy
    private Image ouchImage;

    // Position of the collision image
    private int hitX;
    private int hitY;
    /**
     * Ticks the ouch image stays up; it rises 2 pixels per tick, so the 10 set on a hit lift it 20
     * pixels.
     */
    private int hitFlashTicks;

    // Green up arrow image
    private Image greenArrowImage;

    // Red up arrow image
    private Image redArrowImage;

    // Money image
    private Image moneyImage;

    // Scrolling position of the laboratory background
    private int scrollX = 0;

    // Hamster screen speed
    private int speed = 10;

    // Base hamster speed
    private int baseSpeed = 6;

    // Game start time
    private long startTime = 0;

    // Game duration in seconds
    private long timeLimit = 30;

    // Whether the time limit has been passed
    private boolean timeUp = false;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;

    // Distance travelled
    private int distance;

    // Number of enemies hit
    private int hitCount;

    // Thread to handle the animated display
    private Thread gameThread = null;

    // Message to display when the game is paused
    private String pauseText = "\nGame Paused\n\nPress 5 to Continue";

    // Whether the game is paused
    private boolean paused = false;

    // Whether the midlet is visible
    private boolean visible = false;

    // Time midlet was last paused
    public long pausedAt = 0;

    
    /**
     * Constructor
     */
    public PlayGameCanvas(MobilePet midlet, Pet profile,
            GameAssets resources, int width, int height) {

        System.out.println("Constructing " + this.getClass().getName());

        // Turn on full screen mode
        setFullScreenMode(true);

        // Set references to the main objects
        this.midlet = midlet;
        this.resources = resources;
        this.profile = profile;

        // Store the screen dimensions
        screenWidth = width;
        screenHeight = height;
    }


    /**
     * Loads resources required for the display of the game
     */
    public final void loadResources() {
        if (resources.verbose) {
            resources.log("PlayGameCanvas.loadResources()", true);
        }

        // Animated flying hamster
        for (int i = 0; i < hamsterFrames.length; i++) {
            hamsterFrames[i] = GameAssets.loadImage("/games/fly/hamster" + i + ".png");
            turboFrames[i] = GameAssets.loadImage("/games/fly/hamster_turbo" + i + ".png");
        }

        // Stunned flying hamster
        hitImage = GameAssets.loadImage("/games/fly/hamster_hit.png");

        // Animated flying mutants
        for (int i = 0; i < enemyImages.length; i++) {
            // The loop bound is the type count but the index is used as the frame; both are 2, so
            // the array must stay square.
            enemyImages[0][i] = GameAssets.loadImage("/games/fly/mutant0_" + i + ".png");
            enemyImages[1][i] = GameAssets.loadImage("/games/fly/mutant1_" + i + ".png");
        }

        // Scrolling areas
        labImage = GameAssets.loadImage("/games/fly/lab.png");

        // Collision image
        ouchImage = GameAssets.loadImage("/games/fly/ouch.png");

        // Load the small panel image
        panelImage = GameAssets.loadImage("/game_panel.png");

        // Green up arrow image
        greenArrowImage = GameAssets.loadImage("/games/green_up.png");
        GameAssets.loadImage("/games/green_down.png");

        // Red up arrow image
        redArrowImage = GameAssets.loadImage("/games/red_up.png");
        GameAssets.loadImage("/games/red_down.png");

        // Money image
        moneyImage = GameAssets.loadImage("/money.png");

        // Turbo image
        turboImage = GameAssets.loadImage("/games/fly/turbo.png");

        // Cache the slam sound
        resources.cacheSound("slam");

        // Set visible flag
        visible = false;

        if (resources.verbose) {
            resources.log("PlayGameCanvas.loadResources(): Resources loaded.",
                    true);
        }
    }


    /**
     * Removes all loaded resources
     */
    public final void purgeResources() {
        if (resources.verbose) {
            resources.log("PlayGameCanvas.purgeResources()", true);
        }

        // Clearing the reference makes a running loop in run() exit at its next check.
        gameThread = null;

        // Animated flying hamster
        for (int i = 0; i < hamsterFrames.length; i++) {
            hamsterFrames[i] = null;
            turboFrames[i] = null;
        }

        turboImage = null;

        // Stunned flying hamster
        hitImage = null;

        // Animated flying mutants
        for (int i = 0; i < enemyImages.length; i++) {
            enemyImages[0][i] = null;
            enemyImages[1][i] = null;
        }

        // Scrolling lab
        labImage = null;

        // Collision image
        ouchImage = null;

        // Panel image
        panelImage = null;

        // Green up arrow image
        greenArrowImage = null;

        // Red up arrow image
        redArrowImage = null;

        // Money image
        moneyImage = null;

        // Set visible flag
        visible = false;

        // Garbage collect if enabled
        if (resources.runGc) {
            System.gc();
        }

        if (resources.verbose) {
            resources.log("PlayGameCanvas.purgeResources(): Resources purged.",
                    true);
        }
    }


    /**
     * Returns whether the canvas resources are currently not loaded
     *
     * @return true if the resources need to be loaded
     */
    public final boolean isPurged() {
        // Just check the status of part of the resources
        if (hamsterFrames[0] == null) {
            // Only the first hamster frame is checked; loadResources and purgeResources set it
            // together with the rest.
            return true;
        } else {
            return false;
        }
    }


    /**
     * Rotates the animation frames and prepares the required drawing
     * co-ordinates
     */
    public final void run() {

        try {
            // Get the thread that was used to instantiate this runnable
            Thread thread = Thread.currentThread();

            // The loop runs only while gameThread still refers to this thread; clearing or
            // replacing the field (stopThread, purge, time up, a later startThread) ends it at the
            // next pass, so an older thread never keeps running beside a newer one.
            while (gameThread == thread) {
                // Check pause and intro status
                if (!(showIntro || paused || timeUp)) {

                    // Set the scroll speed multiplier
                    int scrollVel = 1;

                    // Speed up if turbo has been charged
                    if (turboTicks > 0) {
                        // Turbo triples background and enemy scrolling; scrollVel is taken before
                        // turboTicks is decremented, so the last turbo tick still runs at triple
                        // speed.
                        scrollVel = 3;
                    }

                    // Decrease hit flag
                    if (hitTicks > 0) {
                        hitTicks--;
                    }

                    // Decrease turbo flag
                    if (turboTicks > 0) {
                        turboTicks--;
                    }

                    // Decrease hit fade time
                    if (hitFlashTicks > 0) {
                        hitFlashTicks--;
                        hitY -= 2;
                    }

                    // Check if the time limit has elapsed
                    if (System.currentTimeMillis() >= startTime + (timeLimit * 1000)) {
                        // Clearing gameThread lets this pass finish and repaint the results
                        // screen, then ends the loop. startTime is set when the intro is dismissed
                        // and shifted by resumeGame, so paused time is not counted.
                        gameThread = null;
                        timeUp = true;
                        resources.playSound("fanfare");
                    }

                    // Switch hamster frames
                    hamsterFrame = (hamsterFrame == 1) ? 0 : 1;

                    // Move the hamster based upon the arrow keys
                    hamsterX += hamsterVelX;
                    hamsterY += hamsterVelY;

                    // Constrain X position
                    if (hamsterX < -20) {
                        // Fixed pixel bounds, unlike the Y clamp which follows screenHeight; -20
                        // lets the hamster sit partly off the left edge.
                        hamsterX = -20;
                    }
                    if (hamsterX > 165) {
                        hamsterX = 165;
                    }

                    // Constrain Y position
                    if (hamsterY < 20) {
                        hamsterY = 20;
                    }
                    // Keeps the hamster between y 20 and 40 pixels above the bottom edge.
                    if (hamsterY > (screenHeight - 40)) {
                        hamsterY = (screenHeight - 40);
                    }

                    // Movement speed and increase distance travelled
                    speed = baseSpeed - (hitTicks / 2);
                    if (hitTicks == 0) {
                        speed += (hamsterX / 20);
                    }

                    distance += speed;
                    // The background moves at twice the hamster speed, times 3 under turbo.
                    scrollX -= 2 * speed * scrollVel;

                    // Wraps by one image width once a full width has scrolled left; paint draws
                    // three copies so the seam stays covered.
                    if (scrollX < -(labImage.getWidth())) {
                        scrollX += labImage.getWidth();
                    }

                    // Loop through the enemies
                    for (int i = 0; i < enemyCount; i++) {

                        // Move the enemy to the left
                        enemies[i][enemyXColumn] -= (enemies[i][enemySpeedColumn] * scrollVel);

                        // Move the enemy up and down if it is showing
                        if (enemies[i][enemyXColumn] < screenWidth) {
                            enemies[i][enemyYColumn] += (enemies[i][enemyDirColumn] * scrollVel);
                        }

                        // Switch the enemy frames
                        enemies[i][enemyFrameColumn] = (enemies[i][enemyFrameColumn] == 1) ? 0 : 1;

                        // Check if a new enemy should be created
                        if (enemies[i][enemyXColumn] <= -60) {
                            System.out.println("Respawning " + i);
                            spawnEnemy(i);
                        }

                        // Check if the hamster has hit the enemy
                        if (hitTicks == 0
                                && turboTicks == 0
                                && (hamsterX + hamsterWidth) >= enemies[i][enemyXColumn] + 5
                                && hamsterX <= enemies[i][enemyXColumn] + enemySizes[enemies[i][enemyTypeColumn]][0] - 5
                                && (hamsterY + hamsterHeight) >= enemies[i][enemyYColumn] + 5
                                && hamsterY <= enemies[i][enemyYColumn] + enemySizes[enemies[i][enemyTypeColumn]][1] - 5) {
                            resources.playSound("play_hit");
                            hitFlashTicks = 10;
                            hitTicks = 20;
                            // The ouch image starts at the horizontal centre of the hamster box,
                            // e.g. hamsterX 25 gives hitX 65.
                            hitX = (hamsterX + (hamsterWidth >> 1));
                            hitY = hamsterY;
                            hitCount++;
                        }
                    }
                }

                // Update the screen
                long startMs = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long endMs = System.currentTimeMillis();

                // Throttle the animation loop
                if (endMs - startMs < 50) {
                    try {
                        // Sleep for 50ms less the render time
                        Thread.sleep(50 - (endMs - startMs));
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Exception ex) {
        }
    }


    /**
     * Called when the application is not busy - starts a new thread to handle
     * the game play and shows the game screen
     */
    public final void showNotify() {

        visible = true;

        // Start the animation thread
        startThread();
    }


    /**
     * Called when the midlet can no longer be seen, pauses the game
     */
    public final void hideNotify() {

        // Records the time only on the first hide of an unpaused game, so a second hide does not
        // overwrite it and resumeGame subtracts the whole pause.
        if (!paused && visible) {
            pausedAt = System.currentTimeMillis();
            paused = true;
        }

        // Terminate the thread
        stopThread();
    }


    /**
     * Creates the animation thread if it is not running
     */
    public final void startThread() {

        // Create a new thread to handle the game play?
        if (gameThread == null) {

            // Start the animation thread
            gameThread = new Thread(this);
            // The null check means repeated showNotify calls start only one loop.
            gameThread.start();
        }
    }


    /**
     * Resumes the games after it has been paused
     */
    private void resumeGame() {

        // Calculate the new startup time to allow for the time game was paused
        if (pausedAt > 0) {
            // Moves the start forward by the paused span, e.g. a 4000 ms pause adds 4000 ms to
            // startTime, so the remaining time is unchanged.
            startTime += System.currentTimeMillis() - pausedAt;
        }

        // Activate the player
        paused = false;
    }


    /**
     * Stops the animation thread
     */
    private void stopThread() {

        // Stop the animation
        gameThread = null;
    }


    /**
     * Resets the game play state
     */
    public final void resetGame() {

        // Stop the animation
        gameThread = null;
        paused = false;
        distance = 0;
        hitCount = 0;

        // Reset the display data
        hamsterFrame = 0;
        hamsterX = 25;
        // Places the bottom edge of the 35 pixel hamster on the middle line of the screen.
        hamsterY = ((screenHeight / 2) - 35);
        timeUp = false;
        showIntro = true;
        turboTicks = 0;

        // Get the current time
        startTime = System.currentTimeMillis();

        // Reset the scrolling
        scrollX = 0;

        // See how many turbo power items there are
        turboCount = profile.getItemCountByName("Turbo Chilli");

        // Get the number of enemies
        enemyCount = 3;
        // Owning a Compass removes one enemy; the spawn loop below still fills every row, but only
        // the first enemyCount rows are moved, drawn and checked.
        if (profile.getItemCountByName("Compass") > 0) {
            enemyCount = 2;
        }

        // Randomise the mutants
        for (int i = 0; i < enemies.length; i++) {
            spawnEnemy(i);
        }

        // Reset image hit details
        hitFlashTicks = 0;
        hitTicks = 0;
    }


    /**
     * Creates and positions a new enemy ship
     *
     * @param id ID of the enemy to create
     */
    private void spawnEnemy(int id) {

        // Set the enemy type
        enemies[id][enemyTypeColumn] = resources.randomInt(2);

        // Set the enemy animation attributes
        enemies[id][enemyFrameColumn] = resources.randomInt(2);

        // Set the enemy x co-ordinate , add virtual width
        enemies[id][enemyXColumn] = screenWidth + resources.randomInt(3 * screenWidth);

        // Set the enemy y co-ordinate
        enemies[id][enemyYColumn] = enemySizes[enemies[id][enemyTypeColumn]][1] + resources.randomInt((screenHeight - (enemySizes[enemies[id][enemyTypeColumn]][1] * 2)));

        // Set the enemy speed
        enemies[id][enemySpeedColumn] = baseSpeed + resources.randomInt(5);

        // Set the enemy direction
        enemies[id][enemyDirColumn] = ((enemies[id][enemyYColumn] < screenHeight / 2) ? resources.randomInt(6) : -(resources.randomInt(6)));
    }


    /**
     * Draws the current position of the active areas in the game - the
     * hamster and the enemies - over the scrolling laboratory background
     *
     * @param g Graphics object to draw to
     */
    public final void paint(Graphics g) {

        // Scroll the laboratory background
        g.drawImage(labImage, scrollX - labImage.getWidth(), 0, Graphics.TOP
                | Graphics.LEFT);
        // Three copies one image width apart keep the screen covered as scrollX wraps within one
        // width.
        g.drawImage(labImage, scrollX, 0, Graphics.TOP
                | Graphics.LEFT);
        g.drawImage(labImage, scrollX + labImage.getWidth(), 0, Graphics.TOP
                | Graphics.LEFT);

        // Loop through the enemies
        for (int i = 0; i < enemyCount; i++) {

            // Draw the enemy - if it is in view
            if (enemies[i][enemyXColumn] <= screenWidth) {

                int type = enemies[i][enemyTypeColumn];
                int frame = enemies[i][enemyFrameColumn];

                g.drawImage(enemyImages[type][frame], enemies[i][enemyXColumn], enemies[i][enemyYColumn], Graphics.TOP
                        | Graphics.LEFT);
            }
        }

        // Draw the hamster image, the hit image or the turbo powered hamster
        // as necessary
        if (turboTicks > 0) {
            // The turbo sprite is drawn 34 pixels left of hamsterX; collisions still use the
            // unshifted box and are skipped during turbo anyway.
            g.drawImage(turboFrames[hamsterFrame], hamsterX - 34, hamsterY, Graphics.TOP
                    | Graphics.LEFT);
        } else if (hitTicks == 0) {
            g.drawImage(hamsterFrames[hamsterFrame], hamsterX, hamsterY, Graphics.TOP
                    | Graphics.LEFT);
        } else if ((hitTicks & 1) == 1) {
            // During recovery the stunned sprite shows only on odd hitTicks, so it blinks, offset
            // by 15 across and 9 up.
            g.drawImage(hitImage, hamsterX + 15, hamsterY - 9, Graphics.TOP
                    | Graphics.LEFT);
        }

        // Draw the hit image at the location of the hamster
        if (hitFlashTicks > 0) {
            g.drawImage(ouchImage, hitX, hitY, Graphics.TOP
                    | Graphics.LEFT);
        }

        // Reset the clipping region
        g.setClip(0, 0, screenWidth, screenHeight);

        // Calculate the left co-ordinate of the panel
        int left = (screenWidth - resources.smallPanelImage.getWidth()) >> 1;

        // Draw the header panel
        g.drawImage(resources.smallPanelImage, left, 2, Graphics.TOP
                | Graphics.LEFT);

        // Display the game is paused panel?
        if (paused) {
            // Output the panel
            int top = 2 + resources.smallPanelImage.getHeight() + 35;
            g.drawImage(panelImage, left, top, Graphics.TOP
                    | Graphics.LEFT);

            // Calculate the text top co-ordinate
            top += 15;

            // Output each line of the pause message
            String[] split = StringUtil.split("\n", resources.outlineFont.wrap(pauseText, 130));

            for (int k = 0; k < split.length; k++) {
                resources.outlineFont.drawText(g, split[k], (screenWidth - resources.outlineFont.textWidth(split[k])) / 2, top);
                top += resources.outlineFont.lineHeight;
            }

            // Display the game title
            resources.outlineFont.drawText(g, "Paused", (screenWidth - resources.outlineFont.textWidth("Paused")) >> 1, 13);

            // Draw the left soft command
            resources.drawTextLeft(g, this, "Menu");
            // Returning skips the later states; each state draws its own soft key label.
            return;

        } else if (showIntro) {
            // Output the panel
            int top = 2 + resources.smallPanelImage.getHeight() + 35;
            g.drawImage(panelImage, left, top, Graphics.TOP
                    | Graphics.LEFT);

            // Calculate the text top co-ordinate
            top += 15;

            // Output each line of the intro
            String[] split = StringUtil.split("\n", resources.outlineFont.wrap(introText, 130));

            for (int k = 0; k < split.length; k++) {
                resources.outlineFont.drawText(g, split[k], (screenWidth - resources.outlineFont.textWidth(split[k])) / 2, top);
                top += resources.outlineFont.lineHeight;
            }

            // Display the game title
            resources.outlineFont.drawText(g, "Rocket Dash!!", (screenWidth - resources.outlineFont.textWidth("Rocket Dash!!")) >> 1, 13);

            // Draw the left soft command
            resources.drawTextLeft(g, this, "Menu");
            return;

        } else if (!timeUp) {

            // Calculate the elapsed game time
            long timeElapsed = (System.currentTimeMillis() - startTime) / 1000;

            // Display the time remaining
            String timeString = "Time: " + (timeLimit - timeElapsed);

            // Output the time text
            resources.outlineFont.drawText(g, timeString, left + 110, 13);

            // Display the distance travelled
            String distanceString = "Distance: " + (distance / 10) + "m";

            // Output the distance text
            resources.outlineFont.drawText(g, distanceString, left + 15, 13);

            // Draw the turbo image
            g.drawImage(turboImage, screenWidth - 40, screenHeight - turboImage.getHeight() - 5, Graphics.TOP
                    | Graphics.LEFT);

            // The turbo count sits to the right of the icon, 3 pixels lower.
            resources.outlineFont.drawText(g, "x " + turboCount, screenWidth - 40 + turboImage.getWidth() + 2, screenHeight - turboImage.getHeight() - 2);

            // Draw the left soft command
            resources.drawTextLeft(g, this, "Menu");
            return;

        } else {
            // Output the panel
            int top = 2 + resources.smallPanelImage.getHeight() + 35;
            g.drawImage(panelImage, left, top, Graphics.TOP
                    | Graphics.LEFT);

            // Display the game over title
            resources.outlineFont.drawText(g, "Rocket Dash Over!", (screenWidth - resources.outlineFont.textWidth("Rocket Dash Over!")) >> 1, 13);

            // Draw the left soft command
            resources.drawTextLeft(g, this, "Continue");

            top += 15;

            // Indent on the left
            left += 15;

            // Draw the results header
            resources.outlineFont.drawText(g, "RESULTS", (screenWidth - resources.outlineFont.textWidth("RESULTS")) / 2, top);

            // Move down to the distance row
            top += resources.outlineFont.lineHeight + 6;

            // Display distance
            resources.outlineFont.drawText(g, "Distance", left, top);
            // distance / 10 is shown in metres, e.g. 1234 shows as 123m.
            resources.outlineFont.drawText(g, (distance / 10) + "m", left + 60, top);

            // Move down to the money row
            top += resources.outlineFont.lineHeight + 3;

            // Money earnt, doubled if nothing was hit
            String moneyText = Integer.toString(distance / 20);

            // Must match what keyPressed awards: distance / 20, doubled when nothing was hit.
            if (hitCount == 0) {
                moneyText += " x 2";
            }

            // Display money
            resources.outlineFont.drawText(g, "Money", left, top);

            // Draw the money image
            g.drawImage(moneyImage, left + 60, top, Graphics.TOP
                    | Graphics.LEFT);

            // Display the amount
            resources.outlineFont.drawText(g, moneyText, left + 60 + moneyImage.getWidth() + 3, top);

            // Move down to the strength row
            top += resources.outlineFont.lineHeight + 3;

            // Display strength
            resources.outlineFont.drawText(g, "Strength", left, top);

            // Draw the up arrow
            g.drawImage(greenArrowImage, left + 60, top, Graphics.TOP
                    | Graphics.LEFT);

            // Move down to the happiness row
            top += resources.outlineFont.lineHeight + 3;

            // Display happiness
            resources.outlineFont.drawText(g, "Happiness", left, top);

            // Draw the up arrow
            g.drawImage(greenArrowImage, left + 60, top, Graphics.TOP
                    | Graphics.LEFT);

            // Move down to the hunger row
            top += resources.outlineFont.lineHeight + 3;

            // Display hunger
            resources.outlineFont.drawText(g, "Hunger", left, top);

            // Draw the up arrow
            g.drawImage(redArrowImage, left + 60, top, Graphics.TOP
                    | Graphics.LEFT);

            // Move down to the craziness row
            top += resources.outlineFont.lineHeight + 3;

            // Display craziness
            resources.outlineFont.drawText(g, "Craziness", left, top);

            // Draw the red up arrow
            g.drawImage(redArrowImage, left + 60, top, Graphics.TOP
                    | Graphics.LEFT);

        }
    }


    /**
     * Event handler, listens for soft key presses and changes direction of the
     * hamster based on cursor movements
     *
     * @param keyCode Code representing the key that was pressed
     */
    public final void keyPressed(int keyCode) {
        // Return to the menu on left soft button press
        if ((!resources.isSoftKeyLayout && keyCode == -6)
                || (resources.isSoftKeyLayout
                && (keyCode == -21 || keyCode == 21))) {

            // Check if they have completed the game
            if (timeUp) {
                // Rewards are applied only when leaving after time is up; leaving mid-game awards
                // nothing. Play value is distance / 5 capped at 100, e.g. distance 300 gives 60,
                // and 500 or more gives 100.
                int drain = (distance * 100) / 500;

                if (drain > 100) {
                    drain = 100;
                }

                profile.play(drain);

                // Calculate the money earnt
                int money = distance / 20;

                // e.g. distance 400 earns 20, or 40 with no hits.
                if (hitCount == 0) {
                    money *= 2;
                }

                // Add the money
                profile.addMoney(money);
            }

            // Stop the animation
            stopThread();

            // Go to introduction screen
            midlet.openMenu();
            return;
        }

        // Use turbo power
        if ((!resources.isSoftKeyLayout && keyCode == -7)
                || (resources.isSoftKeyLayout
                && (keyCode == -22 || keyCode == 22))) {
            // Turbo is used only during active play and only when none is running; turboCount
            // mirrors the Turbo Chilli count read in resetGame.
            if (!showIntro && !paused && !timeUp && turboTicks == 0 && turboCount > 0) {
                resources.playSound("play_turbo");
                turboTicks = 50;

                // Reduce the turbo count
                profile.useItemByName("Turbo Chilli");
                turboCount--;
            }
            return;
        }

        // If the game is paused 5 continues
        if (paused) {
            // While paused only 5 resumes; every other key, arrows included, is ignored.
            if (keyCode == Canvas.KEY_NUM5) {
                resumeGame();
            }
            return;
        }

        // If the intro is being show any key starts the game
        if (showIntro) {
            showIntro = false;
            // The timer starts when the intro is dismissed, not in resetGame; the key that
            // dismisses it does nothing else.
            startTime = System.currentTimeMillis();
            return;
        }

        // Use turbo power
        if (keyCode == Canvas.KEY_STAR) {
            // Star is a second turbo key; paused and intro states have already returned above, so
            // only timeUp needs checking. The key then falls through to movement handling.
            if (!timeUp && turboTicks == 0 && turboCount > 0) {
                resources.playSound("play_turbo");
                turboTicks = 50;

                // Reduce the turbo count
                profile.useItemByName("Turbo Chilli");
                turboCount--;
            }
        }

        // Move in the direction of the key that was pressed
        int action = getGameAction(keyCode);

        // Velocity stays set until keyReleased clears that axis, so holding a key keeps the
        // hamster moving.
        if (action == Canvas.RIGHT) {
            hamsterVelX = 6;
            return;
        }

        if (action == Canvas.LEFT) {
            hamsterVelX = -6;
            return;
        }

        // Move up or down
        if (action == Canvas.UP) {
            hamsterVelY = -6;
        } else if (action == Canvas.DOWN) {
            hamsterVelY = 6;
        } else {
            return;
        }
    }


    /**
     * Event handler, stops movement of the hamster when the cursor keys are
     * released
     *
     * @param keyCode Code representing the key that was pressed
     */
    public final void keyReleased(int keyCode) {
        // Resets the horizontal movement of the player
        int action = getGameAction(keyCode);

        // Each axis is cleared separately, so releasing left keeps any vertical movement.
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            hamsterVelX = 0;
        }

        // Resets the vertical movement of the hamster
        if (action == Canvas.UP || action == Canvas.DOWN) {
            hamsterVelY = 0;
        }
    }
}
