/*
 * Simulates a virtual pet whose needs (hunger, happiness, strength, bladder and health, each on a
 * 0 to 1,000,000 scale) drift on a background thread that ticks every updateInterval milliseconds,
 * more slowly at night. Player actions such as feed, play, train, walk and using shop items push
 * the needs directly. Every change ends in updateState, which turns the needs, the hour, health
 * and hatching progress into one mood index that selects moodMessages and animationPaths. The pet
 * is saved as a fixed binary layout under the "simdata" record, and load replays the ticks missed
 * while the game was closed, unless it was closed through suspend.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the Runnable for its own tick thread; start and stop manage that thread through the
 * thread field.
 */
public final class Pet
  implements Runnable
{

    
    //Mood taxonomy: 
    //0: Idle, happy, nothing special
    //1: Sad, very sad
    //2: Hungry, starving
    //3: Needing to go potty
    //4: Exhausted
    //5: Egg
    //6: Hatched, waiting for first feeding
    //7: Snoring / Sleeping
    
    public static final String[] moodMessages = {"I Feel Great!","I'm Sad!","I'm Hungry!","Yhee Haaa!!!!!","I feel Weak!","","I'm Hungry!","Zzzzzzz...."};
    /**
     * Both this array and moodMessages are indexed by state, so their order must follow the mood
     * numbering above and each needs eight entries.
     */
    public static final String[] animationPaths = {"/normal","/slow","/slow","/fast","/slow","/egg","/slow","/sleep"};
    
    /**
     * Used both as the sleep between ticks and as the step unit for the per-tick rates. Those
     * rates are fixed in the constructor, so changing this later alters the tick speed without
     * rescaling them.
     */
    private int updateInterval = 20000; //milliseconds
    private boolean paused = false;
    private Thread thread = null;
    
    /**
     * Mood index 0-7 as listed above. It starts at 5 (egg) and is rewritten by updateState, though
     * setGender also sets it directly.
     */
    public int state = 5; //Normal healthy state is 0.
    
    //Sim
    public String name = "";
    private int age = 0;
    private int weight = 0; //NOT USED.
    public int gender = -1; //-1 = not chosen yet.
    private int happiness = 1000000; //out of 1,000,000
    private int hunger = 600000; //out of 1,000,000
    private int bladder = 200000; //out of 1,000,000
    private int strength = 600000; //out of 1,000,000
    private int health = 1000000; //out of 1,000,000
    public int money = 250;
    
    //Sim variables
    private int hungerRate = 0;
    /**
     * Per-tick amounts, computed in the constructor, that each daytime tick applies in full; night
     * ticks apply only a fraction of them.
     */
    private int happinessDecay = 0;
    private int strengthDecay = 0;
    private int bladderDecay = 0;
    private int healthDecay = 0;
    
    //Sim time
    private long bornTime = 0;
    /**
     * Time of the latest tick. isHatched and getSecondsUntilHatch compare against this rather than
     * the clock, so hatching is noticed only when a tick, load or hatchNow updates it.
     */
    private long lastSimTime = 0;
    private long hatchTime = 0;
    
    /**
     * Set by suspend and checked on load, where it shifts all saved times forward by the time away
     * and so skips catch-up simulation.
     */
    private boolean suspended = false; //paused or not.
    
    //Set once the pet has been fed for the first time.
    private boolean hadFirstFeeding = false;
    
    /**
     * Units owned per item kind. Slot i corresponds to element i of resources.items, and serialize
     * and deserialize always write and read exactly 40 slots.
     */
    private int[] itemCounts = new int[40]; //number of different item types.
   
    
    private GameAssets resources = null;
    
    public Pet(GameAssets lib)
    {
        this.resources = lib;
        
        //Set born time to current time
        bornTime = System.currentTimeMillis();
        // Hatching is two minutes plus lib.randomInt(3) whole minutes after birth.
        hatchTime = bornTime + ((2 + lib.randomInt(3)) * 60 * 1000); //Hatch in a random time from 2-4 minutes.
        
        // Multiplies every period below, so raising it stretches how long each need takes to run
        // out.
        int scaleBackFactor = 1; //Slow down the punishment!
        
        //Set up the acceleration rates.
        hungerRate = 1000000 / ((scaleBackFactor * (1000*60*60*24) + (scaleBackFactor*(1000*60*60*24)/2)) / updateInterval);
        
        //How long before main stats hit zero?
        happinessDecay = 1000000 / ((scaleBackFactor * (1000*60*60*48)) / updateInterval);
        // Each rate is 1,000,000 divided by the number of ticks in its period, using integer
        // division. Hunger fills over 36 h: 129,600,000 ms / 20,000 = 6,480 ticks, giving 154 per
        // tick. Happiness over 48 h gives 115, strength and bladder over 72 h give 77, and health
        // over 336 h gives 16.
        strengthDecay = 1000000 / ((scaleBackFactor * (1000*60*60*72)) / updateInterval);
        bladderDecay = 1000000 / ((scaleBackFactor * (1000*60*60*72)) / updateInterval);
        healthDecay = 1000000 / ((scaleBackFactor * (1000*60*60*336)) / updateInterval);
        
        for(int i=0;i<itemCounts.length;i++){
            itemCounts[i] = 0;
        }
    }
    
    /**
     * Called from run for each periodic step; it always takes simulate's single-step path, which
     * reads the current clock.
     */
    private void tick()
    {
        simulate(1, 0); //Default is one simulation step, does not care about future.
    }
    
    /**
     * Applies the given number of ticks of drift. With more than one step it replays them on a
     * simulated clock that starts at futurestart and advances updateInterval/1000 seconds per
     * step, so each tick is classed as day or night by its own hour. A single step uses the real
     * current hour and ignores futurestart. Example: 180 steps from 20:30:00 cover one hour; steps
     * 1 to 89 land before 21:00 at daytime rates, and the remaining 91 run at night rates.
     */
    private void simulate(int steps, long futurestart){
        if (resources.verbose) resources.log("Pet.simulate(" + steps + ")", false);
        
        Calendar currentTime = Calendar.getInstance();
        
        if (steps > 1){ //multiple iterations, include sleep-adjustments
            currentTime.setTime(new Date(futurestart));
            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentTime.get(Calendar.MINUTE);
            int second = currentTime.get(Calendar.SECOND);
            
            for(int i=0;i<steps;i++){
                // With a 20-second step the clock moves less than a minute per step, so each carry
                // adds at most one minute or one hour, and the hour wraps straight to 0.
                second += (updateInterval/1000);
                if (second >= 60){
                    second-=60;
                    minute ++;
                }
                if (minute >= 60){
                    minute -= 60;
                    hour ++;
                }
                if (hour >= 24){
                    hour = 0;
                }
                
                // Night runs from 21:00 to 07:59. Hunger rises at half rate and the other needs
                // fall at a quarter rate through right shifts: 154 >> 1 = 77 and 115 >> 2 = 28.
                if (hour >= 21 || hour < 8){ //NIGHTTIME (pet asleep).
                    this.hunger += (this.hungerRate >> 1);
                    this.happiness -= (this.happinessDecay >> 2);
                    this.strength -= (this.strengthDecay >> 2);
                    this.bladder -= (this.bladderDecay >> 2);
                }else{ //DAYTIME (pet awake).
                    this.hunger += (this.hungerRate);
                    this.happiness -= (this.happinessDecay);
                    this.strength -= (this.strengthDecay);
                    this.bladder -= (this.bladderDecay);
                }
                
                //Health drops each step that all other needs are neglected
                if (hunger > 800000 && strength < 300000 && bladder < 300000 && happiness < 300000){
                    // All four thresholds must hold at once, so caring for any single need stops
                    // the health loss.
                    this.health -= this.healthDecay;
                }
            }
        }else{ //One iteration, do at current time.
            
            // Daytime is 08:00 to 20:59, but a pet in state 3 also gets daytime rates from 21:00
            // to midnight; before 08:00 it is night whatever the state. In this night branch
            // happiness falls by a third of its rate, so 115 / 3 = 38.
            if ((state == 3 || currentTime.get(Calendar.HOUR_OF_DAY) < 21) && currentTime.get(Calendar.HOUR_OF_DAY) >= 8){ //Daytime
                this.hunger += (this.hungerRate);
                this.happiness -= (this.happinessDecay);
                this.strength -= (this.strengthDecay);
                this.bladder -= (this.bladderDecay);
            }else{//Night
                this.hunger += (this.hungerRate >> 1);
                this.happiness -= (this.happinessDecay / 3);
                this.strength -= (this.strengthDecay >> 2);
                this.bladder -= (this.bladderDecay >> 2);
            }
            
            //Health drops only while all other needs are neglected
            if (hunger > 800000 && strength < 300000 && bladder < 300000 && happiness < 300000){
                this.health -= this.healthDecay;
            }
        }
        
        
        //Cap values
        if (hunger > 1000000) hunger = 1000000;
        // Each need is clamped only on the side it drifts toward over time; the action methods
        // clamp their own changes.
        if (happiness < 0) happiness = 0;
        if (strength < 0) strength = 0;
        if (bladder < 0) bladder = 0;
        
        // Recomputes the mood once after the whole batch of steps, so state follows the new
        // values.
        updateState();
    }
    
    /**
     * Chooses the mood by precedence: hunger at or above 500,000 wins, then strength at or below
     * 400,000, then bladder at or above 700,000, then happiness at or below 500,000, and otherwise
     * 0. Night, low health and the egg phase then override that choice in this order, with later
     * ones winning. Example: hunger 550,000 with strength 300,000 gives 2 by day but 7 at 23:00.
     */
    private void updateState(){
        Calendar currentTime = Calendar.getInstance();
        
        this.state = 0;
        
        if (this.hunger >= 500000) this.state = 2;
        else if (this.strength <= 400000) this.state = 4;
        else if (this.bladder >= 700000) this.state = 3;
        else if (this.happiness <= 500000) this.state = 1;
        
        // Uses the same day rule as single-step simulate: an urgent potty (3) stays visible until
        // midnight, while any other mood after 21:00 or before 08:00 becomes 7.
        if ((this.state == 3 || currentTime.get(Calendar.HOUR_OF_DAY) < 21) && currentTime.get(Calendar.HOUR_OF_DAY) >= 8){ //Daytime
            //Anything goes, handled above.
        }else{
            this.state = 7;
        }
        
        //Sick pet remains asleep until healthy.
        if (health < 200000) state = 7;
        
        //Bring egg out
        if (!hadFirstFeeding && hunger >= 600000){
            // Hunger starts at 600,000, so a new pet stays in this branch. It shows as an egg (5)
            // until it is hatched and has a gender, and then as 6, waiting to be fed. Feeding sets
            // hadFirstFeeding, which ends this branch until reset.
            if (isHatched() && gender != -1){
                this.state = 6;
            }else{
                this.state = 5;
            }
        }
    }
    
    /**
     * Returns the pet to a fresh egg that hatches 20 seconds from now rather than after the
     * constructor's minutes-long delay, saves that state and restarts ticking. stop only clears
     * the handle, so an old tick thread may still be sleeping; it exits at its next loop check
     * because the handle then points at the new thread.
     */
    public final void reset(){
        stop();
        
        System.out.println("Resetting pet.");
        this.state = 5;
        
        this.name = "";
        this.age = 0;
        this.weight = 0;
        this.gender = -1;
        this.happiness = 1000000; //out of 1,000,000
        this.hunger = 600000; //out of 1,000,000
        this.bladder = 200000;
        this.strength = 600000; //out of 1,000,000
        this.health = 1000000; //out of 1,000,000
        this.money = 250; //start with 250 coins!
        this.hadFirstFeeding = false;
        this.suspended = false;
        
        //Set born time to current time
        this.bornTime = System.currentTimeMillis();
        this.hatchTime = bornTime + (1000 * 20); //hatch in 20 seconds * 1000ms/s.
        this.lastSimTime = 0;
        
        for(int i=0;i<itemCounts.length;i++){
            itemCounts[i] = 0;
        }
        
        save();
        start();
    }
    
    /**
     * Each unit lowers hunger by 4,000 and raises happiness and bladder by 1,000; strength gains
     * 1,000 per whole three units. Example: amount 10 gives hunger -40,000, happiness +10,000,
     * bladder +10,000 and strength +3,000 (10/3 = 3). Any feeding marks the first feeding done,
     * which lets a hatched pet leave state 6.
     */
    public final void feed(int amount){
        //Do something to all values.
        hunger -= amount*4*1000;
        if (hunger < 0) hunger = 0;
        
        happiness += amount*1000;
        if (happiness > 1000000) happiness = 1000000;
        strength += (amount/3)*1000;
        if (strength > 1000000) strength = 1000000;
        bladder += amount*1000;
        if (bladder > 1000000) bladder = 1000000;
        
        hadFirstFeeding = true;
        updateState();
    }
    
    /**
     * Per unit, happiness gains 4,000 and bladder 1,000; strength gains 1,000 per whole three
     * units and hunger 1,000 per whole two. Example: amount 5 gives +20,000, +5,000, +1,000 (5/3 =
     * 1) and +2,000 (5/2 = 2).
     */
    public final void play(int amount){
        //Do something to all values.
        happiness += amount*4*1000;
        if (happiness > 1000000) happiness = 1000000;
        
        bladder += amount*1000;
        if (bladder > 1000000) bladder = 1000000;
        
        strength += (amount/3)*1000;
        if (strength > 1000000) strength = 1000000;
        
        hunger += (amount/2)*1000;
        if (hunger > 1000000) hunger = 1000000;
        updateState();
    }
    
    /**
     * Strength rises four times as fast as happiness and hunger rise and bladder falls. Example:
     * amount 10 gives strength +40,000, happiness +10,000, hunger +10,000 and bladder -10,000.
     */
    public final void train(int amount){
        //Do something to all values.
        strength += amount*4*1000;
        if (strength > 1000000) strength = 1000000;
        
        happiness += amount*1000;
        if (happiness > 1000000) happiness = 1000000;
        
        bladder -= amount*1000;
        if (bladder < 0) bladder = 0;
        
        hunger += amount*1000;
        if (hunger > 1000000) hunger = 1000000;
        updateState();
    }
    
    /**
     * Empties the bladder three times as fast as it raises happiness, and costs 1,000 strength per
     * whole two units. Example: amount 3 gives bladder -9,000, happiness +3,000 and strength
     * -1,000.
     */
    public final void walk(int amount){
        //Do something to all values.
        bladder -= amount*3*1000;
        if (bladder < 0) bladder = 0;
        happiness += amount*1000;
        if (happiness > 1000000) happiness = 1000000;
        strength -= (amount/2)*1000;
        if (strength < 0) strength = 0;
        updateState();
    }
    
    /**
     * Stores the name as given. The one exact name compared below also sets 50,000 coins, full
     * hunger and zero for the other needs. It does not call updateState, so the mood catches up on
     * the next tick or action.
     */
    public final void setName(String n){
        this.name = n;
        
        //Special hack names
        if (name.equals("badbabu")){ //The "special test name".
            this.money = 50000;
            this.happiness = 0;
            this.hunger = 1000000;
            this.strength = 0;
            this.bladder = 0;
        }
    }
    
    /**
     * Sets mood 6 directly; the next updateState recomputes it from the needs.
     */
    public final void setGender(int g){
        this.gender = g;
        this.state = 6;
    }
    
    /**
     * Counts age from the hatch time, not the birth time, using the real clock, while the hatched
     * test uses lastSimTime. Leftover seconds are dropped: 90,061,000 ms is 90,061 s, which is 1
     * day, 1 hour and 1 minute, shown as "1d 1h 1m".
     */
    public final String getAgeText(){
        if (!isHatched()){
            return "Not born yet";
        }
        
        long diff = (System.currentTimeMillis() - this.hatchTime); //Age in milliseconds.
        
        //Convert that to more sensible units
        long seconds = diff / 1000l;
        
        long days = seconds / (24l * 60l * 60l);
        seconds -= (days * 24l * 60l * 60l);
        
        long hours = seconds / (60l * 60l);
        seconds -= (hours * 60l * 60l);
        
        long minutes = seconds / 60l;
        
        return days + "d "+ hours+"h " + minutes + "m";
    }
    
    //Easy to draw functions...
    public final int getHungerScaled(int scale){
        // Maps a need onto 0 to scale for drawing, truncating the result; e.g. scale 50 with
        // hunger 600,000 gives 30. scale times 1,000,000 must fit in an int, so scale should stay
        // at or below 2,147; the same holds for the getters below.
        return (scale * this.hunger) / 1000000;
    }
    
    public final int getHappinessScaled(int scale){
        return (scale * this.happiness) / 1000000;
    }
    
    public final int getStrengthScaled(int scale){
        return (scale * this.strength) / 1000000;
    }
    
    public final int getBladderScaled(int scale){
        return (scale * this.bladder) / 1000000;
    }
    
    public final int getHealthScaled(int scale){
        return (scale * this.health) / 1000000;
    }
    
    //Item effects, given in percent of a full meter.
    

    private void raiseHealth(int percentage){
        // Converts a percentage of a full meter into points, so 25 adds 250,000. Each of these
        // helpers recomputes the mood.
        health += (1000000 * percentage) / 100;
        if (health > 1000000) health = 1000000;
        updateState();
    }
    
    private void reduceHunger(int percentage){
        // Hunger is the one meter that an item lowers, because a high value is the bad side.
        hunger -= (1000000 * percentage) / 100;
        if (hunger < 0) hunger = 0;
        updateState();
    }
    
    private void raiseStrength(int percentage){
        strength += (1000000 * percentage) / 100;
        if (strength > 1000000) strength = 1000000;
        updateState();
    }
    
    private void raiseBladder(int percentage){
        bladder += (1000000 * percentage) / 100;
        if (bladder > 1000000) bladder = 1000000;
        updateState();
    }
    
    private void raiseHappiness(int percentage){
        happiness += (1000000 * percentage) / 100;
        if (happiness > 1000000) happiness = 1000000;
        updateState();
    }
    
    //Returns seconds until hatch time (negative if past hatched).
    public final int getSecondsUntilHatch(){
        // Measured from the last tick rather than the clock, so the countdown changes only once
        // per updateInterval; e.g. a hatchTime 60,000 ms after lastSimTime gives 60.
        return (int)((this.hatchTime - this.lastSimTime) / 1000l);
    }
    
    
    public final boolean isHatched(){
        // An egg counts as hatched only once a tick, load or hatchNow records a time at or after
        // hatchTime.
        if (this.lastSimTime >= this.hatchTime){
            return true;
        }
        
        return false;
    }
    
    /**
     * The flag is set before save so that it is written, and the next load then treats the time
     * away as paused.
     */
    public final void suspend(){ //pause, game is asleep...
        this.suspended = true;
        save();
        stop();
    }
    
    public final void addMoney(int amount){
        money += amount;
    }
    public final void spendMoney(int amount){
        money -= amount;
    }
    
    /**
     * itemID indexes the 40 slots directly, so it must be 0 to 39; the cost is subtracted from
     * money as given.
     */
    public final void buyItem(int itemID, int cost){
        money -= cost;
        itemCounts[itemID] ++; //Add it.
    }
    
    public final int getItemCount(int itemID){
        return itemCounts[itemID];
    }
    
    /**
     * Compares names ignoring case and surrounding spaces, and checks only owned kinds, so an
     * unowned or unknown name gives 0. It relies on slot i matching element i of resources.items.
     */
    public final int getItemCountByName(String name){
        for(int i=0;i<itemCounts.length;i++){
            if (itemCounts[i] <= 0){
                continue;
            }
            
            ShopItem curr = (ShopItem)resources.items.elementAt(i);
            if (curr.name.toLowerCase().trim().equals(name.toLowerCase().trim())){
                return itemCounts[i];
            }
        }
        
        return 0; //Default or not found...
    }
    
    public final ShopItem getOwnedItem(int ownedItemID){ //0, 1, 2, 3, 4, etc. based on how many different unique items a player has.
        int currentFoundCount = 0;
        for(int i=0;i<itemCounts.length;i++){
            if (itemCounts[i] > 0){
                currentFoundCount ++;
                if (currentFoundCount-1 == ownedItemID){
                    
                    return (ShopItem)resources.items.elementAt(i);
                }
            }
        }
        // Reached when fewer than ownedItemID + 1 kinds are owned.
        return null;
    }
    
    public final int getOwnedItemIndex(int ownedItemID){ //0, 1, 2, 3, 4, etc. based on how many different unique items a player has, returns index of nth TRUE case for owned items, so a recount returns total original index so:
        //           IDX: 0 1 2 3 4 5 6 7 8
        //           IVAL:1 0 0 1 1 0 1 0 0
        //           Number of items when unfolded: [4]
        //           getOwnedItemIndex(x) calls will match idx: 0 = 0, 1 = 3, 2 = 4, 3 = 6
    
        int currentFoundCount = 0;
        for(int i=0;i<itemCounts.length;i++){
            if (itemCounts[i] > 0){
                currentFoundCount ++;
                if (currentFoundCount-1 == ownedItemID){
                    return i;
                }
            }
        }
        // Reached when fewer than ownedItemID + 1 kinds are owned.
        return 0;
    }
    
    /**
     * Counts kinds, not units; e.g. counts {3, 0, 1} give 2.
     */
    public final int countOwnedItemKinds(){
        int count = 0;
        for(int i=0;i<itemCounts.length;i++){
            if (itemCounts[i] > 0){
                count ++;
            }
        }
        
        return count;
    }
    
    /**
     * Resolves the nth owned kind to both its item and its slot, then spends one unit only if the
     * item is usable, applying all five effects through the helpers. Returns the units left in
     * that slot. A result of 0 means the kind is used up and drops out of the owned numbering,
     * which shifts later kinds down by one.
     */
    public final int useOwnedItem(int ownedItemID){
        ShopItem item = getOwnedItem(ownedItemID);
        int index = getOwnedItemIndex(ownedItemID);
        
        if (itemCounts[index] > 0){ //It's there...
            if (item.usable){ //Item is usable!
                itemCounts[index] --; //Reduce count
                //Apply item to sim
                raiseHealth(item.healthBoost);
                raiseStrength(item.strengthBoost);
                raiseBladder(item.bladderBoost);
                raiseHappiness(item.happinessBoost);
                reduceHunger(item.hungerReduction);
            }
       }
       updateState();
       return itemCounts[index];
    }

    /**
     * Uses the first owned kind whose name matches, ignoring case and spaces, spends one unit and
     * applies its effects. Returns the units left, or 0 when nothing matched.
     */
    public final int useItemByName(String name){
        for(int i=0;i<itemCounts.length;i++){
            if (itemCounts[i] <= 0){
                continue;
            }
            
            ShopItem curr = (ShopItem)resources.items.elementAt(i);
            if (curr.name.toLowerCase().trim().equals(name.toLowerCase().trim())){
                //Now use it
                itemCounts[i] --; //Reduce count
                raiseHealth(curr.healthBoost);
                raiseStrength(curr.strengthBoost);
                raiseBladder(curr.bladderBoost);
                raiseHappiness(curr.happinessBoost);
                reduceHunger(curr.hungerReduction);
                updateState();
                return itemCounts[i];
            }
        }
        
        return 0; //Default or not found...
    }
    
    /**
     * thread is both the worker handle and run's exit signal, so calling start again while running
     * does nothing.
     */
    public final void start()
    {
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public final void stop()
    {
        // Only drops the handle. The worker notices at its next loop check, which can be up to
        // updateInterval later, and no thread is interrupted.
        thread = null;
    }
    
    public final void run()
    {
        try{

        Thread t = Thread.currentThread();
        
        // Loops only while this thread is still the registered one, so stop or a replacement
        // thread ends it.
        while (thread == t)
        {
            
            if (!this.paused){
                // Recorded before tick so that isHatched, inside the tick's updateState, sees the
                // current time.
                this.lastSimTime = System.currentTimeMillis();
                
                tick();
                
                if (resources.runGc) System.gc();
                
            }
            
            // Sleeping after the tick makes the first tick happen right after start.
            try{ Thread.sleep(updateInterval);}catch(InterruptedException e){}
            
        }
        }catch (Exception e){
        }
    }
    
    
    
    /**
     * Writes the fixed layout: the name as modified UTF-8, then eight ints (age, gender, weight
     * and the five needs), three longs for the born, last-tick and hatch times, the suspended and
     * first-feeding flags, money, and finally 40 item counts. deserialize reads the same order, so
     * any change must be made to both. A write error keeps whatever bytes were already written.
     */
    private byte[] serialize(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(this.name);
            dos.writeInt(this.age);
            dos.writeInt(this.gender);
            dos.writeInt(this.weight);
            dos.writeInt(this.happiness);
            dos.writeInt(this.hunger);
            dos.writeInt(this.bladder);
            dos.writeInt(this.strength);
            dos.writeInt(this.health);
            
            dos.writeLong(this.bornTime);
            dos.writeLong(this.lastSimTime);
            dos.writeLong(this.hatchTime);
            
            dos.writeBoolean(this.suspended);
            dos.writeBoolean(this.hadFirstFeeding);
            
            dos.writeInt(this.money);
            
            for(int i=0;i<40;i++){
                dos.writeInt(itemCounts[i]);
            }
        } catch (Exception e) {
              //Must catch this.
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Null input changes nothing. A read error stops partway through the layout and keeps the
     * fields read so far; after that the times are adjusted and missed ticks are replayed.
     */
    private void deserialize(byte[] bytes){
        if (bytes == null){
            return;
        }
        
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        
        try{
            this.name = dis.readUTF();
            this.age = dis.readInt();
            this.gender = dis.readInt();
            this.weight = dis.readInt();
            this.happiness = dis.readInt();
            this.hunger = dis.readInt();
            this.bladder = dis.readInt();
            this.strength = dis.readInt();
            this.health = dis.readInt();
            
            this.bornTime = dis.readLong();
            this.lastSimTime = dis.readLong();
            this.hatchTime = dis.readLong();
            
            this.suspended = dis.readBoolean();
            this.hadFirstFeeding = dis.readBoolean();
            this.money = dis.readInt();
            this.itemCounts = new int[40];
            for(int i=0;i<40;i++){
                this.itemCounts[i] = dis.readInt();
            }
        }catch(Exception e){
        }
        
        if (resources.verbose) resources.log(this.toString(), false);
        
        if (this.suspended){
            //Change all relative times to started time
            long adjustBy = System.currentTimeMillis() - this.lastSimTime;
            this.bornTime += adjustBy;
            this.lastSimTime += adjustBy;
            this.hatchTime += adjustBy;
            this.suspended = false; //Well we are not anymore...
        }
        
        //Fast forward the pet position
        if (gender != -1){ //No simulation for pets not born yet.
            // Only pets with a chosen gender are caught up; an egg gets no simulated drift for the
            // time away.
            long missedTime = System.currentTimeMillis() - this.lastSimTime;
            if (missedTime >= this.updateInterval){
                //Missed at least one update
                int missedUpdates = (int)(missedTime / this.updateInterval);
                this.simulate(missedUpdates, this.lastSimTime);
            }
        }
        // Sets the tick time to now whether or not ticks were replayed, so hatching checks start
        // from the load time.
        this.lastSimTime = System.currentTimeMillis();
        
    }
    
    /**
     * Leaves the current fields untouched when no saved record exists; errors are printed, and the
     * pet keeps whatever deserialize had already set.
     */
    public final void load(){
        if (resources.verbose) resources.log("Pet.load()", false);
        
        try {
            if (Storage.exists("simdata")){
                deserialize(Storage.load("simdata"));
            }
        
        //Dont reset data here....
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes under the same record key that load reads.
     */
    public final void save(){
        if (resources.verbose) resources.log("Pet.save()", false);
        
        try{
            Storage.save(serialize(),"simdata");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Debug text logged by deserialize when verbose; bladder and item counts are not included.
     */
    public final String toString(){
        String data = "";
        
        data += "Name: " + this.name + "\n";
        data += "Age: " + this.age + "\n";
        data += "Gender: " + this.gender + "\n";
        data += "Weight: " + this.weight + "\n";
        data += "Happiness: " + this.happiness + "\n";
        data += "Hunger: " + this.hunger + "\n";
        data += "Strength: " + this.strength + "\n";
        data += "Health: " + this.health + "\n";
        
        data += "Born @ " + bornTime + "\n";
        data += "Hatched @ " + hatchTime + "\n";
        data += "Last Sim @ " + lastSimTime + "\n";
        data += "HadFirstFeeding: " + this.hadFirstFeeding + "\n";
        
        data += "Money: " + this.money;
        
        return data;
    }
    
    /**
     * Born here means a gender has been chosen, which is separate from isHatched, since that only
     * compares times.
     */
    public final boolean isBorn(){
        if (this.gender == -1){
            return false;
        }
        return true;
    }
    
    /**
     * Takes percentages of a full meter, e.g. 50 becomes 500,000. The values are not clamped, so
     * they should stay within 0 to 100.
     */
    public final void setStats(int happ, int hung, int potty, int str){
        this.happiness = (1000000 * happ) / 100;
        this.hunger = (1000000 * hung) / 100;
        this.bladder = (1000000 * potty) / 100;
        this.strength = (1000000 * str) / 100;
        updateState();
    }
    
    public final void hatchNow(){
        this.lastSimTime = System.currentTimeMillis();
        // Places hatchTime just before the current time, so isHatched holds from the next recorded
        // tick at the latest.
        this.hatchTime = System.currentTimeMillis() - 1l; //Hatch right now!
        updateState();
    }
    
    /**
     * Zeroes the counts in memory only; nothing is saved here.
     */
    public final void clearItems(){
        for(int i=0;i<itemCounts.length;i++){
            itemCounts[i] = 0;
        }
    }
    
    
}
