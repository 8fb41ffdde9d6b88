/*
 * Draws a help screen in three layers and drives it from key presses: a centred panel with a title
 * image, then either the topic menu or the wrapped text of one topic, then an optional
 * confirmation overlay. A handful of boolean flags form the state machine that paint reads and
 * keyPressed changes. Key presses that are not ignored end with repaint followed by
 * serviceRepaints, so the new state is painted at once. Picking a topic opens its text, while the
 * Hibernate and Reset entries open prompts whose confirmation ends in the midlet's hibernate or
 * resetPet. The images must be loaded with loadResources before the canvas is painted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Help menu: lists the help topics, shows the scrollable text of a topic and handles the Hibernate and Reset confirmations.
public final class HelpCanvas extends Canvas {

    /**
     * Receives openMenu when leaving the menu, and hibernate and resetPet when a prompt is
     * accepted.
     */
    private MobilePet midlet = null;
    /**
     * Supplies the shared background and panel images, the fonts, the soft-key label drawing, the
     * logging flags and the soft-key code layout.
     */
    private GameAssets gameContext = null;

    /**
     * Only titleImage is tested by resourcesPurged, so it stands for all three images.
     */
    private Image titleImage = null;
    /**
     * This canvas's own copy of game_panel.png, drawn only behind the confirmation overlay; the
     * main panel comes from gameContext.
     */
    private Image panelImage = null;
    private Image arrowsImage = null;

    /**
     * Set once the reset has been carried out; the overlay then shows the result with only an OK
     * key, and the left key does nothing until OK clears it.
     */
    private boolean resetDone = false;
    /**
     * Set when the hibernate prompt is accepted; the next right soft-key press calls
     * midlet.hibernate().
     */
    private boolean hibernated = false;
    /**
     * Reset prompt is open. Either this or hibernateConfirm opens the overlay, and while either is
     * set every key but the two soft keys is ignored.
     */
    private boolean showingConfirm = false;
    private boolean hibernateConfirm = false;
    /**
     * Topic text view instead of the menu; selectedIndex then names the topic.
     */
    private boolean showingHelp = false;
    /**
     * Number of wrapped lines skipped at the top of the topic text; never goes below zero.
     */
    private int scrollOffset = 0;
    /**
     * Recomputed on every paint of the topic text: true when drawing was cut off at the bottom of
     * the panel. DOWN scrolls only when it is set, so scrolling follows the last paint.
     */
    private boolean moreText = false;
    /**
     * Cursor in menuItems, kept in 0..8 by wrap-around; it also indexes helpTexts while a topic is
     * shown.
     */
    public int selectedIndex = 0;
    /**
     * Order matters: the first seven entries match helpTexts by position, and the last two are
     * recognised by their text in selectMenuItem rather than by index.
     */
    private String[] menuItems = {
        "About Your Pet",
        "Pet Info",
        "Feeding",
        "Playing",
        "Lab Experiment",
        "Hamster Race",
        "Store Room",
        "Hibernate",
        "Reset"
    };
    /**
     * One text per menu entry up to Store Room, in the same order; Hibernate and Reset have none
     * and never reach the text view.
     */
    private String[] helpTexts = {
        "About Your Pet\n\nLab Hamster is the natural evolution in mobile pets, your actions have a direct affect on your pet, do well and it will be well, do badly or neglect your pet and it will suffer. Find the right balance and your pet will reward you and live for a long time.\n\nOn startup, after an initial countdown you will need to give your hamster a name and gender and your hamster will be born! The better you look after your hamster the older it will get.\n\nYou can perform a number of actions on your hamster, from feeding it to exercising it. You determine how these actions affect it by playing mini-games, the better you perform in the game the more effective that action will be. Games also earn you points that you can spend on buying items in the store room, different items will affect your hamster in different ways.",
        "Pet Info\n\nThe pet info screen gives you your hamster's status at any time. Each of the statistics - Happiness, Hunger, Strength, Craziness and Health is affected by a mini-game or item from the store room.\n\nYou can also access your lab equipment from the Pet Info screen which stores items you have bought from the store room for later use.",
        "Power Up!\n\nThe power up game decreases your hamster's hunger and increases its happiness and craziness.\n\nCollect your hamster's power pills from the lab bench! You have 3 attempts to pick up as many as you can. Use the joystick to direct your hamster!",
        "Rocket Dash\n\nFly as far as you can in the time limit while avoiding the mutant lab creatures. Flying further forward on the screen will increase your speed, but if you collide you will lose time. Use the joystick to direct your hamster, press the 'star' button for a turbo injection (which you get from buying turbo chillies from the store room).\n\nPlaying with your hamster will increase its strength & happiness but also increases its hunger and craziness so be careful how much you play with your hamster.",
        "Lab Experiment\n\nUse the lab machine and see what you can create! Nudge and hold body parts to try and come up with the ultimate creation! Points are awarded depending on which parts you get, get a full hamster for maximum points!\n\nThe lab experiment decreases your hamster's craziness and increases its happiness. It will also increase your money total if you win.",
        "Hamster Race\n\nThe aim of this game is to beat the other hamsters in a 100m sprint. Press the 4 & 6 keys as fast as you can to run.\n\nYour hamster can be entered into an online race against other lab hamsters. The race will run at midnight and you can view the results tomorrow.\n\nExercising your hamster increases its strength & happiness, but will also increase its hunger.  Exercise also reduces its craziness.",
        "Store room\n\nThe money you earn from playing the mini-games can be spent on items in the store room.Check out the description of each item to see what they will do for your hamster.\n\nSome items can be stored in your equipment (accessed from the Pet Info screen) for use later and some take immediate effect."
    };

    public HelpCanvas(MobilePet midlet, Pet pet, GameAssets gameContext) {
        setFullScreenMode(true);

        this.midlet = midlet;

        this.gameContext = gameContext;
    }

    /**
     * Loads the three images paint needs; it has to run again after purgeResources before the
     * canvas is painted.
     */
    public final void loadResources() {
        if (gameContext.verbose) {
            gameContext.log("HelpCanvas.loadResources()", true);
        }

        titleImage = GameAssets.loadImage("/help_title.png");

        panelImage = GameAssets.loadImage("/game_panel.png");

        arrowsImage = GameAssets.loadImage("/arrows_vert.png");

        if (gameContext.verbose) {
            gameContext.log("HelpCanvas.loadResources(): Resources loaded", true);
        }
    }

    /**
     * Drops the image references so they can be reclaimed, and asks for a collection only when
     * runGc is set. Menu, scroll and prompt state are kept.
     */
    public final void purgeResources() {
        if (gameContext.verbose) {
            gameContext.log("HelpCanvas.purgeResources()", true);
        }

        titleImage = null;

        panelImage = null;

        arrowsImage = null;

        if (gameContext.runGc) {
            System.gc();
        }

        if (gameContext.verbose) {
            gameContext.log("HelpCanvas.purgeResources(): Resources purged.", true);
        }
    }

    // True when the resources have not been loaded
    public final boolean resourcesPurged() {
        if (titleImage == null) {
            return true;
        }

        return false;
    }

    /**
     * Paints the whole screen each time, from the background up, so nothing from an earlier frame
     * is relied on.
     */
    public final void paint(Graphics g) {
        int panelX;
        int panelY;
        int yPos;

        g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The panel is centred; its top edge anchors every later y position.
        panelX = (getWidth() - gameContext.panelImage.getWidth()) / 2;

        panelY = (getHeight() - gameContext.panelImage.getHeight()) / 2;

        g.drawImage(gameContext.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

        // The title straddles the panel's top edge, half above it, but is pushed down to y = 2
        // when that would leave the screen.
        yPos = panelY - (titleImage.getHeight() / 2);

        if (yPos < 2) {
            yPos = 2;
        }

        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, yPos, Graphics.TOP | Graphics.LEFT);

        if (showingHelp) {
            // Text starts ten pixels below where the unclamped title ends.
            yPos = panelY + (titleImage.getHeight() / 2) + 10;

            // Wraps to the panel width less 30, giving 15-pixel margins around x = panelX + 15;
            // the wrapped result is split on newlines into display lines.
            String[] lines = StringUtil.split("\n", gameContext.outlineFont.wrap(helpTexts[selectedIndex], gameContext.panelImage.getWidth() - 30));

            moreText = false;

            for (int i = 0; i < lines.length; i++) {
                // Lines before scrollOffset are skipped, so a scrollOffset of 2 starts the view at
                // the third line.
                if (i >= scrollOffset) {
                    gameContext.outlineFont.drawText(g, lines[i], panelX + 15, yPos);

                    yPos = yPos + gameContext.outlineFont.lineHeight;

                    // Stop at the bottom of the panel; the rest is reached by scrolling
                    if (yPos > (panelY + gameContext.panelImage.getHeight() - (gameContext.outlineFont.lineHeight * 2))) {
                        // The cut-off sits two line heights above the panel bottom: with panelY
                        // 20, panel height 200 and lineHeight 10, drawing stops once yPos passes
                        // 200.
                        moreText = true;

                        break;
                    }
                }
            }

            // Arrows show whenever scrolling either way is possible: up when scrolled, down when
            // cut off.
            if (scrollOffset > 0 || moreText) {
                g.drawImage(arrowsImage, (panelX + gameContext.panelImage.getWidth()) - arrowsImage.getWidth() + 3, panelY + (gameContext.panelImage.getHeight() / 2) - (arrowsImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }

            gameContext.drawTextLeft(g, this, "Back");
        } else {
            // Menu rows are 13 pixels apart, starting 14 pixels below where the unclamped title
            // ends.
            yPos = panelY + (titleImage.getHeight() / 2) + 14;

            for (int i = 0; i < menuItems.length; i++) {
                if (selectedIndex == i) {
                    // The selected row uses the cartoon font, lifted 2 pixels; each row is centred
                    // on its own text width.
                    gameContext.cartoonFont.drawText(g, menuItems[i], (getWidth() - gameContext.cartoonFont.textWidth(menuItems[i])) / 2, yPos - 2);
                } else {
                    gameContext.outlineFont.drawText(g, menuItems[i], (getWidth() - gameContext.outlineFont.textWidth(menuItems[i])) / 2, yPos);
                }

                yPos = yPos + 13;
            }
        }

        // Drawn last so it covers the menu or text; resetDone and hibernated pick a result message
        // before the prompts are considered.
        if (showingConfirm || hibernateConfirm) {
            panelX = (getWidth() - panelImage.getWidth()) / 2;

            panelY = (getHeight() - panelImage.getHeight()) / 2;

            g.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

            String tmpStr = null;

            if (resetDone) {
                tmpStr = "Your pet has been reset.";

                gameContext.drawTextRight(g, this, "OK");
            } else if (hibernated) {
                tmpStr = "Your pet has gone into hibernation. It will wake up when you next start the game.";

                gameContext.drawTextRight(g, this, "Exit");
            } else {
                if (hibernateConfirm) {
                    tmpStr = "Hibernate puts your pet to sleep, this means that you can suspend your pet until you start it up again.\n\nWould you like to hibernate now?";
                } else {
                    tmpStr = "Are you sure you want to reset your pet? You will lose all items you have bought and money earnt";
                }

                gameContext.drawTextLeft(g, this, "No");

                gameContext.drawTextRight(g, this, "Yes");
            }

            // Dialog text wraps at 130 pixels; the block's start is centred by reckoning
            // lineHeight + 3 per line, while lines are drawn lineHeight + 1 apart.
            String[] lines = StringUtil.split("\n", gameContext.outlineFont.wrap(tmpStr, 130));

            yPos = (getHeight() - (lines.length * (gameContext.outlineFont.lineHeight + 3))) / 2;

            for (int i = 0; i < lines.length; i++) {
                gameContext.outlineFont.drawText(g, lines[i], (getWidth() - gameContext.outlineFont.textWidth(lines[i])) / 2, yPos);

                yPos = yPos + (gameContext.outlineFont.lineHeight + 1);
            }
        } else {
            // Outside the overlay the left key is always Back; Select is offered only on the menu.
            gameContext.drawTextLeft(g, this, "Back");

            if (!showingHelp) {
                gameContext.drawTextRight(g, this, "Select");
            }
        }
    }

    /**
     * Chooses by entry text, so renaming Reset or Hibernate in menuItems would make them topics
     * and index helpTexts past its seven entries.
     */
    private void selectMenuItem() {
        if (menuItems[selectedIndex].equals("Reset")) {
            showingConfirm = true;
        } else if (menuItems[selectedIndex].equals("Hibernate")) {
            hibernateConfirm = true;
        } else {
            // Opening a topic always starts at its first line.
            showingHelp = true;

            scrollOffset = 0;

            moreText = false;
        }

        repaint();

        serviceRepaints();
    }

    /**
     * Soft keys are matched on raw key codes first; only other keys go through getGameAction.
     */
    public final void keyPressed(int keyCode) {
        // Left soft key: -6, or -21/21 with the alternate key codes
        if ((!gameContext.isSoftKeyLayout && keyCode == -6) || (gameContext.isSoftKeyLayout && (keyCode == -21 || keyCode == 21))) {
            // The left key backs out one level: topic text to menu, prompt to menu, menu to the
            // midlet's menu. After a reset it does nothing, so OK is the only way out of that
            // message.
            if (showingHelp) {
                showingHelp = false;
            } else if (!resetDone) {
                if (showingConfirm || hibernateConfirm) {
                    // Clearing both flags cancels whichever prompt is open.
                    showingConfirm = false;

                    hibernateConfirm = false;
                } else {
                    midlet.openMenu();
                }
            }

            repaint();

            serviceRepaints();
        // Right soft key: -7, or -22/22 with the alternate key codes
        } else if ((!gameContext.isSoftKeyLayout && keyCode == -7) || (gameContext.isSoftKeyLayout && (keyCode == -22 || keyCode == 22))) {
            // The tests follow the dialog's sequence, a result before the prompt that produced it.
            // Reset: Yes calls resetPet and shows the result, then OK closes it. Hibernate: Yes
            // shows the message, then Exit calls midlet.hibernate().
            if (resetDone) {
                resetDone = false;

                showingConfirm = false;
            } else if (hibernated) {
                midlet.hibernate();
            } else if (showingConfirm) {
                midlet.resetPet();

                resetDone = true;
            } else if (hibernateConfirm) {
                // No midlet call yet; hibernation is requested only on the next right-key press,
                // after the message has been shown.
                hibernated = true;
            } else if (!showingHelp) {
                selectMenuItem();
            }

            repaint();

            serviceRepaints();
        } else {
            // Prompts accept only the soft keys; this returns before any repaint.
            if (showingConfirm || hibernateConfirm) {
                return;
            }

            keyCode = getGameAction(keyCode);

            if (keyCode == Canvas.UP) {
                if (showingHelp) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else {
                    // Wraps upward: from 0 it gives (0 == 0 ? 9 : 0) - 1 = 8, the Reset entry.
                    selectedIndex = ((selectedIndex == 0
                            ? menuItems.length
                            : selectedIndex)
                            - 1);
                }
            } else if (keyCode == Canvas.DOWN) {
                if (showingHelp) {
                    // moreText comes from the last paint, so scrolling stops once drawing is no
                    // longer cut off.
                    if (moreText) {
                        scrollOffset++;
                    }
                } else {
                    // Wraps from the last entry back to 0.
                    selectedIndex = selectedIndex == (menuItems.length - 1)
                            ? 0
                            : selectedIndex + 1;
                }
            } else if (keyCode == Canvas.FIRE) {
                // FIRE on the menu acts like the Select soft key; in topic text it does nothing.
                if (!showingHelp) {
                    selectMenuItem();
                }
            }

            repaint();

            serviceRepaints();
        }
    }
}
