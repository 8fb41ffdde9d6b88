import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the Shop items for sale
 */
public final class ShopCanvas extends Canvas {

    // Mobile pet application
    private MobilePet midlet = null;

    // Resources required for this Canvas
    private GameAssets resources = null;

    // Pet profile
    private Pet profile = null;

    // Item slot dimensions
    private int itemSlotWidth = 52;
    /**
     * Square area the item image is centred in; the name is wrapped to its right and the
     * description starts 10 pixels below it.
     */
    private int itemSlotHeight = 52;

    // Shop header
    private Image titleImage;

    // Popup panel
    private Image panelImage;

    // Money image
    private Image moneyImage;

    // Up Down arrows
    private Image arrowsImage;

    // Sold out image
    private Image soldOutImage;

    // List of item images
    private Vector itemImages;

    // Current item being viewed
    private int itemIndex = 0;

    // Current shop item
    private ShopItem currentItem = null;

    // Confirming that they want to purchase
    private boolean confirming = false;

    // Successfully purchased
    private boolean purchased = false;


    /**
     * Constructor
     */
    public ShopCanvas(MobilePet midlet, Pet profile,
            GameAssets resources) {

        System.out.println("Constructing " + this.getClass().getName());

        // Turn on full screen mode
        setFullScreenMode(true);

        // Set reference to the midlet
        this.midlet = midlet;
        this.profile = profile;
        this.resources = resources;
    }


    /**
     * Loads the canvas resources
     */
    public final void loadResources() {
        // Load the shop header image
        titleImage = GameAssets.loadImage("/shop/title.png");

        // Load the shop panel image
        panelImage = GameAssets.loadImage("/game_panel.png");

        // Load the money image
        moneyImage = GameAssets.loadImage("/money.png");

        // Load the up down arrows
        arrowsImage = GameAssets.loadImage("/arrows.png");

        // Load the sold out image
        soldOutImage = GameAssets.loadImage("/shop/soldout.png");

        // Load the shop item images
        itemImages = new Vector();

        // Image file i must belong to element i of resources.items, since itemIndex selects both.
        for (int i = 0; i < resources.items.size(); i++) {
            itemImages.addElement(GameAssets.loadImage("/shop/item" + i + ".png"));
        }

        // Select the first item
        itemIndex = 0;
        // Requires at least one shop item; elementAt(0) on an empty Vector throws.
        currentItem = (ShopItem) resources.items.elementAt(itemIndex);
    }


    /**
     * Removes the canvas resources
     */
    public final void purgeResources() {
        // Remove references to the resources
        titleImage = null;
        // currentItem and itemIndex are kept, but loadResources resets them to the first item.
        itemImages = null;
        panelImage = null;
        moneyImage = null;
        arrowsImage = null;
        soldOutImage = null;

        // Garbage collect if enabled
        if (resources.runGc) {
            System.gc();
        }
    }


    /**
     * Returns whether the canvas resources are currently not loaded
     */
    public final boolean isPurged() {
        // Just check the status of part of the resources
        if (titleImage == null) {
            // titleImage is loaded and cleared with the rest, so it stands for the whole set.
            return true;
        } else {
            return false;
        }
    }


    /**
     * Draws the background and shop image to the screen
     *
     * @param g Graphics object to draw to
     */
    public final void paint(Graphics g) {
        g.drawImage(resources.backgroundImage, 0, 0, Graphics.TOP
                | Graphics.LEFT);

        // Calculate the panel coordinates
        int x = (getWidth() - resources.panelImage.getWidth()) / 2;
        int y = (getHeight() - resources.panelImage.getHeight()) / 2;

        // Show the popup panel
        g.drawImage(resources.panelImage, x, y, Graphics.TOP
                | Graphics.LEFT);

        // Draw the game title
        int titleY = y - titleImage.getHeight() / 2;

        // The title straddles the top edge of the panel, but never comes closer than 2 pixels to
        // the top of the screen.
        if (titleY < 2) {
            titleY = 2;
        }

        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, titleY, Graphics.TOP
                | Graphics.LEFT);

