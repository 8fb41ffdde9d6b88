import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetCanvas extends Canvas implements Runnable {
  
  /**
   * Indexed by keypad digit. Each row lists the characters one key cycles through, always ending
   * in a space so a slot can be blanked. Rows 7 and 9 hold 10 entries, the others 8 or 2.
   */
  private char [][] t9Chars = new char[][] { 
            new char[] { '0', ' '},
            new char[] { '1', ' '},
            new char[] { 'a', 'b', 'c', 'A', 'B', 'C', '2', ' '},
            new char[] { 'd', 'e', 'f', 'D', 'E', 'F', '3', ' '},
            new char[] { 'g', 'h', 'i', 'G', 'H', 'I', '4', ' '},
            new char[] { 'j', 'k', 'l', 'J', 'K', 'L', '5', ' '},
            new char[] { 'm', 'n', 'o', 'M', 'N', 'O', '6', ' '},
            new char[] { 'p', 'q', 'r', 's', 'P', 'Q', 'R', 'S', '7', ' '},
            new char[] { 't', 'u', 'v', 'T', 'U', 'V', '8', ' '},
            new char[] { 'w', 'x', 'y', 'z', 'W', 'X', 'Y', 'Z', '9', ' '} 
          };
  
  private MobilePet midlet = null;
  private Pet gameState = null;
  private GameAssets assets;

  /** Delay between frames, in milliseconds. **/
  private int frameDelay = 50;
  
  /** Don't update any animation, etc, when paused  */
  private boolean paused = false;
  
  /** Main GUI thread */
  private Thread loopThread = null;

  /** Whether or not we need to show the 'set name' screen **/
  private boolean nameReady = false;
  
  /** Images **/
  private Image boySelected = null;
  private Image boyDeselected = null;
  private Image meshTile = null;
  private Image shadowImage = null;
  
  /** whether or not boy is currently selected **/
  private boolean isBoy = true;

  private Image okDeselected;

  private Image okSelected;

  private Image bubbleImage;

  /** Current place in name **/
  public int nameCursor = 0;
  
  /** Which field is selected in name entry: 0 boy/girl, 1 name, 2 OK button **/
  public int selectedField = 0;

  /** Pad with 3 spaces */
  private String petName = "Horace   ";

  /**
   * Which keys have been pressed on which letters,
   * Index 1: the letter number,
   * Index 2: [0] is the keypad number, [1] is state-- using index values from letter matrix
   */
  private int [][] keyCycleState = new int[][] {
    new int[] { 4, 4 },   // Starting values
    new int[] { 6, 2 },
    new int[] { 7, 2 },
    new int[] { 2, 0 },
    new int[] { 2, 2 },
    new int[] { 3, 1 },
    new int[] { 0, 1 },
    new int[] { 0, 1 },
    new int[] { 0, 1 },
    new int[] { 0, 1 }
  };

  /**
   * Currently loaded sprite, and its index in the Pet class's animations array
   */
  private Sprite loadedSprite = null;
  private int loadedState = -1; // init: none
  private boolean spriteReady = false;

  /**
   * Loads the gameState.state's sprite in a background thread.
   */
  private BackgroundTask loader = null;

  
  /**
   * Sets full screen mode and keeps the midlet, game state and assets.
   */
  public PetCanvas(MobilePet midlet, Pet gameState, GameAssets assets) {
     // Set before any drawing so getWidth()/getHeight() cover the whole screen for the centring
     // maths.
     setFullScreenMode(true);
     
     this.midlet = midlet;
     this.assets = assets;
     this.gameState = gameState;
  }

  /**
   * Load the images of this screen and play the "showpet" sound.
   */
  public final void loadResources() {
    if (assets.verbose) assets.log("PetCanvas.loadResources()", true);

    boySelected = GameAssets.loadImage("/boy_girl_select.png");
    boyDeselected = GameAssets.loadImage("/boy_girl_deselect.png");
    okDeselected = GameAssets.loadImage("/ok_deselected.png");
    okSelected = GameAssets.loadImage("/ok_selected.png");
    bubbleImage = GameAssets.loadImage("/bubble.png");
    meshTile = GameAssets.loadImage("/mesh.png");
    shadowImage = GameAssets.loadImage("/shadow.png");

    assets.playSound("showpet");
    
    if (assets.verbose) assets.log("PetCanvas.loadResources(): Resources loaded.", true);
  }

  
  /**
   * Stop the GUI thread and null resources, to ease mem usage.
   */
  public final void purgeResources() {
    if (assets.verbose) assets.log("PetCanvas.purgeResources()", true);
    
    // Clearing loopThread makes run() leave its loop after the current frame.
    loopThread = null;

    boySelected = null;
    boyDeselected = null;
    okDeselected = null;
    okSelected = null;
    bubbleImage = null;
    meshTile = null;
    shadowImage = null;

    // The sprite state is reset only when a sprite exists. loadedState -1 then forces a reload on
    // the next frame after the thread restarts.
    if (loadedSprite != null) {
      loadedSprite.release();
      loadedSprite = null;
      spriteReady = false;
      loadedState = -1;
    }

    if (assets.runGc) System.gc();
    if (assets.verbose) assets.log("PetCanvas.purgeResources(): Resources purged.", true);
  }

  
  /**
   * Return whether or not resources have been unloaded.
   * Arbitrary: test on a single member variable.
   * @return true when resources have been purged
   */
  public final boolean isResourcesUnloaded() {
    // All images are loaded and purged together, so one field stands for the set.
    if (okDeselected == null) return true;
    
    return false;
  }
  
  
  /**
   * Update the loaded sprite, if any.
   */
  public final void updateSprite() {
    if (loadedSprite != null) {
      loadedSprite.update();
    }
  }
  

  /**
   * Start GUI thread
   */
  public final void startThread() {
    // Only one loop thread at a time. A second call while it runs does nothing.
    if (loopThread == null) {
       loopThread = new Thread(this);
       loopThread.start();
    }
  }

  
  /**
   * Stops GUI thread
   */
  public final void stopThread() {
    loopThread = null;
  }

  
  /**
   * Main GUI thread for repaints
   */
  public final void run() {
    try {
      Thread thisThread = Thread.currentThread();
      // Loops while this thread is still the registered one. stopThread() or purgeResources() ends
      // it by clearing the field.
      while (loopThread == thisThread) {
        try {

          // run the animation
          if (!paused) { 
            // load the appropriate animation
            if (gameState.state != loadedState) {

              // Clearing this first makes paint() show the loading screen until BackgroundTask
              // calls markSpriteReady().
              spriteReady = false;

              // The old sprite is released before the new one is built, so two animations are
              // never held in memory together.
              if (loadedSprite != null) {
                loadedSprite.release();
                loadedSprite = null;
                if (assets.runGc) System.gc();
              }

              System.out.println("loadingState = " + gameState.state);
              // Recorded before loading starts, so the check above does not start the same load
              // again on the next frame.
              loadedState = gameState.state;
              loadedSprite = new Sprite(assets, Pet.animationPaths[ loadedState ]);
              loader = new BackgroundTask(loadedSprite, this);
              loader.begin();
            }

            // show text entry if game is newly hatched
            if (gameState.gender == -1 && gameState.isHatched()) {
              nameReady = true;
            }
          }

          repaint();              // paint on this screen
          serviceRepaints();      // give high priority to screen
          Thread.sleep(frameDelay);
        }
        catch (Exception re) {

        }
      }
    } catch (Exception re) {

    }
  }

  /** Sprite is ready! Call from BackgroundTask class
   * @param sprite The sprite that finished loading
   */
  public final void markSpriteReady(Sprite sprite) {
    // Called from the BackgroundTask thread, not the loop thread.
    spriteReady = true;
    sprite.startAnimation();
  }

  
  /**
   * Draw background, the sprite or loading screen, and softkey labels
   */
  public final void paint (Graphics g)
  {
    // Draw background image
    g.drawImage(assets.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);


    // Mesh background
    for (int x = 0; x <= getWidth(); x += 32) {
      // The '<=' bounds draw one extra tile, so a partial tile covers the right and bottom edges.
      for (int y = 0; y <= getHeight(); y += 32) {
        g.drawImage(meshTile, x, y, Graphics.LEFT | Graphics.TOP);
      }
      
    }
    
    if (!spriteReady) {
      // This draws the background again, hiding the mesh behind the loading image.
      drawBackground(g);
    }
    else {
      drawSprite(g);
      if (nameReady) drawNameScreen(g);
    }

    // Softkey text
    assets.drawTextLeft(g, this, "Exit");
    assets.drawTextRight(g, this, "Menu");
  }

  
  /**
   * Show sprite onscreen if it's loaded.
   */
  private void drawSprite(Graphics g) {
    // Both stay 0 for LEFT/TOP anchors and when there is no frame. The bubble below is then placed
    // above y = 0.
    int x = 0;
    int y = 0;

    Image img = null;

    if (loadedSprite != null) {
      img = loadedSprite.getCurrentFrame();

      if (img != null) {
        if (loadedSprite.getHorizontalAnchor() == Graphics.RIGHT) {
          x = getWidth() - img.getWidth();
        }
        else if (loadedSprite.getHorizontalAnchor() == Graphics.HCENTER) {
          // A shift right by 1 halves the value: width 240, image 100 gives x = 70.
          x = (getWidth() - img.getWidth()) >> 1;
        }

        if (loadedSprite.getVerticalAnchor() == Graphics.BOTTOM) {
          y = getHeight() - img.getHeight();
        }
        else if (loadedSprite.getVerticalAnchor() == Graphics.VCENTER) {
          y = (getHeight() - img.getHeight()) >> 1;
        }

        // Draw a shadow underneath; state 7 puts it higher
        if (loadedState == 7) {
          // The shadow sits 15 px inside the frame's bottom in state 7, and 40 px below it
          // otherwise.
          g.drawImage(shadowImage, x, y + img.getHeight() - 15, Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawImage(shadowImage, x, y + img.getHeight() + 40, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
      }
    }

    if (!gameState.isHatched()) {
      final int panelX = (getWidth() - assets.smallPanelImage.getWidth())/2;
      g.drawImage(assets.smallPanelImage, panelX, 2, Graphics.LEFT | Graphics.TOP);

      if (gameState.getSecondsUntilHatch() < 60) {        
        assets.outlineFont.drawText(g, "Hamster released in 1 min", (getWidth() - assets.outlineFont.textWidth("Hamster released in 1 min"))/2, 14);
      }
      else {
        // This rounds up. 125 s gives 125/60 + 1 = 3 mins, and exactly 60 s gives 2 mins.
        int hatchMins = gameState.getSecondsUntilHatch()/60 + 1;
        assets.outlineFont.drawText(g, "Hamster released in " + hatchMins + " mins", (getWidth() - assets.outlineFont.textWidth("Hamster released in " + hatchMins + " mins"))/2, 14);
      }
    }
    // show the state's mood message in a bubble above the sprite
    else if (Pet.moodMessages[loadedState].length() > 0) {
      final int labelX = (getWidth() - bubbleImage.getWidth())/2;
      final int labelY = y - bubbleImage.getHeight();
      g.drawImage(bubbleImage, labelX,  labelY, Graphics.LEFT | Graphics.TOP);
      assets.cartoonFont.drawText(g, Pet.moodMessages[loadedState], labelX + (bubbleImage.getWidth() - assets.cartoonFont.textWidth(Pet.moodMessages[loadedState]))/2, labelY + 9);
    } // end if
  } // end drawSprite
  
  
  /**
   * Draw background and the loading image
   */
  private void drawBackground(Graphics g) {
    // Draw background image
    g.drawImage(assets.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    // Display Loading Image
    Image splashImage = midlet.loadingScreen.splashImage;
    if (splashImage != null) {
      g.drawImage(splashImage, (getWidth() - splashImage.getWidth())/2, (getHeight() - splashImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
    }
  }
  
  
  /**
   * Draw the name and b/g selector dialog
   */
  private void drawNameScreen(Graphics g) {
    int panelX = (getWidth() - assets.panelImage.getWidth())/2;
    int panelY = (getHeight() - assets.panelImage.getHeight())/2;
    g.drawImage(assets.panelImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);


    panelY += 7;

    // Congrats header
    assets.cartoonFont.drawText(g, assets.congratsTitle, (getWidth() - assets.cartoonFont.textWidth(assets.congratsTitle))/2, panelY += 10);

    // Message
    panelY += assets.cartoonFont.lineHeight + 10;
    // The drawWrapped result is used as a line count to move panelY below the message.
    panelY += 2 + assets.outlineFont.drawWrapped(g, assets.newPetMessage, panelX + 20, panelY, -1, assets.panelImage.getWidth() - 40) * assets.outlineFont.lineHeight;

    // Boy / Girl
    assets.outlineFont.drawText(g, "Boy", panelX + 50, panelY);
    assets.outlineFont.drawText(g, "Girl", panelX + 50 + 49, panelY);

    if (isBoy) {
      g.drawImage(((selectedField == 0) ? boySelected : boyDeselected), panelX + 50 - 7, panelY - 7, Graphics.LEFT | Graphics.TOP);
    }
    else {
      // The same selector image is used for both options. It is shifted 49 px to sit under "Girl".
      g.drawImage(((selectedField == 0) ? boySelected : boyDeselected), panelX + 50 - 8 + 49, panelY - 7, Graphics.LEFT | Graphics.TOP);
    }

    // Name
    panelY += boySelected.getHeight();
    assets.outlineFont.drawText(g, "Name:", panelX + 20, panelY);
    // Nine boxes of 12x14 on a 14 px pitch, 126 px wide. substring below needs petName to hold at
    // least 9 characters.
    final int borderY = panelY + assets.outlineFont.lineHeight;
    panelX += 20;

    // Draw border around each letter
    for (int i=0; i<9; i++) {

      // white background when the name field is selected
      if (selectedField == 1) {
        g.setColor(0xFFFFFF);
        g.fillRect(panelX, borderY, 12, 14);
      }
      g.setColor(0x000000);

      g.drawRect(panelX, borderY, 12, 14);

      if (selectedField == 1 && i == nameCursor) {
        g.drawRect(panelX - 1, borderY - 1, 14, 16);
      }

      assets.outlineFont.drawText(g, petName.substring(i,i+1),  panelX+4, borderY+3);
      panelX += 14;
    }

    // OK button
    g.drawImage(((selectedField == 2) ? okSelected : okDeselected),  (getWidth() - okSelected.getWidth())/2, borderY + 24, Graphics.LEFT | Graphics.TOP);

  }
  
  
  /**
   * Nothing to do when the canvas is hidden.
   */
  public final void hideNotify() {
  }

  
  /**
   * Nothing to do when the canvas is shown.
   */
  public final void showNotify() {

  }


  /**
   * Softkeys go to the midlet; other keys drive the name dialog
   */
  public final void keyPressed(int keyCode) {

    // The soft key codes depend on the layout: -6/-7 normally, or ±21/±22 when isSoftKeyLayout is
    // set. They are checked first so Exit and Menu work even while the name dialog is up.
    if ((!assets.isSoftKeyLayout && keyCode == -6)
        || (assets.isSoftKeyLayout && (keyCode == -21 || keyCode == 21))) {
      midlet.exitGame();
      return;
    }

    if ((!assets.isSoftKeyLayout && keyCode == -7)
        || (assets.isSoftKeyLayout && (keyCode == -22 || keyCode == 22))) {
      midlet.openMenu();
      return;
    }

    int gameKey = getGameAction(keyCode);

    // Name dialog
    if (nameReady) {

      //  b/g
      if (selectedField == 0) {
        if (gameKey == Canvas.LEFT || gameKey == Canvas.RIGHT) {
          isBoy = !isBoy;
        }
      }
      // Name
      else if (selectedField == 1) {

        // digit keys
        if (handleDigitKey(keyCode)) return;

        if (gameKey == Canvas.RIGHT) {
          // The cursor wraps over slots 0..8.
          if (nameCursor == 8) nameCursor = 0;
          else nameCursor++;
        }
        else if (gameKey == Canvas.LEFT) {
          if (nameCursor == 0) nameCursor = 8;
          else nameCursor--;
        }
      }
      // Confirm
      else if (selectedField == 2) {
        if (gameKey == Canvas.FIRE) {
          // trim() drops the space padding. For example, "Horace   " is stored as "Horace".
          gameState.setName(petName.trim());
          gameState.setGender((isBoy) ? 0 : 1);
          nameReady = false;
        }
      }

      if (gameKey == Canvas.UP) {
        // UP and DOWN cycle fields 0, 1, 2 with wrap-around.
        selectedField = (selectedField == 0) ? 2 : selectedField-1;
        return;
      }
      else if (gameKey == Canvas.DOWN) {
        selectedField = (selectedField == 2) ? 0 : selectedField+1;
        return;
      }
    }

  }


  /**
   * Update name ala T9
   * @return true if a digit was pressed, else false
   * @param keyCode
   */
  private boolean handleDigitKey(int keyCode) {
    int digit = -1;

    switch (keyCode) {
    case Canvas.KEY_NUM0:
      digit = 0;
      break;
    case Canvas.KEY_NUM1:
      digit = 1;
      break;
    case Canvas.KEY_NUM2:
      digit = 2;
      break;
    case Canvas.KEY_NUM3:
      digit = 3;
      break;
    case Canvas.KEY_NUM4:
      digit = 4;
      break;
    case Canvas.KEY_NUM5:
      digit = 5;
      break;
    case Canvas.KEY_NUM6:
      digit = 6;
      break;
    case Canvas.KEY_NUM7:
      digit = 7;
      break;
    case Canvas.KEY_NUM8:
      digit = 8;
      break;
    case Canvas.KEY_NUM9:
      digit = 9;
      break;
    }

    if (digit == -1) {
      return false;
    }

    // It's the "next" digit pressed
    //
    // If the row and digit are new, start over on the new digit
    // Increment the row if the last char on the row isn't selected
    // Go to first digit on the row selected otherwise
    if (keyCycleState[nameCursor][0] == digit) {

      if (keyCycleState[nameCursor][1] != t9Chars[digit].length - 1) {
        keyCycleState[nameCursor][1] += 1;
      } else {
        keyCycleState[nameCursor][1] = 0;
      }
    } else {
      // A different key starts that key's row at its first character.
      keyCycleState[nameCursor][0] = digit;
      keyCycleState[nameCursor][1] = 0;
    }

    petName = "";
    for (int i=0; i<keyCycleState.length; i++) {
      petName += t9Chars[keyCycleState[i][0]][keyCycleState[i][1]];
    }

    return true;
  }
}
