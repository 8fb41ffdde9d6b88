/*
 * Runs a four-hamster sprint race on a full-screen canvas. A timer thread's run loop advances the
 * race and repaints roughly every 50 ms, while keyPressed moves an integer state field between
 * dialogs, the race and its results. Three rival hamsters, and the player's one in scheduled
 * online races, change speed toward random targets; offline, the player's speed rises when 4 and 6
 * are pressed in turn and decays each frame. Entering an online race happens on a separate thread
 * that tests an HTTP connection and then calls enterOnlineRace, which saves three times through
 * Store; the constructor restores them and resetRace uses them to pick the opening screen.
 * loadImages must run before the canvas is shown, since paint and advanceHamsters use the images
 * directly.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the hamster sprint race mini-game, played offline or as a
 * scheduled online race.
 *
 */
public final class RaceCanvas 
    extends Canvas 
    implements Runnable
{
    /**
     * Reference to the main application.
     */
    private MobilePet midlet = null;
    
    /**
     * Shared assets that supply fonts, panels, sounds, soft key labels and random numbers.
     */
    private GameAssets resources = null;
    /**
     * The player's pet, read for its name, strength and items, and credited with money and
     * training at the end.
     */
    private Pet player = null;
    
    /**
     * Drawn twice side by side at scrollX, so the wrap in advanceHamsters leaves no gap.
     */
    private Image scrollBackground;

    private Image panelImage;
    private Image readyImage;
    private Image goImage;
    private Image shadowImage;
    private Image flagImage;
    private Image speedBarFrame;
    private Image speedBarImage;
    
    private Image greenUpImage;
    private Image redUpImage;
    private Image moneyImage;

    /**
     * Indexed first by hamster (0 to 3, where 3 is the player's pet), then by running frame 0 to
     * 3; paint picks the frame from frameCount.
     */
    private Image hamsterImages[][] = new Image[4][4];

    /**
     * Horizontal position of the tile layer.
     */
    private int scrollX = 0;
    
    /**
     * Horizontal Speed of tile layer.
     */
    private int scrollSpeed = 4;
    
    private String instructionsText = "The aim of this game is to beat the other hamsters in a 100m sprint. Press the 4 & 6 keys as fast as you can to run.";
    private String onlineRaceOfferText = "Your hamster can be entered into an online race. The race will run at midnight and you can view the results tomorrow.\n\nWould you like to enter your hamster into an online race?";
    private String alreadyEnteredText = "Your hamster is already entered into an online race. Select 'Continue' to start an offline race.";
    private String enteringText = "Your hamster is being entered into an online race.\n\nPlease Wait...";
    private String connectionErrorText = "Sorry, there was a problem connecting. Please check your network settings.";
    private String enteredText = "Your hamster has been entered into an online race. Check back tomorrow to see the results.";
    private String raceCompleteText = "Your online race has taken place, press any key to see the outcome!";
    private String raceAboutToStartText = "Your online race has about to take place!\n\nPress any key to watch the race!";
    
    /**
     * Screen states held in state; paused is kept apart as 100 so it cannot match any of them.
     */
    private int stateIdle = 0;
    private int stateInstructions = 1;
    private int stateRacing = 3;
    private int stateFinished = 4;
    private int stateResults = 5;
    private int stateConnecting = 6;
    private int stateEntered = 7;
    private int stateConnectionFailed = 8;
    private int stateViewRace = 9;
    private int stateRaceAboutToStart = 10;
    private int stateGameOver = 11;
    
    /**
     * Current screen, read by run, paint and keyPressed, and written by keyPressed, resetRace,
     * hideNotify and, from the connection thread, enterOnlineRace.
     */
    private int state = stateIdle;
    /**
     * While paused, previousState holds the screen to return to; hideNotify saves it and
     * resumeState restores it when 5 is pressed.
     */
    private int statePaused = 100;
    private String pausedText = "\nGame Paused\n\nPress 5 to Continue";
    private int previousState = state;
    
    /**
     * Set by showNotify and cleared by loadImages and unloadImages; hideNotify only pauses when it
     * is set, so hiding a canvas that has not been shown since loading keeps its state.
     */
    private boolean active = false;

    private int width;
    private int height;

    /**
     * Thread reference.
     */
    private Thread thread = null;
    
    /**
     * Background job started from keyPressed that tests the race server and reports back through
     * enterOnlineRace.
     */
    private Runnable onlineTask;
    
    /**
     * Online schedule in milliseconds since the epoch: the entry time, the race start (00:00:05
     * the day after entry) and the close of its live window ten minutes later; 0 in
     * onlineStartTime means no entry.
     */
    private long onlineStartTime = 0;
    private long expireTime = 0;
    private long liveExpireTime = 0;
    
    /**
     * Frames run since run started; halved and taken modulo 4 to choose the running picture, so
     * each picture shows for two frames.
     */
    private int frameCount = 0;
    /**
     * Alternation flag for the run keys: 4 only counts while it is false and 6 only while it is
     * true, so holding or repeating one key gives no speed.
     */
    private boolean boostHeld = false;
    /**
     * Frames left in the get-ready phase; at 0 the step sound starts, and it keeps counting to -20
     * while the go picture shows, so 40 gives about two seconds of ready at 50 ms per frame.
     */
    private int countdown = 40;

    /**
     * True when replaying a scheduled online race; the player's hamster is then driven like the
     * rivals, and key presses do not change its speed.
     */
    private boolean onlineRace = false;
    /**
     * Hamster index for each place from 1st to 4th, rewritten by paint on every racing frame and
     * frozen once the race is finished; index 3 is the player's pet.
     */
    private int finishOrder[] = {1, 2, 3, 4};
    
    /**
     * Per-hamster race state: the distance run, the current speed added to it each frame, the
     * frames left to hold the current speed, and the speed being moved toward.
     */
    private int distances[] = {0, 0, 0, 0};
    private int speeds[] = {10, 10, 10, 10};
    private int stumbleTimers[] = {0, 0, 0, 0};
    private int targetSpeeds[] = {0, 0, 0, 0};
    
    /**
     * Names listed in the results; resetRace replaces the last one with the pet's name.
     */
    private String hamsterNames[] = {"Egor", "Max", "Ursula", "Horace"};
    
    /**
     * Distance run by the player's hamster, in the same units as distances; paint divides it by
     * 5000 to show metres, and the race ends at 500000, shown as 100m.
     */
    private int raceDistance = 0;
    
    /**
     * Bounds for random target speeds: offline rivals aim between 400 and 650, and online races
     * use 850 to 950; maxTarget also scales the player's decay, the key boosts and the speed bar.
     */
    private int maxTarget = 650;
    private int minTarget = 400;
    private int onlineMaxTarget = 950;
    private int onlineMinTarget = 850;
            
    /**
     * Set in resetRace when the pet owns at least one Sports Trainers item; counted key presses
     * then add extra speed.
     */
    private boolean sportsTrainer = false;
	
    /**
     * Constructor.
     *
     * @param midlet Reference to the main application.
     * @param player The player's pet.
     * @param resources Shared game assets.
     * @param width Screen width.
     * @param height Screen height.
     */
    public RaceCanvas(MobilePet midlet, Pet player, GameAssets resources, int width, int height)
    {
        System.out.println("Constructing " + getClass().getName());
        
        // Enable full-screen mode.
        setFullScreenMode(true);

        // Store reference to main application.
        this.midlet = midlet;
        
        this.resources = resources;
        this.player = player;

        this.width = width;
        this.height = height;
        
        // The online job checks the server, waits two seconds and then hands the result to
        // enterOnlineRace on this canvas; because it runs on its own thread, the state change
        // happens outside the timer thread.
        onlineTask = new Runnable() {
            
            private RaceCanvas canvas = RaceCanvas.this;
            private String url = "http://race.example/";
          
            public final void start()
            {
                (new Thread(this)).start();
            }
            
            public final void run()
            {
                // The test runs before the pause, so even a failed connection shows the failure
                // screen only after at least the two-second wait.
                boolean ok = checkConnection();
                
                try
                {
                    Thread.sleep(2000);
                }
                catch (Exception e) { }
                
                canvas.enterOnlineRace(ok);
            }
            
            // Opens the URL for reading and writing and returns true only on an HTTP 200 response.
            // Any exception, such as no network, gives false, and the finally block closes the
            // connection whenever one was opened.
            private boolean checkConnection()
            {
                boolean ok = false;
                
                HttpConnection httpConnection = null;
                
                try
                {
                    httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                
                    if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK)
                    {
                        ok = true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (httpConnection != null)
                        {
                            httpConnection.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                
                return ok;
            }
        };
        
        try
        {
            // The saved schedule is restored only when all three keys exist; otherwise the fields
            // stay 0, which resetRace treats as no online entry. A read failure is logged and
            // keeps any values already read.
            if (Store.hasKey("online_start") &&
                Store.hasKey("expire_time") &&
                Store.hasKey("live_expire_time"))
            {
                onlineStartTime = Store.readLong(Store.readString("online_start"));
                expireTime = Store.readLong(Store.readString("expire_time"));
                liveExpireTime = Store.readLong(Store.readString("live_expire_time"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads images.
     */
    public final void loadImages()
    {
        // Scrolling background.
        scrollBackground = GameAssets.loadImage("/games/race/scrollbg.png");
        
        // Files are named hamster<hamster>_<frame>.png, filling the same [hamster][frame] layout
        // that paint indexes.
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                hamsterImages[i][j] = GameAssets.loadImage("/games/race/hamster" + i + "_" + j + ".png");
            }
        }

        readyImage = GameAssets.loadImage("/games/race/getready.png");
        goImage = GameAssets.loadImage("/games/race/go.png");
        
        panelImage = GameAssets.loadImage("/game_panel.png");
        
        shadowImage = GameAssets.loadImage("/games/race/shadow.png");
        
        speedBarImage = GameAssets.loadImage("/games/race/speed_bar.png");
        speedBarFrame = GameAssets.loadImage("/games/race/speed_bar_frame.png");
        
        flagImage = GameAssets.loadImage("/games/race/flag.png");
        
        greenUpImage = GameAssets.loadImage("/games/green_up.png");
        GameAssets.loadImage("/games/green_down.png");
        redUpImage = GameAssets.loadImage("/games/red_up.png");
        GameAssets.loadImage("/games/red_down.png");
        
        moneyImage = GameAssets.loadImage("/money.png");
        
        // Caches the footstep sound that run starts when the countdown reaches zero.
        resources.cacheSoundByName("race_steps", -1);

        active = false;
    }

    /**
     * Unloads images.
     */
    public final void unloadImages()
    {
        scrollBackground = null;        
        panelImage = null;
        
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                hamsterImages[i][j] = null;
            }
        }
        
        shadowImage = null;
        goImage = null;
        readyImage = null;
        flagImage = null;
        
        speedBarFrame = null;
        speedBarImage = null;
        
        greenUpImage = null;
        redUpImage = null;
        
        moneyImage = null;
        
        active = false;
        
        // Stops any audio still playing, such as the looped steps sound.
        resources.stopAudio();
        
        System.gc();
    }

    /**
     * @return Always return <code>true</code>.
     */
    public static boolean isAvailable()
    {
        return true;
    }

    /**
     * The implementation of the Runnable interface's run() method,
     * which animates the race for the duration of the thread.
     */
    public final void run()
    {
        try
        {
            frameCount = 0;
            
            // Obtain reference to the current thread.
            Thread currentThread = Thread.currentThread();

            // Process user input and update the screen while the current
            // thread is active.
            while (thread == currentThread) {

                // The race advances only in the racing and finished states; once finished, the
                // hamsters keep running past the line while raceDistance and the background stop.
                if (state == stateRacing || state == stateFinished)
                {
                    if (countdown > 0)
                    {
                        countdown--;

                        if (countdown == 0)
                        {
                            resources.playSoundByName("race_steps", -1);
                        }
                    }
                    else 
                    {
                        // The countdown keeps going to -20 so that paint shows the go picture for
                        // 20 frames after the start.
                        if (countdown > - 20)
                        {
                            countdown--;
                        }
                        
                        advanceHamsters();
                        
                        // Checked only while racing, so the fanfare plays once; at 5000 units per
                        // metre the finish is raceDistance 500000, for example 1000 frames at a
                        // steady speed of 500.
                        if (state == stateRacing && raceDistance / 5000 >= 100)
                        {
                            state = stateFinished;
                            resources.playSound("fanfare");
                        }
                    }
                }     
                
                // Drawing is timed so that the sleep tops each frame up to 50 ms; for example, 12
                // ms of drawing gives a 38 ms sleep, and a frame that took 50 ms or more goes
                // straight on.
                long timer = System.currentTimeMillis();

                // Redraw screen.
                repaint();
                
                // Force immediate drawing of the display.
                serviceRepaints();
                
                timer = System.currentTimeMillis() - timer;
                
                if (timer < 50)
                {
                    try {
                        Thread.sleep(50 - timer);
                    }
                    catch (Exception e) {
                    
                    }
                }
                
                frameCount++;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Moves the race on by one frame. Computer-driven hamsters step their speed by 10 toward a
     * target and, on reaching it, draw a new target and a hold time; every hamster then adds its
     * speed to its distance. Offline, the player's speed is left out of this steering and only
     * decays at the end.
     */
    private void advanceHamsters()
    {
        for (int i = 0; i < 4; i++)
        {
            // Hamster 3 is the player's pet, so offline its speed comes from keyPressed and the
            // decay below.
            if (i < 3 || onlineRace)
            {
                // A nonzero stumble timer holds the speed steady and counts down by one per frame;
                // changes resume when it reaches 0.
                if (stumbleTimers[i] == 0)
                {
                    // Example: speed 10 with target 400 climbs by 10 a frame and reaches 400 after
                    // 39 frames, then offline draws a new target and holds for 100 plus a random
                    // number of frames.
                    if (speeds[i] <= targetSpeeds[i])
                    {
                        speeds[i] += 10;
                    
                        if (speeds[i] >= targetSpeeds[i])
                        {
                            if (onlineRace)
                            {
                                int sprintRange = 0;
                                
                                // In online races, a pet whose strength scales above 75 out of 100
                                // raises its lowest possible target by its strength scaled to 15
                                // and narrows the random span by the same amount; a sprintRange of
                                // 12 gives 862 plus randomInt(88).
                                if (i == 3 && player.getStrengthScaled(100) > 75)
                                {
                                    sprintRange = player.getStrengthScaled(15);
                                }
                                
                                targetSpeeds[i] = onlineMinTarget + sprintRange + resources.randomInt(onlineMaxTarget - onlineMinTarget - sprintRange);
                                stumbleTimers[i] = 50 + resources.randomInt(200);
                            }
                            else
                            {
                                targetSpeeds[i] = minTarget + resources.randomInt(maxTarget - minTarget);
                                stumbleTimers[i] = 100 + resources.randomInt(200);
                            }
                            
                            System.out.println("Hamster " + i + " reached " + speeds[i]);
                        }
                    }
                    else
                    {
                        // Slowing down works the same way, stepping by 10 until at or below the
                        // target; here the online bonus uses strength scaled to 20 instead of 15.
                        speeds[i] -= 10;
                    
                        if (speeds[i] <= targetSpeeds[i])
                        {
                            if (onlineRace)
                            {
                                int sprintRange = 0;
                                
                                if (i == 3 && player.getStrengthScaled(100) > 75)
                                {
                                    sprintRange = player.getStrengthScaled(20);
                                }
                                
                                targetSpeeds[i] = onlineMinTarget + sprintRange + resources.randomInt(onlineMaxTarget - onlineMinTarget - sprintRange);
                                stumbleTimers[i] = 50 + resources.randomInt(200);
                            }
                            else
                            {
                                targetSpeeds[i] = minTarget + resources.randomInt(maxTarget - minTarget);
                                stumbleTimers[i] = 100 + resources.randomInt(200);
                            }
                            
                            System.out.println("Hamster " + i + " reached " + speeds[i]);
                        }
                    }
                }
                else
                {
                    stumbleTimers[i] -= 1;
                }
            }

            // Distances grow for all four hamsters even after the finish, so they keep moving on
            // screen.
            distances[i] += speeds[i];
        }
        
        // After the finish, raceDistance and the background stop, which freezes the distance
        // readout while the hamsters run on.
        if (state != stateFinished)
        {
            raceDistance += speeds[3];
            
            // The background moves by a base 4 pixels plus one per 100 of the player's speed;
            // speed 450 gives 8 pixels a frame.
            scrollX -= scrollSpeed;            
            scrollX -= speeds[3] / 100;

            // Once a full background width has scrolled past, scrollX wraps by that width, keeping
            // it between minus the width and 0 for the two copies drawn in paint.
            if (scrollX < -scrollBackground.getWidth())
            {
                scrollX += scrollBackground.getWidth();
            }
        }
        
        // Offline, the player's speed falls each frame unless it is already 10 or below. maxTarget
        // / 100 is 6 in integer arithmetic, so speeds under 300 and under 480 lose 1, and 480 or
        // more lose 2.
        if (!onlineRace && speeds[3] > 10)
        {
            if (speeds[3] < maxTarget / 100 * 50)
            {
                speeds[3] -= 1;
            }
            else if (speeds[3] < maxTarget / 100 * 80)
            {
                speeds[3] -= 1;
            }
            else
            {
                speeds[3] -= 2;
            }
        }
    }
    
    /**
     * Called by the system to inform this Canvas that it has been removed from
     * the display, and the application is being paused. This method pauses the
     * game and stops the execution of the thread, which will no longer receive
     * animation events.
     */
    public final void hideNotify()
    {
        // The connecting screen is left as is so the online thread's result still replaces it; the
        // paused check stops previousState being overwritten with the paused value on a second
        // hide.
        if (state != statePaused && active && state != stateConnecting)
        {
            previousState = state;
            state = statePaused;
        }
        
        // Stop animation thread.
        stopThread();
    }

    /**
     * Called by the system to inform this Canvas that it is about to become
     * visible. This method starts its execution of the thread to receive
     * animation events.
     */
    public final void showNotify()
    {
        active = true;
        startThread();
    }

    /**
     * Starts animation thread.
     */
    public final void startThread()
    {
        // Only one timer thread runs at a time; a new one starts only after stopThread or
        // resetRace has cleared the reference.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops animation thread.
     */
    private void stopThread()
    {
        // Clearing the reference ends the run loop at its next check, since the loop runs only
        // while thread matches the running thread; the old thread is not interrupted.
        thread = null;
    }

    /**
     * Returns to the screen saved by hideNotify; called when 5 is pressed while paused.
     */
    private void resumeState()
    {
        state = previousState;
    }

    /**
     * Prepares a new race and chooses the opening screen. It clears thread first so that a running
     * loop ends, and a later startThread or showNotify starts a fresh loop.
     */
    public final void resetRace()
    {
        thread = null;
        
        hamsterNames[3] = player.name;
        countdown = 40;
        raceDistance = 0;
        onlineRace = false;
        
        for (int i = 0; i < 4; i++)
        {
            distances[i] = 0;
            speeds[i] = 10;
            stumbleTimers[i] = 0;
            // Every hamster starts at speed 10 aiming at a first offline target; online races keep
            // these first targets, because onlineRace is set only when the race begins.
            targetSpeeds[i] = minTarget + resources.randomInt(maxTarget - minTarget);
        }
        
        sportsTrainer = (player.getItemCountByName("Sports Trainers") > 0);
        
        // Example, with entry made one afternoon: expireTime is 00:00:05 the next day and
        // liveExpireTime 00:10:05. Opening the race at 00:05 shows the about-to-start screen, at
        // 08:00 the view-race screen, and before midnight the idle screen with the already-entered
        // notice.
        long now = System.currentTimeMillis();
        
        // Already started, and between expire and live expire
        if (now >= expireTime && now <= liveExpireTime && onlineStartTime > 0)
        {
            // View Race about to start
            state = stateRaceAboutToStart;
        }
        else if (now >= liveExpireTime && onlineStartTime > 0)
        {
            // Results are in
            state = stateViewRace;
        }
        else
        {
            // Neither, so offer online options
            state = stateIdle;
        }
    }

    /**
     * Called from the online thread with the connection result. On success it records now as the
     * entry time, builds both race times from it and saves all three; on failure it wipes any
     * schedule and shows the connection problem screen.
     */
    public final void enterOnlineRace(boolean ok)
    {
        if (ok)
        {
            try
            {
                Calendar calendar = Calendar.getInstance();
                
                onlineStartTime = calendar.getTime().getTime();
                
                // Adding 86400000 ms moves to the same time tomorrow before the hour, minute and
                // second are replaced, so an entry at 14:30 gives a race at 00:00:05 the following
                // day.
                calendar.setTime(new Date(onlineStartTime + 86400000));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 5);
                expireTime = calendar.getTime().getTime();
         
                calendar.set(Calendar.MINUTE, 10);
                liveExpireTime = calendar.getTime().getTime();
         
                // A failed save is only logged; the fields keep the new times and the entered
                // screen still shows.
                Store.writeLong(onlineStartTime, "online_start");
                Store.writeLong(expireTime, "expire_time");
                Store.writeLong(liveExpireTime, "live_expire_time");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            state = stateEntered;
        }
        else
        {
            clearOnlineSchedule();
            
            state = stateConnectionFailed;
        }
    }
    
    /**
     * Sets the schedule to 0 in memory and in Store, which resetRace and keyPressed read as no
     * online entry. It runs on a failed entry and when an online race starts, so each entry is
     * watched once.
     */
    public final void clearOnlineSchedule()
    {
        try
        {
            onlineStartTime = 0;
            expireTime = 0;
            liveExpireTime = 0;
            
            Store.writeLong(0, "online_start");
            Store.writeLong(0, "expire_time");
            Store.writeLong(0, "live_expire_time");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws the tiled background, plus the current race or dialog screen.
     *
     * @param g Graphics context of the screen.
     */
    public final void paint(Graphics g)
    {
        // Draw tiled background.
        g.drawImage(scrollBackground, scrollX, height, Graphics.BOTTOM | Graphics.LEFT);
        // The second copy begins where the first ends, filling the space the first leaves as it
        // scrolls left.
        g.drawImage(scrollBackground, scrollX + scrollBackground.getWidth(), height, Graphics.BOTTOM | Graphics.LEFT);
        
        String results = null;

        if (state == stateRacing || state == stateFinished)
        {
            // The running picture changes every 2 frames: frameCount 10 gives (5 % 4) = frame 1.
            int frame = (frameCount / 2) % 4;
            
            // Lanes are drawn from hamster 3 down to 0, so the lower lanes, nearer the bottom of
            // the screen, are painted over the higher ones.
            for (int i = 3; i >= 0; i--)
            {
                // Position is 1 plus the number of hamsters strictly further ahead, so hamsters at
                // equal distance share a position.
                int position = 1;
            
                for (int j = 0; j < 4; j++)
                {
                    if (j != i)
                    {
                        if (distances[j] > distances[i])
                        {
                            position++;
                        }
                    }
                }
                
                String positionText = "4th";

                if (position == 1)
                {
                    positionText = "1st";
                }
                else if (position == 2)
                {
                    positionText = "2nd";
                }
                else if (position == 3)
                {
                    positionText = "3rd";
                }
                
                // finishOrder is refreshed only while racing, so it keeps the order from the
                // moment the player's hamster crossed the line.
                if (state == stateRacing)
                {
                    finishOrder[position - 1] = i;
                }
                
                // The status line is drawn once, on the pass for the player's hamster.
                if (i == 3)
                {
                    drawDialog(g, "Position: " + positionText + "      Distance: " + raceDistance / 5000 + "m", null);
                }
                
                // Screen x is relative to the player's distance. While racing, distances[3] equals
                // raceDistance, so the player stays at x 50 and a rival 20000 units ahead is drawn
                // at 250; after the finish raceDistance stops and every hamster runs to the right.
                int x = 50 + (distances[i] - raceDistance) / 100;
                // Lanes are 30 pixels apart, with hamster 0 lowest, at height minus 110.
                int y = getHeight() - 110 - 30 * i;
                
                if (countdown > 0)
                {
                    frame = 0;
                }
               
                // The shadow is offset 5 right and 80 down from the sprite's top left corner.
                g.drawImage(shadowImage, x + 5, y + 90 - 10, Graphics.TOP | Graphics.LEFT);
                g.drawImage(hamsterImages[i][frame], x, y, Graphics.TOP | Graphics.LEFT);

                // The speed bar appears only offline, where the player controls speed; it is drawn
                // inside the lane loop, so four times per frame.
                if (!onlineRace)
                {
                    int start = (width - speedBarFrame.getWidth()) / 2;
                    
                    // The fill width is speed as a percentage of maxTarget, times 1.5, clamped
                    // between 0 and the bar image width: speed 325 gives 50 + 25 = 75 pixels.
                    int progress = ((100 * speeds[3]) / maxTarget);
                    progress += progress / 2;
                    
                    if (progress < 0)
                    {
                        progress = 0;
                    }
                    
                    if (progress > speedBarImage.getWidth())
                    {
                        progress = speedBarImage.getWidth();
                    }
                
                    g.drawImage(speedBarFrame, start, 38, Graphics.TOP | Graphics.LEFT);
                    // The clip shows only the first progress pixels of the full bar, then is reset
                    // to the whole screen for later drawing.
                    g.setClip(start, 38, progress, speedBarFrame.getHeight());
                    g.drawImage(speedBarImage, start, 38, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, width, height);
                }
            }
            
            // The ready picture shows during the countdown, the go picture for the 20 frames after
            // it, then neither.
            if (countdown > 0)
            {
                g.drawImage(readyImage, (width - readyImage.getWidth()) / 2, (height - readyImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            else if (countdown > -20)
            {
                g.drawImage(goImage, (width - goImage.getWidth()) / 2, (height - goImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            
            if (state == stateFinished)
            {
                g.drawImage(flagImage, (width - flagImage.getWidth()) / 2, (height - flagImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                resources.drawTextRight(g, this,"Continue");
            }
            else
            {
                resources.drawTextLeft(g, this,"Menu");
            }
        }
        else if (state == stateResults)
        {
            // The headline comes from the place held by the player's hamster (index 3) in
            // finishOrder; the list below then names each place in order.
            if (finishOrder[0] == 3)
            {
                results = "Congratulations!!\n\nYou are the Winner!\n\n";
            }
            else if (finishOrder[1] == 3)
            {
                results = "Well Done!!\n\nYou came Second!\n\n";
            }
            else if (finishOrder[2] == 3)
            {
                results = "Oh Dear!!\n\nYou came Third, better luck next time.\n\n";
            }
            else
            {
                results = "Practice Needed!!\n\nYou came Fourth, you need some practice.\n\n";
            }
            
            for (int i = 0; i < 4; i++)
            {
                if (i == 0)
                {
                    results += "1st. " + hamsterNames[finishOrder[0]] + "\n";
                }
                
                if (i == 1)
                {
                    results += "2nd. " + hamsterNames[finishOrder[1]] + "\n";
                }
                
                if (i == 2)
                {
                    results += "3rd. " + hamsterNames[finishOrder[2]] + "\n";
                }
                
                if (i == 3)
                {
                    results += "4th. " + hamsterNames[finishOrder[3]] + "\n";
                }
            }
            
            drawDialog(g, "Race Results", results);
            this.resources.drawTextRight(g, this, "Continue");
        }
        else if (state == stateIdle)
        {
            if (onlineStartTime > 0)
            {
                drawDialog(g, "Offline Race", alreadyEnteredText);
                
                resources.drawTextLeft(g, this,"Menu");
                resources.drawTextRight(g, this,"Continue");
            }
            else
            {
                drawDialog(g, "Race Online?", onlineRaceOfferText);
                
                resources.drawTextLeft(g, this,"No");
                resources.drawTextRight(g, this,"Yes");
            }
        }
        else if (state == stateGameOver)
        {
            // drawDialog returns the y just below the last text line, and the rows of changes are
            // listed from there.
            int y = drawDialog(g, "Game Over", "RESULTS\n\n");
        
            resources.drawTextRight(g, this, "Continue");
            
            int x = 15 + (width - resources.smallPanelImage.getWidth()) / 2;
            
            // The money shown follows the same place table as the payout in keyPressed: 500, 350,
            // 200 or 100.
            int moneyChange = 100;
            
            if (finishOrder[0] == 3)
            {            
                moneyChange = 500;
            }
            else if (finishOrder[1] == 3)
            {            
                moneyChange = 350;
            }
            else if (finishOrder[2] == 3)
            {            
                moneyChange = 200;
            }
            
            resources.outlineFont.drawText(g, "Strength", x, y);
            g.drawImage(greenUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            
            y += resources.outlineFont.lineHeight + 5;
            
            resources.outlineFont.drawText(g, "Money", x, y);
            g.drawImage(moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            resources.outlineFont.drawText(g, Integer.toString(moneyChange), x + 60 + moneyImage.getWidth() + 3, y);

            y += resources.outlineFont.lineHeight + 5;
            
            resources.outlineFont.drawText(g, "Hunger", x, y);
            g.drawImage(redUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += resources.outlineFont.lineHeight + 5;
            
            resources.outlineFont.drawText(g, "Happiness", x, y);
            g.drawImage(greenUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += resources.outlineFont.lineHeight + 5;
            
            resources.outlineFont.drawText(g, "Craziness", x, y);
            g.drawImage(redUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (state == stateInstructions)
        {
            drawDialog(g, "Instructions", instructionsText);
            
            resources.drawTextLeft(g, this,"Menu");
            resources.drawTextRight(g, this,"Continue");
        }
        else if (state == stateConnecting)
        {
            drawDialog(g, "Connecting...", enteringText);
            resources.drawTextLeft(g, this,"Cancel");
        }
        else if (state == stateEntered)
        {
            drawDialog(g, "Connection Complete", enteredText);
            resources.drawTextLeft(g, this,"Menu");
        }
        else if (state == stateConnectionFailed)
        {
            drawDialog(g, "Connection Problem", connectionErrorText);
            resources.drawTextLeft(g, this,"Menu");
        }
        else if (state == stateViewRace)
        {
            drawDialog(g, "View Race", raceCompleteText);
            resources.drawTextLeft(g, this,"Menu");
            resources.drawTextRight(g, this,"Continue");
        }
        else if (state == stateRaceAboutToStart)
        {
            drawDialog(g, "View Race", raceAboutToStartText);            
            resources.drawTextLeft(g, this,"Menu");
            resources.drawTextRight(g, this,"Continue");
        }
        else if (state == statePaused)
        {
            drawDialog(g, "Paused", pausedText);
            resources.drawTextLeft(g, this,"Menu");
        }
    }

    /**
     * Draws the title panel at the top with the title centred and, when text is given, the body
     * panel 35 pixels below it with the text wrapped at 130 and centred line by line. Returns the
     * y after the last line, or the body panel's top position when text is null, for callers that
     * draw more below.
     */
    private int drawDialog(Graphics g, String title, String text)
    {
        int x = (width - this.resources.smallPanelImage.getWidth()) / 2;
        int y = 0;
        
        g.drawImage(this.resources.smallPanelImage, x, 2, Graphics.TOP | Graphics.LEFT);
        this.resources.outlineFont.drawText(g, title, (this.width - this.resources.outlineFont.textWidth(title)) >> 1, 13);
        
        y = 2 + this.resources.smallPanelImage.getHeight() + 35;
        
        if (text != null)
        {
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            
            y += 15;
            
            // The wrapped text is split on newlines, and each piece is drawn on its own line.
            String outcomeLines[] = StringUtil.split("\n", this.resources.outlineFont.wrap(text, 130));
    
            for (int i = 0; i < outcomeLines.length; i++)
            {
                this.resources.outlineFont.drawText(g, outcomeLines[i], (this.width - this.resources.outlineFont.textWidth(outcomeLines[i])) / 2, y);
                y += this.resources.outlineFont.lineHeight + 1;
            }
        }
        
        return y;
    }
    
    /**
     * Left and right soft keys are -21/21 and -22/22 on the soft key layout, and -6 and -7
     * otherwise. The right key moves the screen flow forward, and the left key returns to the menu
     * or, on the online offer, chooses an offline race. Other keys resume a paused game on 5 or,
     * in an offline race, add speed when 4 and 6 are pressed in turn.
     */
    public final void keyPressed(int keyCode)
    {
        if (resources.isSoftKeyLayout && (keyCode == -21 || keyCode == 21) || !resources.isSoftKeyLayout && keyCode == -6)
        {
            // On the online offer the left key means No and leads to an offline race through the
            // instructions; everywhere else it stops the thread and opens the menu.
            if (state == stateIdle && onlineStartTime == 0)
            {
                state = stateInstructions;
            }
            else
            {
                stopThread();
                midlet.openMenu();
            }
        }
        else if (resources.isSoftKeyLayout && (keyCode == -22 || keyCode == 22) || !resources.isSoftKeyLayout && keyCode == -7)
        {
            // Yes on the online offer shows the connecting screen and starts the server check on
            // its own thread, so this handler returns at once.
            if (state == stateIdle && onlineStartTime == 0)
            {
                state = stateConnecting;
                (new Thread(onlineTask)).start();
            }
            else if (state == stateViewRace || state == stateRaceAboutToStart)
            {
                // Watching a scheduled race clears the schedule as it starts, so the entry is not
                // offered again.
                onlineRace = true;
                state = stateRacing;
                countdown = 40;
                
                clearOnlineSchedule();
            }
            else if (state == stateInstructions)
            {
                onlineRace = false;
                state = stateRacing;
                countdown = 40;
            }
            else if (state == stateFinished)
            {
                state = stateResults;
            }
            else if (state == stateResults)
            {
                state = stateGameOver;
            }
            else if (state == stateGameOver)
            {
                // Reward by the player's place: 1st gets 500 money and 100 training, 2nd 350 and
                // 80, 3rd 200 and 60, otherwise 100 and 40.
                int moneyChange = 100;
                int strengthChange = 40;
                
                if (finishOrder[0] == 3)
                {            
                    moneyChange = 500;
                    strengthChange = 100;
                }
                else if (finishOrder[1] == 3)
                {            
                    moneyChange = 350;
                    strengthChange = 80;
                }
                else if (finishOrder[2] == 3)
                {            
                    moneyChange = 200;
                    strengthChange = 60;
                }
                
                player.addMoney(moneyChange);
                player.train(strengthChange);
                
                stopThread();
                midlet.openMenu();
            }
            else
            {
                // Any other state, including idle with an existing entry, goes to the instructions
                // screen and from there to an offline race.
                state = stateInstructions;
            }
        }
        else if (state == statePaused)
        {
            if (keyCode == KEY_NUM5)
            {
                resumeState();
            }
        }
        else
        {
            // Keys add speed only in an offline race; presses during the countdown still raise the
            // speed, which carries into the start because decay begins only after the countdown.
            if (state == stateRacing && !onlineRace)
            {
                if (keyCode == KEY_NUM4)
                {
                    if (!boostHeld)
                    {
                        boostHeld = true;
                        
                        // Below maxTarget each 4 press adds 6, and 6 more while still under half
                        // of maxTarget (325); Sports Trainers add 2 to each step. Without
                        // trainers, 100 rises to 112. The cap is checked before adding, so speed
                        // can end slightly above 650.
                        if (speeds[3] < maxTarget)
                        {
                            speeds[3] += 6;
                            
                            if (sportsTrainer)
                            {
                                speeds[3] += 2;
                            }
                            
                            if (speeds[3] < maxTarget / 2)
                            {
                                speeds[3] += 6;
                            
                                if (sportsTrainer)
                                {
                                    speeds[3] += 2;
                                }
                            }
                        }
                    }
                }
                else if (keyCode == KEY_NUM6)
                {
                    // A 6 press adds 6, plus 2 with trainers, and below half of maxTarget only the
                    // trainer bonus repeats. From 100, a 4-then-6 pair gives 118 without trainers
                    // and 126 with them.
                    if (boostHeld)
                    {
                        boostHeld = false;
                        
                        if (speeds[3] < maxTarget)
                        {                    
                            speeds[3] += 6;
                            
                            if (sportsTrainer)
                            {
                                speeds[3] += 2;
                            }
                            
                            if (speeds[3] < maxTarget / 2)
                            {
                                if (sportsTrainer)
                                {
                                    speeds[3] += 2;
                                }
                            }
                        }
                    }
                }
            }
            
            getGameAction(keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        getGameAction(keyCode);
    }
}