        // Draw the up down arrows
        g.drawImage(arrowsImage, (getWidth() - arrowsImage.getWidth()) / 2, y + resources.panelImage.getHeight() - arrowsImage.getHeight() + 2, Graphics.TOP
                | Graphics.LEFT);

        // Draw the item image
        y += 20;
        // Item content starts 20 pixels down and 15 in from the panel corner.
        x += 15;

        // Get the item image
        Image itemImage = (Image) itemImages.elementAt(itemIndex);

        // Display the item image
        g.drawImage(itemImage, x + (itemSlotWidth - itemImage.getWidth()) / 2, y + (itemSlotHeight - itemImage.getHeight()) / 2, Graphics.TOP
                | Graphics.LEFT);

        // Is this item sold out
        if (profile.getItemCount(itemIndex) > 0 && !currentItem.multiple) {
            // Sold out means an item that can be bought only once and is already owned.
            g.drawImage(soldOutImage, x, y, Graphics.TOP
                    | Graphics.LEFT);
        }

        // Wrap the item name to the right of the item image
        String[] split = StringUtil.split("\n", resources.outlineFont.wrap(currentItem.name, (resources.panelImage.getWidth() - 40) - itemSlotWidth));

        // The first name line is vertically centred in the slot; further wrapped lines run down
        // from there.
        int itemY = y + (itemSlotHeight - resources.outlineFont.lineHeight) / 2;

        for (int i = 0; i < split.length; i++) {
            resources.outlineFont.drawText(g, split[i], x + itemSlotWidth + 10, itemY);
            itemY += resources.outlineFont.lineHeight;
        }

        // Output the description
        int statY = y + (itemSlotHeight + 10);

        // Output each line of the description
        split = StringUtil.split("\n", resources.outlineFont.wrap(currentItem.description, resources.panelImage.getWidth() - 30));

        for (int j = 0; j < split.length; j++) {
            resources.outlineFont.drawText(g, split[j], x, statY);
            statY += resources.outlineFont.lineHeight;
        }

        // Space the price
        statY += resources.outlineFont.lineHeight / 2;

        // Output the price
        resources.outlineFont.drawText(g, "Cost    " + currentItem.price + "   (you have " + profile.getItemCount(itemIndex) + ")", x, statY);
        // The spaces after Cost leave room for the money icon drawn at the width of "Cost "; "You
        // Have" below uses the same spacing.
        g.drawImage(moneyImage, x + resources.outlineFont.textWidth("Cost "), statY - 2, Graphics.TOP
                | Graphics.LEFT);

        statY += resources.outlineFont.lineHeight;

        // Output how much money they have
        resources.outlineFont.drawText(g, "You Have    " + profile.money, x, statY);
        g.drawImage(moneyImage, x + resources.outlineFont.textWidth("You Have "), statY - 2, Graphics.TOP
                | Graphics.LEFT);

