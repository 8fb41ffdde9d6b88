/**
 * An item of the store room, as read from /shop/items.txt.
 */
public final class ShopItem {

    /**
     * Public fields: any code may change the name, price or flags after the item is read.
     */
    public String name;
    public String description;
    public int price;

    // True for "multiple" items: they can be bought again and again; the others sell out once owned.
    public boolean multiple;

    // True when the item can be used from the equipment screen.
    public boolean usable;

    // Effects of using the item, in percent of a full meter.
    public int healthBoost = 0;
    public int strengthBoost = 0;
    public int bladderBoost = 0;
    public int happinessBoost = 0;
    public int hungerReduction = 0;

    /**
     * Effects start at zero; setEffects fills them for items that have any.
     */
    public ShopItem(String name, String description, int price, boolean multiple, boolean usable) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.multiple = multiple;
        this.usable = usable;
    }

    /**
     * Overwrites all five effects at once; values are stored as given, with no range check.
     */
    public final void setEffects(int healthBoost, int strengthBoost, int bladderBoost, int happinessBoost, int hungerReduction) {
        this.healthBoost = healthBoost;
        this.strengthBoost = strengthBoost;
        this.bladderBoost = bladderBoost;
        this.happinessBoost = happinessBoost;
        this.hungerReduction = hungerReduction;
    }
}
