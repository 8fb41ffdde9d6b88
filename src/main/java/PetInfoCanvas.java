/*
 * Shows a pet's status on a panel and, behind the Equipment key, a browser for the items it owns
 * with a confirm-and-use dialog. paint draws either the status view or, through paintEquipment,
 * the equipment view, chosen by showingDetail, while keyPressed moves between them and through the
 * owned items. The selection is a position among owned item kinds, which petState turns into a
 * catalogue index for the item's image and count. paintEquipment stores the item it draws in
 * selectedItem and the key handler reads it back, so a Use request acts on whatever the last paint
 * showed. loadResources must run before painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pet info screen: name, age, gender, stat gauges and money, plus the equipment screen for browsing and using owned items.
public final class PetInfoCanvas extends Canvas {

    /**
     * Receives openMenu when Back is pressed on the status view.
     */
    private MobilePet midlet = null;
    /**
     * Source of every value shown and of the owned-item lookups; useOwnedItem is the one call here
     * that changes it.
     */
    private Pet petState = null;
    private GameAssets gameContext = null;

    /**
     * The 52x52 box in which each item picture is centred; the name column and the description's
     * start are measured from it.
     */
    private int itemSlotWidth = 52;
    private int itemSlotHeight = 52;

    /**
     * Gauge frame; resourcesPurged tests it alone for all the images.
     */
    private Image gaugeImage;
    private Image gaugeBarImage;
    private Image gaugeBarEndImage;
    private Image infoTitleImage;
    private Image moneyImage;
    private Image suitcaseTitleImage;
    private Image arrowsImage;
    private Image gamePanelImage;
    /**
     * One image per entry of gameContext.items, in the same order, looked up by catalogue index
     * rather than by owned position.
     */
    private Vector itemImages = null;
    /**
     * Position among the owned item kinds, 0 to countOwnedItemKinds() - 1 while items exist; set
     * to 0 on entering equipment and after a use that returns 0.
     */
    private int selectedIndex = 0;
    /**
     * Written by paintEquipment on each paint and null when nothing is owned; keyPressed uses it
     * to open the Use prompt and to name the used item.
     */
    private ShopItem selectedItem = null;
    /**
     * Equipment view instead of the status view.
     */
    private boolean showingDetail = false;
    /**
     * The Use dialog is open; the left key then closes it instead of leaving the equipment view.
     */
    private boolean confirmingUse = false;
    /**
     * The dialog shows the result of a use; this takes precedence over the prompt text.
     */
    private boolean usedMessageShown = false;
    /**
     * Name taken before the item is used, since selectedItem is rewritten on the next paint.
     */
    private String lastUsedName = "";

    public PetInfoCanvas(MobilePet midlet, Pet petState, GameAssets gameContext) {
        System.out.println("Constructing " + this.getClass().getName());

        setFullScreenMode(true);

        this.gameContext = gameContext;

        this.midlet = midlet;

        this.petState = petState;
    }

    /**
     * Loads the gauge parts, titles, arrows and panel, then one shop picture per catalogue item
     * from /shop/item0.png upward.
     */
    public final void loadResources() {
        if (gameContext.verbose) {
            gameContext.log("PetInfoCanvas.loadResources()", true);
        }

        gaugeImage = GameAssets.loadImage("/gauge.png");

        gaugeBarImage = GameAssets.loadImage("/gauge_bar.png");

        gaugeBarEndImage = GameAssets.loadImage("/gauge_bar_end.png");

        infoTitleImage = GameAssets.loadImage("/info_title.png");

        suitcaseTitleImage = GameAssets.loadImage("/suitcase_title.png");

        moneyImage = GameAssets.loadImage("/money.png");

        arrowsImage = GameAssets.loadImage("/arrows.png");

        gamePanelImage = GameAssets.loadImage("/game_panel.png");

        itemImages = new Vector();

        // Position i becomes the catalogue index that paintEquipment's elementAt lookup uses.
        for (int i = 0; i < gameContext.items.size(); i++) {
            itemImages.addElement(GameAssets.loadImage("/shop/item" + i + ".png"));
        }

        if (gameContext.verbose) {
            gameContext.log("PetInfoCanvas.loadResources(): Resources loaded", true);
        }
    }

    /**
     * Releases every image and closes any Use dialog, so the next paint of the equipment view
     * draws no dialog; showingDetail and selectedIndex are kept.
     */
    public final void purgeResources() {
        if (gameContext.verbose) {
            gameContext.log("PetInfoCanvas.purgeResources()", true);
        }

        gaugeImage = null;

        gaugeBarImage = null;

        gaugeBarEndImage = null;

        infoTitleImage = null;

        moneyImage = null;

        suitcaseTitleImage = null;

        itemImages = null;

        arrowsImage = null;

        gamePanelImage = null;

        confirmingUse = false;

        if (gameContext.runGc) {
            System.gc();
        }

        if (gameContext.verbose) {
            gameContext.log("PetInfoCanvas.purgeResources(): Resources purged", true);
        }
    }

    // True when the resources have not been loaded
    public final boolean resourcesPurged() {
        if (gaugeImage == null) {
            return true;
        }

        return false;
    }

    public final void paint(Graphics g) {
        int panelX;
        int panelY;
        int yPos;
        int xPos;

        // Background first, then one of the two views over it.
        g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (showingDetail) {
            paintEquipment(g);
        } else {
            panelX = (getWidth() - gameContext.panelImage.getWidth()) / 2;

            panelY = (getHeight() - gameContext.panelImage.getHeight()) / 2;

            g.drawImage(gameContext.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

            yPos = panelY - (infoTitleImage.getHeight() / 2);

            if (yPos < 2) {
                yPos = 2;
            }

            g.drawImage(infoTitleImage, (getWidth() - infoTitleImage.getWidth()) / 2, yPos, Graphics.TOP | Graphics.LEFT);

            // Column for the values and gauges
            xPos = panelX + 67;

            // The first row sits 25 pixels inside the panel; each later row moves lineHeight + 3
            // down.
            yPos = panelY + 25;

            gameContext.outlineFont.drawText(g, "Name: " + petState.name, panelX + 15, yPos);

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            String tmpStr = "Age: " + petState.getAgeText() + "   Gender: ";
            // Gender 0 reads Boy, any other value Girl.
            tmpStr = tmpStr + (petState.gender == 0 ? "Boy" : "Girl");

            // Before birth the whole age and gender line is replaced, hiding both values.
            if (!petState.isBorn()) {
                tmpStr = "Age: 0   Gender:";
            }

            gameContext.outlineFont.drawText(g, tmpStr, panelX + 15, yPos);

            // Two and a half line heights of space separate the identity rows from the stats.
            yPos = yPos + ((gameContext.outlineFont.lineHeight * 2) + (gameContext.outlineFont.lineHeight / 2));

            gameContext.outlineFont.drawText(g, "Hunger", panelX + 15, yPos);

            tmpStr = "Not Hungry";

            // Hunger is shown as words from a 0-100 scale, tested from the top down: 85 reads
            // Starving, 65 Hungry, 29 Not Hungry.
            if (petState.getHungerScaled(100) >= 80) {
                tmpStr = "Starving";
            } else if (petState.getHungerScaled(100) >= 70) {
                tmpStr = "Very Hungry";
            } else if (petState.getHungerScaled(100) >= 50) {
                tmpStr = "Hungry";
            } else if (petState.getHungerScaled(100) >= 30) {
                tmpStr = "Peckish";
            }

            // An unborn pet shows the labels with no values or gauge bars.
            if (!petState.isBorn()) {
                tmpStr = "";
            }

            gameContext.outlineFont.drawText(g, tmpStr, xPos, yPos);

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            gameContext.outlineFont.drawText(g, "Happiness", panelX + 15, yPos);

            // The gauge frame is drawn even before birth; the bar only after.
            g.drawImage(gaugeImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);

            if (petState.isBorn()) {
                // Clip the bar to the scaled value, then cap it with the end piece
                g.setClip(xPos + 1, yPos + 1, petState.getHappinessScaled(80), gaugeBarImage.getHeight());

                g.drawImage(gaugeBarImage, xPos + 1, yPos + 1, Graphics.TOP | Graphics.LEFT);

                // The end piece starts on the bar's last visible column, still under the same
                // clip: with a scaled value of 40 the bar covers xPos + 1 to xPos + 40 and the end
                // piece starts at xPos + 40.
                g.drawImage(gaugeBarEndImage, xPos + 1 + petState.getHappinessScaled(80) - 1, yPos + 1, Graphics.TOP | Graphics.LEFT);
            }

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            // The clip must be restored before the next label, or that text would be cut to the
            // gauge rectangle.
            g.setClip(0, 0, getWidth(), getHeight());

            gameContext.outlineFont.drawText(g, "Strength", panelX + 15, yPos);

            g.drawImage(gaugeImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);

            if (petState.isBorn()) {
                g.setClip(xPos + 1, yPos + 1, petState.getStrengthScaled(80), gaugeBarImage.getHeight());

                g.drawImage(gaugeBarImage, xPos + 1, yPos + 1, Graphics.TOP | Graphics.LEFT);

                g.drawImage(gaugeBarEndImage, xPos + 1 + petState.getStrengthScaled(80) - 1, yPos + 1, Graphics.TOP | Graphics.LEFT);
            }

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            g.setClip(0, 0, getWidth(), getHeight());

            gameContext.outlineFont.drawText(g, "Craziness", panelX + 15, yPos);

            g.drawImage(gaugeImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);

            if (petState.isBorn()) {
                // Craziness draws its bar from getBladderScaled, on the same 80-pixel scale.
                g.setClip(xPos + 1, yPos + 1, petState.getBladderScaled(80), gaugeBarImage.getHeight());

                g.drawImage(gaugeBarImage, xPos + 1, yPos + 1, Graphics.TOP | Graphics.LEFT);

                g.drawImage(gaugeBarEndImage, xPos + 1 + petState.getBladderScaled(80) - 1, yPos + 1, Graphics.TOP | Graphics.LEFT);
            }

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            g.setClip(0, 0, getWidth(), getHeight());

            gameContext.outlineFont.drawText(g, "Health", panelX + 15, yPos);

            g.drawImage(gaugeImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);

            if (petState.isBorn()) {
                g.setClip(xPos + 1, yPos + 1, petState.getHealthScaled(80), gaugeBarImage.getHeight());

                g.drawImage(gaugeBarImage, xPos + 1, yPos + 1, Graphics.TOP | Graphics.LEFT);

                g.drawImage(gaugeBarEndImage, xPos + 1 + petState.getHealthScaled(80) - 1, yPos + 1, Graphics.TOP | Graphics.LEFT);
            }

            yPos = yPos + (gameContext.outlineFont.lineHeight + 3);

            // Restores the full clip after the last gauge so Money and the soft-key labels draw in
            // full.
            g.setClip(0, 0, getWidth(), getHeight());

            gameContext.outlineFont.drawText(g, "Money", panelX + 15, yPos);

            if (petState.isBorn()) {
                // The money icon sits 2 pixels above the text line.
                g.drawImage(moneyImage, xPos, yPos - 2, Graphics.TOP | Graphics.LEFT);

                gameContext.outlineFont.drawText(g, Integer.toString(petState.money), xPos + moneyImage.getWidth() + 5, yPos);
            }

            gameContext.drawTextLeft(g, this, "Back");

            // Equipment is offered only for a born pet, matching the right-key check that opens
            // it.
            if (petState.isBorn()) {
                gameContext.drawTextRight(g, this, "Equipment");
            }
        }
    }

    /**
     * Draws the owned item at selectedIndex with its name, description and, for usable items, its
     * quantity, then the Use dialog when open, recording the drawn item in selectedItem.
     */
    private void paintEquipment(Graphics g) {
        int panelX;
        int panelY;
        int yPos;
        int xPos;

        panelX = (getWidth() - gameContext.panelImage.getWidth()) / 2;

        panelY = (getHeight() - gameContext.panelImage.getHeight()) / 2;

        g.drawImage(gameContext.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

        yPos = panelY - (suitcaseTitleImage.getHeight() / 2);

        if (yPos < 2) {
            yPos = 2;
        }

        g.drawImage(suitcaseTitleImage, (getWidth() - suitcaseTitleImage.getWidth()) / 2, yPos, Graphics.TOP | Graphics.LEFT);

        // Up and down arrows appear only when there is more than one kind to step through.
        if (petState.countOwnedItemKinds() > 1) {
            g.drawImage(arrowsImage, (getWidth() - arrowsImage.getWidth()) / 2, (panelY + gameContext.panelImage.getHeight()) - arrowsImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }

        yPos = panelY + 20;

        xPos = panelX + 15;

        if (petState.countOwnedItemKinds() > 0) {
            // Converts the owned position into the catalogue index shared by itemImages and
            // getItemCount.
            int itemIndex = petState.getOwnedItemIndex(selectedIndex);

            selectedItem = petState.getOwnedItem(selectedIndex);

            Image itemImage = (Image) itemImages.elementAt(itemIndex);

            // Centred in the slot: a 40-pixel-wide picture is offset (52 - 40) / 2 = 6 pixels.
            g.drawImage(itemImage, xPos + ((itemSlotWidth - itemImage.getWidth()) / 2), yPos + ((itemSlotHeight - itemImage.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

            // The name column starts 10 pixels right of the slot and wraps to the panel width less
            // the slot and 40 pixels of margin.
            String[] lines = StringUtil.split("\n", gameContext.outlineFont.wrap(selectedItem.name, gameContext.panelImage.getWidth() - 40 - itemSlotWidth));

            // Places the name so a single line is vertically centred in the slot; longer names run
            // downward from there.
            yPos = yPos + ((itemSlotHeight - gameContext.outlineFont.lineHeight) / 2);

            for (int i = 0; i < lines.length; i++) {
                gameContext.outlineFont.drawText(g, lines[i], xPos + itemSlotWidth + 10, yPos);

                yPos = yPos + gameContext.outlineFont.lineHeight;
            }

            // Description starts below the item slot
            yPos = panelY + 20 + itemSlotHeight + 10;

            // The description wraps to the panel width less 30, the same margins as the help text.
            lines = StringUtil.split("\n", gameContext.outlineFont.wrap(selectedItem.description, gameContext.panelImage.getWidth() - 30));

            for (int i = 0; i < lines.length; i++) {
                gameContext.outlineFont.drawText(g, lines[i], xPos, yPos);

                yPos = yPos + gameContext.outlineFont.lineHeight;
            }

            // Quantity and the Use key appear only for usable items and are hidden while the
            // dialog is open.
            if (!confirmingUse && selectedItem.usable) {
                yPos = yPos + (gameContext.outlineFont.lineHeight / 2);

                gameContext.outlineFont.drawText(g, "Quantity: " + petState.getItemCount(itemIndex), xPos, yPos);

                gameContext.drawTextRight(g, this, "Use");
            }
        } else {
            // With nothing owned selectedItem is cleared, so the right key cannot open a Use
            // prompt.
            selectedItem = null;

            String tmpStr = "You don't have any equipment.";

            gameContext.outlineFont.drawText(g, tmpStr, (getWidth() - gameContext.outlineFont.textWidth(tmpStr)) / 2, (getHeight() - gameContext.outlineFont.lineHeight) / 2);
        }

        // The overlay uses this canvas's own game_panel image and covers the item view.
        if (confirmingUse) {
            panelX = (getWidth() - gamePanelImage.getWidth()) / 2;

            panelY = (getHeight() - gamePanelImage.getHeight()) / 2;

            g.drawImage(gamePanelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

            String tmpStr = "";

            // The result message is checked first; it has only OK, handled by the right key.
            if (usedMessageShown) {
                tmpStr = lastUsedName + " has been used!";

                gameContext.drawTextRight(g, this, "OK");
            } else if (confirmingUse) {
                tmpStr = "Are you sure you want to use " + selectedItem.name + "?";

                gameContext.drawTextLeft(g, this, "No");

                gameContext.drawTextRight(g, this, "Yes");
            }

            // Dialog text wraps at 130 pixels and is centred as a block, each line lineHeight + 3
            // below the last.
            String[] lines = StringUtil.split("\n", gameContext.outlineFont.wrap(tmpStr, 130));

            yPos = (getHeight() - (lines.length * (gameContext.outlineFont.lineHeight + 3))) / 2;

            for (int i = 0; i < lines.length; i++) {
                gameContext.outlineFont.drawText(g, lines[i], (getWidth() - gameContext.outlineFont.textWidth(lines[i])) / 2, yPos);

                yPos = yPos + gameContext.outlineFont.lineHeight + 3;
            }
        } else {
            // Without the dialog, the left key is Back to the status view.
            gameContext.drawTextLeft(g, this, "Back");
        }
    }

    public final void keyPressed(int keyCode) {
        // Left soft key: -6, or -21/21 with the alternate key codes
        if ((!gameContext.isSoftKeyLayout && keyCode == -6) || (gameContext.isSoftKeyLayout && (keyCode == -21 || keyCode == 21))) {
            // The left key backs out: it closes the dialog (No, or after a result), else leaves
            // equipment for the status view, else returns to the midlet's menu.
            if (confirmingUse) {
                confirmingUse = false;

                usedMessageShown = false;
            } else {
                if (showingDetail) {
                    showingDetail = false;
                } else {
                    midlet.openMenu();
                }
            }

            repaint();

            serviceRepaints();
        // Right soft key: -7, or -22/22 with the alternate key codes
        } else if ((!gameContext.isSoftKeyLayout && keyCode == -7) || (gameContext.isSoftKeyLayout && (keyCode == -22 || keyCode == 22))) {
            // On the status view the right key opens equipment; inside it, it steps the dialog:
            // Use opens the prompt, Yes uses the item and shows the result, OK closes it.
            if (!showingDetail) {
                // Equipment is there for born pets only, as its label
                showingDetail = petState.isBorn();

                // The owned kinds may have changed since the last visit: start at the first
                selectedIndex = 0;
            } else {
                // The result is acknowledged before the prompt is tested, because both flags stay
                // set while the result shows.
                if (usedMessageShown) {
                    usedMessageShown = false;

                    confirmingUse = false;
                } else if (confirmingUse) {
                    // Yes: the name is kept for the result message before useOwnedItem runs, so it
                    // is unaffected by what the next paint stores in selectedItem.
                    gameContext.playSound("chime_up");

                    usedMessageShown = true;

                    lastUsedName = selectedItem.name;

                    // A zero result sends the selection back to the first owned kind; any other
                    // result keeps the position.
                    if (petState.useOwnedItem(selectedIndex) == 0) {
                        selectedIndex = 0;
                    }
                } else {
                    // The prompt opens only for a usable item that the last paint drew.
                    if (selectedItem != null && selectedItem.usable) {
                        confirmingUse = true;
                    }
                }
            }

            repaint();

            serviceRepaints();
        } else {
            // Arrow keys act in every state, including the status view and an open dialog, and
            // play a click each time.
            keyCode = getGameAction(keyCode);

            if (keyCode == Canvas.UP || keyCode == Canvas.LEFT) {
                gameContext.playSound("click");

                selectedIndex--;

                // Wraps to the last kind: with 3 kinds, 0 goes to -1 and then 2. With no kinds it
                // stays at -1, which paintEquipment never reads because it needs at least one
                // kind.
                if (selectedIndex < 0) {
                    selectedIndex = petState.countOwnedItemKinds() - 1;
                }
            } else if (keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT) {
                gameContext.playSound("click");

                selectedIndex++;

                // Wraps past the last kind to 0; with no kinds both -1 and 0 step to 0.
                if (selectedIndex >= petState.countOwnedItemKinds()) {
                    selectedIndex = 0;
                }
            }

            repaint();

            serviceRepaints();
        }
    }
}