        // Are they confirming they want to purchase
        if (confirming || purchased) {

            // Draw the popup panel
            x = (getWidth() - panelImage.getWidth()) / 2;
            y = (getHeight() - panelImage.getHeight()) / 2;
            g.drawImage(panelImage, x, y, Graphics.TOP
                    | Graphics.LEFT);

            // Set the confirmation text
            String confirmationText = "";

            // Show Yes No Buttons
            if (purchased) {
                confirmationText = "Thank You!\n"
                        + currentItem.name + " has been added to your "
                        + "equipment.\n\nTo view your equipment select 'Pet Info' from the main menu then select "
                        + "'Equipment'.";

                resources.drawTextRight(g, this, "OK");
            } else if (confirming) {
                confirmationText = "Are you sure you want to buy "
                        + currentItem.name
                        + " for "
                        + currentItem.price
                        + "?";

                // Show Yes No Buttons
                resources.drawTextLeft(g, this, "No");
                resources.drawTextRight(g, this, "Yes");
            }

            // Wrap the confirmation text and centre it on the screen
            split = StringUtil.split("\n", resources.outlineFont.wrap(confirmationText, 130));
            // Centres the whole text block vertically, using line height plus 3 pixels per line.
            y = (getHeight() - (split.length * (resources.outlineFont.lineHeight + 3))) / 2;

            for (int i = 0; i < split.length; i++) {
                resources.outlineFont.drawText(g, split[i], (getWidth() - resources.outlineFont.textWidth(split[i])) / 2, y);
                y += resources.outlineFont.lineHeight + 3;
            }
        } else {
            // Output the callback text
            resources.drawTextLeft(g, this, "Back");

            // Prompt to purchase
            if (profile.money >= currentItem.price
                    && (currentItem.multiple
                    || (profile.getItemCount(itemIndex) == 0
                    && !currentItem.multiple))) {
                // Same rule keyPressed uses to enter confirmation: enough money, and either a
                // multiple item or one not owned yet.
                resources.drawTextRight(g, this, "Buy!");
            }
        }
    }


    /**
     * Event handler for the shop, waits for soft key presses
     *
     * @param keyCode Code of the key that was pressed
     */
    public final void keyPressed(int keyCode) {
        // Return to the previous canvas
        if ((!resources.isSoftKeyLayout && keyCode == -6)
                || (resources.isSoftKeyLayout
                && (keyCode == -21 || keyCode == 21))) {

            // Are they being asked if theys want to purchase?
            if (confirming) {
                // Cancels the popup, including the thank-you popup, because confirming stays true
                // after a purchase; otherwise the key leaves the shop.
                confirming = false;
                purchased = false;
            } else {
                midlet.openMenu();
            }

            // Force a repaint
            repaint();
            serviceRepaints();
            return;
        }

        // Buy the item
        if ((!resources.isSoftKeyLayout && keyCode == -7)
                || (resources.isSoftKeyLayout
                && (keyCode == -22 || keyCode == 22))) {

            // Are they being asked if theys want to purchase?
            if (purchased) {
                // The right soft key steps through three stages: Buy opens confirmation, Yes buys,
                // and OK closes the thank-you popup.
                purchased = false;
                confirming = false;
            } else if (confirming) {
                // Play the cash register sound
                resources.playSound("cashreg");

                // Set the flag
                purchased = true;

                // Purchase the item
                profile.buyItem(itemIndex, currentItem.price);
            } else if (profile.money >= currentItem.price
                    && (currentItem.multiple
                    || (profile.getItemCount(itemIndex) == 0
                    && !currentItem.multiple))) {
                confirming = true;
            }

            // Force a repaint
            repaint();
            serviceRepaints();
            return;
        }

        // Scroll through the available items
        int action = getGameAction(keyCode);

        // Show the previous item
        if ((action == Canvas.LEFT || action == Canvas.UP)
                && (!confirming && !purchased)) {
            // Show the previous item
            itemIndex = (itemIndex == 0) ? resources.items.size() - 1 : itemIndex - 1;
            // Wraps from the first item to the last; browsing is blocked while a popup is up.
            currentItem = (ShopItem) resources.items.elementAt(itemIndex);

        } // Show the next item
        else if ((action == Canvas.RIGHT || action == Canvas.DOWN)
                && (!confirming && !purchased)) {
            // Show the next item
            itemIndex = (itemIndex == resources.items.size() - 1) ? 0 : itemIndex + 1;
            currentItem = (ShopItem) resources.items.elementAt(itemIndex);
        }

        // Force a repaint
        repaint();
        // Repaints after every key, even ignored ones, because there is no animation thread;
        // serviceRepaints draws before returning.
        serviceRepaints();
    }
}
