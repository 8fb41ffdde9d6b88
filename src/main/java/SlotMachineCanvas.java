import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the lab slot game. Its own thread runs one spin or nudge animation at a time, and the
 * Animator thread blinks the lit buttons between animations.
 */
public final class SlotMachineCanvas
extends Canvas
implements Runnable{
private MobilePet midlet;
private Pet wallet;
private GameAssets resources;

// game instructions
private String labInstructions =
"Use the lab machine and see what you can create!"+
" Nudge and hold body parts to try and come up with the ultimate creation!"+
" You get two generations per round and your winnings depend on which parts you"+
" match, get a full hamster for maximum points!";


private String betInstructions =
"Use the Up/Down keys to change your bet. Remember the more you bet, the more you can win!!";

// images used by the canvas
private Image machineOffImage;
private Image machineOnImage;
private Image panelImage;
private Image reelSpinImage;
private Image spinFrames[] = new Image[3];
/**
 * One image per reel. A held reel keeps its image from the first generation because run() reloads
 * only unheld reels.
 */
private Image reelImages[] = new Image[3];

// the bounds of the three reels
private int reelBounds[][] = {{52,82,136,49},{52,132,136,49},
                                   {52,182,136,50}};
/**
 * Covers the area of all three reels, in machine-image coordinates. paint() adds yOffset to the y
 * value.
 */
private int resultBounds[] = {52,82,136,148};

// the reel symbols and holds
private int leftReel = -1;
private int middleReel = -1;
private int rightReel = -1;
private boolean leftHeld = false;
private boolean middleHeld = false;
private boolean rightHeld = false;

// multi-purpose frames ( spinFrames for spinning animation, nudge for
// number of frames remaining in a nudge)
private int nudgeFrames = 0;
private int leftFrame = 0;
private int middleFrame = 0;
private int spinTicks = 0;

// game delays and offsets
private int frameDelay = 30;
private int reelOffset = 0;
private int frameCounter = 0;

// game states
private int stateIntro = 0;
private int stateStopMiddle = 1;
private int stateStopLeft = 2;
private int stateSpinning = 3;
private int stateHold = 4;
private int stateNudgeRight = 5;
private int stateNudgeMiddle = 6;
private int stateNudgeLeft = 7;
private int stateBet = 8;
private int stateWinnings = 9;

// game vars
private int state = stateIntro;
private boolean secondGeneration = false;

// game vars
private int bet = 0;
private String winningsMessage = "";

// the screen size
private int width;
private int height;

// the blinking animator
private Animator animator;

/**
 * Set only in resetGame(), so a charm gained mid-game counts from the next reset.
 */
private boolean luckyCharm = false;
private Thread thread = null;
public SlotMachineCanvas(MobilePet midlet, Pet wallet, GameAssets resources, int width, int height){
System.out.println("Constructing "+getClass().getName());
setFullScreenMode(true);
this.midlet = midlet;
this.wallet = wallet;
this.resources = resources;
this.width = width;
this.height = height;
animator = new Animator();
}

/**
 * acts as a 'worker' to control the blinking of the image
 * used as the 'on' state for the machine
 */
private final class Animator implements Runnable{
private Thread worker = null;
public boolean lit = false;
public int frame = 0;
private boolean paused = false;
private int onDelay = 75;
private int offDelay = 75;

// the total number of 'frames'
private int frameCount = 6;
/**
 * Does nothing while a worker exists, so repeated calls never start a second blinking thread.
 */
public final void start(){
if (worker == null){
paused = false;
lit = false;
frame = 0;
worker = new Thread(this);
worker.start();
}
}

/**
 * The loop in run() exits at its next check, after the current sleep finishes.
 */
public final void stop(){
worker = null;
}

public final void run(){
Thread currentThread = Thread.currentThread();
while (worker == currentThread){
try{
if (!paused){
lit = !lit;
// frame cycles 0,1,2,3,4 and then back to 0, so it takes five values with frameCount 6.
if (frame == frameCount - 2){
frame = 0;
}else{
frame ++;
}
repaint();
serviceRepaints();
}
// delay a bit
Thread.sleep (lit ? onDelay : offDelay);
}catch (Exception ex){
}
}
}
}

// loads the machine images
public final void loadImages(){
panelImage = GameAssets.loadImage("/game_panel.png");
machineOnImage = GameAssets.loadImage("/games/machine/machine_on.png");
machineOffImage = GameAssets.loadImage("/games/machine/machine_off.png");
spinFrames[0] = GameAssets.loadImage("/games/machine/reel_spin0.png");
spinFrames[1] = GameAssets.loadImage("/games/machine/reel_spin1.png");
spinFrames[2] = GameAssets.loadImage("/games/machine/reel_spin2.png");

resources.cacheSound("slots_start");
}

// releases the machine images
public final void releaseImages(){
machineOffImage = null;
machineOnImage = null;
spinFrames[2] = spinFrames[1] = spinFrames[0] = null;
reelSpinImage = reelImages[2] = reelImages[1] = reelImages[0] = null;
panelImage = null;

// make sure the animator isn't running
animator.stop();

// run the garbage collector
System.gc();
}

/**
 * machineOnImage marks whether the images are loaded, since loadImages() and releaseImages() set
 * and clear it together.
 */
public final boolean imagesReleased(){
return (machineOnImage == null);
}


/**
 * drawing section
 */
public final void paint(Graphics graphics){
// draw the background
graphics.drawImage(resources.backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);

// do the y offset
int yOffset = height - machineOnImage.getHeight();

// do the x offset
int xOffset = 0;
// Gives the shake of a stopping reel. With nudgeFrames 4,3,2,1 the reel moves by 4,2,0,-2 pixels,
// and it sits still at 0.
if (nudgeFrames > 0){
xOffset = (nudgeFrames - 2) * 2;
}

// A held reel shows its fixed image while the others cycle spin frames.
if (state == stateSpinning){
graphics.drawImage(((leftHeld)?reelImages[0]:spinFrames[leftFrame]),
  reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(((middleHeld)?reelImages[1]:spinFrames[middleFrame]),
  reelBounds[1][0],
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(((rightHeld)?reelImages[2]:spinFrames[leftFrame]),
  reelBounds[2][0],
  reelBounds[2][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

}else if(state == stateStopLeft){
// The left reel has stopped and shakes by xOffset. The others keep spinning unless held.
graphics.drawImage(reelImages[0],
  xOffset + reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(((middleHeld)?reelImages[1]:spinFrames[middleFrame]),
  reelBounds[1][0],
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(((rightHeld)?reelImages[2]:spinFrames[leftFrame]),
  reelBounds[2][0],
  reelBounds[2][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

}else if(state == stateStopMiddle){
graphics.drawImage(reelImages[0],
  reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(reelImages[1],
  xOffset + reelBounds[1][0],
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(((rightHeld)?reelImages[2]:spinFrames[leftFrame]),
  reelBounds[2][0],
  reelBounds[2][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

}else if(state == stateNudgeLeft){
// nudge the left reel
graphics.setClip(reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  reelBounds[0][2],
  reelBounds[0][3]);

// The old symbol scrolls left by reelOffset and the new one follows one image width behind. The
// clip keeps both inside the reel window.
graphics.drawImage(reelImages[0],
  reelBounds[0][0] - reelOffset + xOffset,
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);
			
// Null before run() loads the next symbol, so the first frames of a nudge show only the old image.
if (reelSpinImage != null){
graphics.drawImage(reelSpinImage,
  reelBounds[0][0] - reelOffset + reelSpinImage.getWidth(),
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);
}

// close up the clip rectangle
graphics.setClip(0,0,width,height);

// paint over everything
graphics.drawImage(reelImages[1],
        reelBounds[1][0],
        reelBounds[1][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);

// paint over everything
graphics.drawImage(reelImages[2],
        reelBounds[2][0],
        reelBounds[2][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);

}else if(state == stateNudgeMiddle){
// paint over everything
graphics.drawImage(reelImages[0],
  reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

// nudge the middle reel
graphics.setClip(reelBounds[1][0],
  reelBounds[1][1]+yOffset,
  reelBounds[1][2],
  reelBounds[1][3]);

graphics.drawImage(reelImages[1],
  reelBounds[1][0] - reelOffset + xOffset,
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

if (reelSpinImage != null){
graphics.drawImage(reelSpinImage,
  reelBounds[1][0] - reelOffset + reelSpinImage.getWidth(),
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);
}

// close up the clip rectangle
graphics.setClip(0,0,width,height);

// paint over everything
graphics.drawImage(reelImages[2],
  reelBounds[2][0],
  reelBounds[2][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

}else if(state == stateNudgeRight){
// paint over everything
graphics.drawImage(reelImages[0],
        reelBounds[0][0],
        reelBounds[0][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);

// paint over everything
graphics.drawImage(reelImages[1],
        reelBounds[1][0],
        reelBounds[1][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);

// nudge the right reel
graphics.setClip(reelBounds[2][0],
        reelBounds[2][1]+yOffset,
        reelBounds[2][2],
        reelBounds[2][3]);

graphics.drawImage(reelImages[2],
        reelBounds[2][0] - reelOffset + xOffset,
        reelBounds[2][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);

if (reelSpinImage != null){
graphics.drawImage(reelSpinImage,
        reelBounds[2][0] - reelOffset + reelSpinImage.getWidth(),
        reelBounds[2][1]+yOffset,
        Graphics.LEFT | Graphics.TOP);
}

// close up the clip rectangle
graphics.setClip(0,0,width,height);

}else if (state == stateHold || state == stateWinnings){
// paint over everything
graphics.drawImage(reelImages[0],
  reelBounds[0][0],
  reelBounds[0][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(reelImages[1],
  reelBounds[1][0],
  reelBounds[1][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);

graphics.drawImage(reelImages[2],
  xOffset + reelBounds[2][0],
  reelBounds[2][1]+yOffset,
  Graphics.LEFT | Graphics.TOP);
}

// paint over the middle section if on intro or bet screen
if (state == stateIntro || state == stateBet){
// Blanks the reels, which hold -1 or stale symbols on these screens.
graphics.setColor(0xFFFFFF);
graphics.fillRect(resultBounds[0],
  resultBounds[1]+yOffset,
  resultBounds[2],
  resultBounds[3]);
}

// paint the background image
graphics.drawImage(machineOffImage,0,yOffset,Graphics.LEFT | Graphics.TOP);

// paint the button overlays
if (state == stateHold && !secondGeneration){
// blink the nudge center button
if (animator.lit){
// Only blinks while the Animator runs. run() stops it during animations and restarts it at the
// end.
drawButtonOverlay(graphics,nudgeCenterButton);
}

// light up the held reels
if (leftHeld){
drawButtonOverlay(graphics,holdButton3);
}

if (middleHeld){
drawButtonOverlay(graphics,holdButton4);
}

if (rightHeld){
drawButtonOverlay(graphics,holdButton5);
}

}else if (state == stateHold && secondGeneration && animator.lit
&& nudgesLeft > 0){
// Nudge and hold overlays blink together while a nudge is still left.
drawButtonOverlay(graphics,nudgeLeftButton);
drawButtonOverlay(graphics,holdButton0);
drawButtonOverlay(graphics,holdButton1);
drawButtonOverlay(graphics,holdButton2);
}


// paint the continue button
if (state == stateHold && !secondGeneration || state == stateBet){
drawButtonOverlay(graphics,continueButton);
}

// paint the menu button on the screens which need it
if (state == stateSpinning || state == stateStopLeft
|| state == stateStopMiddle || state == stateNudgeLeft
|| state == stateNudgeMiddle || state == stateNudgeRight){
drawButtonOverlay(graphics,menuButton);
}

// The machine is drawn after the reels and covers them wherever it is opaque. The text is drawn
// last so it sits on top of everything.
drawOverlay(graphics);
}

/**
 * Returns the y just below the last wrapped line. With null text it returns the y below the title
 * panel and its 35-pixel gap.
 */
private int drawTitledPanel(Graphics graphics, String title, String text){
int x = (width-resources.smallPanelImage.getWidth())/2;
int y = 2;
graphics.drawImage(resources.smallPanelImage, x, y, Graphics.TOP | Graphics.LEFT);
resources.outlineFont.drawText(graphics, title, (width - resources.outlineFont.textWidth(title)) >> 1, y + 11);

y += resources.smallPanelImage.getHeight() + 35;
if (text != null){
graphics.drawImage(panelImage,x,y,Graphics.LEFT | Graphics.TOP);
y += 13;

// wrap the instructions
String wrapped = resources.outlineFont.wrap(text, 130);
String[] lines = StringUtil.split("\n", wrapped);

for (int i=0; i<lines.length; i++){
resources.outlineFont.drawText(graphics, lines[i], (width - resources.outlineFont.textWidth(lines[i]))/2,y);

y += resources.outlineFont.lineHeight;
}
}
return y;
}

/**
 * draws the text overlay for the current state
 */
private void drawOverlay(Graphics graphics){
if (state == stateIntro){
// draw the instructions panel
drawTitledPanel(graphics, "Lab Experiment!", labInstructions);
resources.drawTextRight(graphics,this,"Continue");

}else if (state == stateWinnings){
// draw the winnings panel
drawTitledPanel(graphics, "Your Winnings", winningsMessage);
resources.drawTextRight(graphics,this,"Continue");

}else if (state == stateBet){

// Starts the bet lines one and a bit lines below the instructions.
int panelY = drawTitledPanel(graphics, "Place Your Bets", betInstructions) +
  resources.outlineFont.lineHeight + 2;

// draw the betting instructions
String betMessage = "Your Bet: "+bet+" (you have "+wallet.money+")";
resources.outlineFont.drawText(graphics,
  betMessage,
  (width - resources.outlineFont.textWidth(betMessage))/2,
  panelY);

panelY += resources.outlineFont.lineHeight * 2 + 2;
resources.outlineFont.drawText(graphics,
  "Press 'Generate' to begin",
  (width - resources.outlineFont.textWidth("Press 'Generate' to begin"))/2,
  panelY);

panelY += resources.outlineFont.lineHeight;
resources.outlineFont.drawText(graphics,
  "the experiment!",
  (width - resources.outlineFont.textWidth("the experiment!"))/2,
  panelY);

// redraw the title
resources.outlineFont.drawText(graphics, "Place Your Bets", (width - resources.outlineFont.textWidth("Place Your Bets")) >> 1, 13);
resources.drawTextRight(graphics,this, "Generate");

}else if (state == stateHold && !secondGeneration){
drawTitledPanel(graphics, "Hold Reels", null);
resources.drawTextRight(graphics,this,"Generate");

}else if (state == stateHold && secondGeneration && nudgesLeft > 0){
drawTitledPanel(graphics, "Nudge Reels", null);
resources.drawTextRight(graphics,this,"Continue");

}else if (state == stateHold && secondGeneration){
drawTitledPanel(graphics, "Generation Complete!", null);
resources.drawTextRight(graphics,this,"Continue");

}else if (secondGeneration){
drawTitledPanel(graphics, "...Second Generation...", null);
}else{
drawTitledPanel(graphics, "...Generating.....Generating...", null);
}

resources.drawTextLeft(graphics,this,"Menu");

}

/**
 * indices into the button bounds
 */
private int holdButton0 = 0;
private int holdButton1 = 1;
private int holdButton2 = 2;
private int holdButton3 = 3;
private int holdButton4 = 4;
private int holdButton5 = 5;
private int continueButton = 6;
private int nudgeLeftButton = 7;
private int nudgeCenterButton = 8;
private int menuButton = 9;

// the slot prizes and their payouts
private String[] symbolNames = {"Mad Scientist", "Bigfoot", "Aquaman", "Lab Hamster",
             "Lizardman", "Monkey", "Rabbit", "Robot"};
/**
 * Indexed by reel symbol 0-7, in the same order as symbolNames. A triple pays this times the bet,
 * and any pair pays 2 times the bet.
 */
private int[] symbolPayouts = {3,4,5,10,6,7,8,9};

// the bounds for each button image
private int[][] buttonBounds = {{16, 98, 33, 33}, {16, 142, 33, 33}, {16, 184, 33, 33},
   {194, 98, 33, 33},{194, 142, 33, 33},{194, 184, 33, 33},
   {53,  247, 130, 31},{23, 48, 88, 42},{139, 48, 78, 42},{96, 2, 51, 31}};
/**
 * Clips to one button and draws the whole lit machine image, so only that button appears lit. The
 * full clip is restored afterwards so later drawing is not cut off.
 */
private void drawButtonOverlay(Graphics graphics, int buttonIndex){

// the y offset value for the different sections of the screen
int yOffset = (height - machineOnImage.getHeight());

// set the clip
graphics.setClip(
                  buttonBounds[buttonIndex][0],
                  yOffset + buttonBounds[buttonIndex][1],
                  buttonBounds[buttonIndex][2],
                  buttonBounds[buttonIndex][3]);

// now draw the image
graphics.drawImage(machineOnImage ,0,yOffset,Graphics.LEFT | Graphics.TOP);

graphics.setClip(0,0,width,height);
}

// the nudges remaining in the second generation
private int nudgesLeft = 0;

// starts the first generation
private void startSpin(){
// no holds
rightHeld = false;
// The stake is spent before the triple check, so an instant win pays the multiplier on top of the
// spent stake. Setting secondGeneration then sends the hold screen straight to nudging, and holds
// are skipped.
middleHeld = false;
leftHeld = false;

// not in second generation
secondGeneration = false;

// set the state
state = stateSpinning;

// one nudge
nudgesLeft = 1;

// start the sound
resources.playSound("slots_start");

// generate the randoms
leftReel = resources.randomInt(8);
middleReel = resources.randomInt(8);
rightReel = resources.randomInt(8);

// do they have a lucky charm?
if (luckyCharm){
// check for matches
if (resources.randomInt(10) < 3){
// Each copy is an independent 3-in-10 chance. With a charm, all three match at least 9 times in
// 100.
middleReel = leftReel;
}

if (resources.randomInt(10) < 3){
rightReel = leftReel;
}
}

// remove the bet
wallet.spendMoney(bet);
// check for an instant win
if (leftReel == middleReel && leftReel == rightReel){
// set the flags
secondGeneration = true;

// add the winnings
wallet.addMoney(symbolPayouts[leftReel] * bet);

// be happy
wallet.walk(100);
}

// start the thread
startThread();
}

// starts the second generation, keeping the held reels
private void finishSpin(){
// Held reels keep their symbol. Only the unheld ones are redrawn.
secondGeneration = true;

// generate the randoms
if (!leftHeld){
leftReel = resources.randomInt(8);
}

if (!middleHeld){
middleReel = resources.randomInt(8);
}

if (!rightHeld){
rightReel = resources.randomInt(8);
}

// do they have a lucky charm?
if (luckyCharm){
// check for matches
if (rightReel != leftReel && leftHeld == middleHeld && resources.randomInt(10) < 5){
// Only the first branch that passes applies, each on a 5-in-10 roll. A reel is copied only where
// the other two share the same hold state.
rightReel = leftReel;
}else if (middleReel != leftReel && leftHeld == rightHeld && resources.randomInt(10) < 5){
middleReel = leftReel;
}else if (leftReel != middleReel && middleHeld == rightHeld && resources.randomInt(10) < 5){
leftReel = middleReel;
}
}


// set the state
state = stateSpinning;

if (leftReel == middleReel && leftReel == rightReel){
// add the winnings
wallet.addMoney(symbolPayouts[leftReel] * bet);

// be happy
wallet.walk(75);
}else if (leftReel == middleReel || leftReel == rightReel || middleReel == rightReel){
// add the winnings
wallet.addMoney(2 * bet);

// be happy
wallet.walk(50);
}
// Paid on every second generation, in addition to any win bonus.
wallet.walk(30);



// start the sound
resources.playSound("slots_start");

// start the thread
startThread();
}


/**
 * The left soft key stops the animation and opens the menu. The right soft key advances the
 * screens. Which codes count depends on isSoftKeyLayout.
 */
public final void keyPressed(int keyCode){
// left soft key opens the menu, right soft key continues
if (!resources.isSoftKeyLayout && keyCode == -6 ||
(resources.isSoftKeyLayout && (keyCode == -21 || keyCode == 21))){
stopThread();
midlet.openMenu();
return;
}else if (!resources.isSoftKeyLayout && keyCode == -7 ||
(resources.isSoftKeyLayout && (keyCode == -22 || keyCode == 22))){
// check for continue button
if (state == stateIntro){
state = stateBet;

}else if (state == stateBet){
// complete this screen
startSpin();
return;

}else if (state == stateHold && !secondGeneration){
// do the second generation
finishSpin();
return;

}else if (state == stateHold && secondGeneration){
// show the winnings
winningsMessage = buildResultMessage();
state = stateWinnings;

}else if (state == stateWinnings){
// go back to betting mode
state = stateBet;
}

return;
}
// Other keys are mapped to game actions only for the up and down bet checks. Holds and nudges test
// the raw number-key codes.
int pressedCode = getGameAction(keyCode);

// on the betting screen, we only worry about the up and down
if (state == stateBet){
if (pressedCode == UP){
// The bet ranges from 0 up to the money held, so startSpin() never spends more than the wallet
// has.
if (bet < wallet.money){
bet++;
}
}else if (pressedCode == DOWN){
if (bet > 0){
bet--;
}
}
}else if (state == stateHold && secondGeneration){
// Keys 1, 4 and 7 nudge the left, middle and right reels.
switch(keyCode){
          case KEY_NUM1:
    nudgeReel(0);
    break;
case KEY_NUM4:
    nudgeReel(1);
    break;
case KEY_NUM7:
    nudgeReel(2);
    break;
        }

}else if (state == stateHold && !secondGeneration){
// handle hold logic
switch(keyCode){
// Keys 3, 6 and 9 toggle the holds on the left, middle and right reels.
case KEY_NUM3:
toggleHold(0);
break;
case KEY_NUM6:
toggleHold(1);
break;
case KEY_NUM9:
toggleHold(2);
break;
        }
}

// paint the changes
repaint();
serviceRepaints();
}

// nudges a reel on by one symbol
private void nudgeReel(int reelIndex){
// startSpin() allows one nudge per round, so a second press is ignored.
if (nudgesLeft <= 0){
return;
}

// whether the nudge completes a win
boolean win = false;

// nudge the reel and check whether it makes a win
if (reelIndex == 0){
state = stateNudgeLeft;
// Symbols wrap from 7 back to 0, the same as prize() and run().
int nextReel = (leftReel == 7)?0:leftReel + 1;
if (nextReel == middleReel && nextReel == rightReel){
win = true;
}
}else if (reelIndex == 1){
state = stateNudgeMiddle;
int nextReel = (middleReel == 7)?0:middleReel + 1;
if (nextReel == leftReel && nextReel == rightReel){
win = true;
}
}else if (reelIndex == 2){
state = stateNudgeRight;
int nextReel = (rightReel == 7)?0:rightReel + 1;
if (nextReel == leftReel && nextReel == middleReel){
win = true;
}
}

// the nudge changes what the reels won: take back their prize, pay the nudged reels' own
wallet.spendMoney(prize(-1));
// Example: bet 5 with reels 3,3,2. prize(-1) takes back 2x5 = 10. Nudging the right reel to 3
// gives three 3s, which pays 10x5 = 50, a net gain of 40. Both prices use the reels before run()
// advances the nudged one.
wallet.addMoney(prize(reelIndex));

// reset the scroll offset
reelOffset = 0;
nudgesLeft--;

// check for a win
if (win){
// set the flags
secondGeneration = true;

// be happy
wallet.walk(100);
}

// start the thread
startThread();
}

// the prize for the reels, with one reel (0-2, or -1 for none) nudged on by one symbol
private int prize(int nudgedReel){
// The % 8 wrap must match the 7-to-0 step that run() applies to the nudged reel.
int left = (nudgedReel == 0) ? (leftReel + 1) % 8 : leftReel;
int middle = (nudgedReel == 1) ? (middleReel + 1) % 8 : middleReel;
int right = (nudgedReel == 2) ? (rightReel + 1) % 8 : rightReel;
if (left == middle && left == right){
return symbolPayouts[left] * bet;
}else if (left == middle || left == right || middle == right){
return 2 * bet;
}
return 0;
}

// toggles the hold on a reel
private void toggleHold(int reelIndex){
// check for left hold
if (reelIndex == 0){
leftHeld = !leftHeld;
}

// check for middle hold
if (reelIndex == 1){
middleHeld = !middleHeld;
}

// check for right hold
if (reelIndex == 2){
rightHeld = !rightHeld;
}
}


/**
 * generates the message for the winnings display
 */
private String buildResultMessage(){
// The reels must hold symbols 0-7 here, which only a completed spin guarantees.
String message = null;
if (leftReel == middleReel && leftReel == rightReel){
message = "Well Done!!\n\n";

// tell them what prize they won
message += "You've generated ";

// handle vowels
if (symbolNames[leftReel].startsWith("A")){
message += "an ";
}else{
message += "a ";
}

message += symbolNames[leftReel]+"!!\n\n";
message += "You Win "+symbolPayouts[leftReel]+" x "+bet+" = ";
message += symbolPayouts[leftReel] * bet;

}else if (leftReel == middleReel || leftReel == rightReel || middleReel == rightReel){
message = "Not Bad!!\n\n";

message += "You've generated most of ";
// If the left reel is in the pair it names the pair. Otherwise the middle and right reels match,
// so the middle reel names it.
if (leftReel == middleReel || leftReel == rightReel){
// handle vowels
if (symbolNames[leftReel].startsWith("A")){
message += "an ";
}else{
message += "a ";
}

message += symbolNames[leftReel]+"!!\n\n";
message += "You Win 2 x "+bet+" = ";
message += 2 * bet;

}else{
// handle vowels
if (symbolNames[middleReel].startsWith("A")){
message += "an ";
}else{
message += "a ";
}

message += symbolNames[middleReel]+"!!\n\n";
message += "You Win 2 x "+bet+" = ";
message += 2 * bet;
}
}else{
message = "Bad Luck!!\n\n";
message += "You didn't match any parts. Better luck next time";
}
return message;
}

// resets the game to the intro screen
public final void resetGame(){
// Each game starts with a bet of 1, even if the wallet holds less.
bet = 1;
stopThread();
state = stateIntro;

leftReel = -1;
middleReel = -1;
rightReel = -1;
leftHeld = false;
middleHeld = false;
rightHeld = false;
nudgeFrames = 0;
leftFrame = 0;
middleFrame = 0;
spinTicks = 0;

// set the lucky charm flag
if (wallet.getItemCountByName("Lucky Charm") > 0){
// Recomputed on every reset, so it follows the current item count.
luckyCharm = true;
}else{
luckyCharm = false;
}
}


public final void startThread(){
if (thread == null){
// Hold screens have nothing to animate. Key presses repaint them directly.
if (state != stateHold){
thread = new Thread(this);
thread.start();
}
}
}

private void stopThread(){
thread = null;
}

public final void showNotify(){
startThread();
}

public final void hideNotify(){
stopThread();
}

// runs the spin or nudge animation for the current state
public final void run(){
try{
// initialise
spinTicks = 100;
// Each animation starts fresh. 100 ticks at 30 ms or more each makes a spin last at least 3
// seconds.
frameDelay = 30;
nudgeFrames = 0;
leftFrame = 0;
// Starts two frames apart so the left and middle spin animations are out of phase.
middleFrame = 2;
frameCounter = 0;

// stop the animator
animator.stop();

Thread currentThread = Thread.currentThread();
// stopThread() or a newer thread replacing this one ends the loop after the current frame.
while (thread == currentThread){
try{
// check for an intro state, in which case paint the
// instruction screen
if (state == stateIntro){
// The intro screen is painted once. The thread then ends because the state is not an animating
// one.
System.out.println("Painting instructions");
repaint();

// service the repaints
serviceRepaints();

// sleep a bit longer
Thread.sleep(frameDelay);

}else if (state != stateNudgeLeft && state != stateNudgeMiddle &&
state != stateNudgeRight){
// see if the user has 'locked' the reel
if (!leftHeld){
// The file name carries the reel and its symbol, so the symbols must be 0-7 before a spin starts.
reelImages[0] = GameAssets.loadImage("/games/machine/reel0_"+leftReel+".png");
}

if (!middleHeld){
reelImages[1] = GameAssets.loadImage("/games/machine/reel1_"+middleReel+".png");
}

if (!rightHeld){
reelImages[2] = GameAssets.loadImage("/games/machine/reel2_"+rightReel+".png");
}

// loop through the frames
while (spinTicks > 0){
// decrement the ticks
spinTicks--;

// increment the counter
frameCounter++;

// update the frames
leftFrame++;
middleFrame++;
// wrap the frames
if (leftFrame == 3){
leftFrame = 0;
}
if (middleFrame == 3){
middleFrame = 0;
}

// update the nudge frames
if (nudgeFrames > 0){
nudgeFrames--;
}

// handle the left hold
if (spinTicks == 50){
// set the state
state = stateStopLeft;
// Four shake frames for the reel that has just stopped. paint() turns them into x offsets of 4, 2,
// 0 and -2.
nudgeFrames = 4;
}

// handle the middle hold
if (spinTicks == 25){
// set the state
state = stateStopMiddle;
nudgeFrames = 4;
}

// handle the hold
if (spinTicks == 0){
// set the state
resources.playSound("slots_stop");
state = stateHold;
// Three frames, because the first is painted in this tick and the loop below paints the rest.
nudgeFrames = 3;
}

long start = System.currentTimeMillis();
repaint();
serviceRepaints();

// delay a bit
long end = System.currentTimeMillis();
// Sleeps only for the rest of the frame, so each frame takes at least frameDelay whatever the
// paint time.
if (end - start < frameDelay){
Thread.sleep(frameDelay - (end - start));
}
}

// loop through the frames
while (nudgeFrames > 0){
// update the nudge frames
nudgeFrames--;

long start = System.currentTimeMillis();
repaint();
serviceRepaints();

// delay a bit
long end = System.currentTimeMillis();
if (end - start < frameDelay){
Thread.sleep(frameDelay - (end - start));
}

}
}else{
if (state == stateNudgeLeft){
// change the image
leftReel = (leftReel == 7)?0:leftReel + 1;
// The reel symbol advances here, after nudgeReel() has already priced the nudge on the old value.
reelSpinImage = GameAssets.loadImage("/games/machine/reel0_" + leftReel + ".png");
}else if (state == stateNudgeMiddle){
// change the image
middleReel = (middleReel == 7)?0:middleReel + 1;
reelSpinImage = GameAssets.loadImage("/games/machine/reel1_" + middleReel + ".png");
}else if (state == stateNudgeRight){
// change the image
rightReel = (rightReel == 7)?0:rightReel + 1;
reelSpinImage = GameAssets.loadImage("/games/machine/reel2_" + rightReel + ".png");
}

// the scroll step, slowing down as the reel moves
int step = 32;
// loop through the width of the reel
while (reelOffset < reelSpinImage.getWidth()){
// Example with a 136-pixel image: the offsets go 32, 60, 84, 104, 120, 132, then 136 after
// clamping, so seven frames slowing to 8 pixels each.
reelOffset += step;
if (reelOffset > reelSpinImage.getWidth()){
reelOffset = reelSpinImage.getWidth();
}
step -= 4;
if (step < 8){
step = 8;
}
long start = System.currentTimeMillis();
repaint();
serviceRepaints();
long end = System.currentTimeMillis();
if (end - start < frameDelay){
Thread.sleep(frameDelay - (end - start));
}
}

// nudge the image
reelOffset = 0;
if (state == stateNudgeLeft){
reelImages[0] = reelSpinImage;
}else if (state == stateNudgeMiddle){
reelImages[1] = reelSpinImage;
}else if (state == stateNudgeRight){
reelImages[2] = reelSpinImage;
}
// Cleared so paint() stops drawing the incoming image once it becomes the reel image.
reelSpinImage = null;

// set the state
nudgeFrames = 4;

// shake the nudged reel
while (nudgeFrames > 0){
nudgeFrames--;
long start = System.currentTimeMillis();
repaint();
serviceRepaints();

// delay a bit
long end = System.currentTimeMillis();
if (end - start < frameDelay){
Thread.sleep(frameDelay - (end - start));
}

}

// run the gc
System.gc();

// reset the state
state = stateHold;
}

// start the animator
animator.start();

// fall through
stopThread();

// a key pressed during the last frames found this thread still running: run its spin or nudge now
if (state == stateSpinning || state == stateNudgeLeft || state == stateNudgeMiddle || state == stateNudgeRight){
startThread();
}
}catch (Exception ex){
ex.printStackTrace();
}
}
}catch (Exception ex){}
}
}
