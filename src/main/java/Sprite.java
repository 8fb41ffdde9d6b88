import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation of the pet, read from its folder: path + "/sprite.txt" holds one line,
 * "frames,delay in ms,horizontal anchor (left|hcenter|right),vertical anchor (top|vcenter|bottom)",
 * and the frames are path + "/0.png", path + "/1.png" and so on.
 */
public final class Sprite {

    private GameAssets assets;
    private String path;

    private Image[] frames = null;
    private int frameDelay = 250;
    private int horizontalAnchor = Graphics.HCENTER;
    private int verticalAnchor = Graphics.VCENTER;

    private int currentFrame = 0;
    private long animationStart = -1;

    public Sprite(GameAssets assets, String path) {
        this.assets = assets;
        this.path = path;
    }

    /**
     * The first line needs four comma-separated fields; a missing field or a bad number throws. An
     * anchor word other than those named leaves the anchor as it was.
     */
    public final void load() {
        String[] info = StringUtil.split(",", assets.readTextLines(path + "/sprite.txt")[0].trim());
        frameDelay = Integer.parseInt(info[1].trim());
        if (info[2].trim().equals("left")) horizontalAnchor = Graphics.LEFT;
        else if (info[2].trim().equals("right")) horizontalAnchor = Graphics.RIGHT;
        if (info[3].trim().equals("top")) verticalAnchor = Graphics.TOP;
        else if (info[3].trim().equals("bottom")) verticalAnchor = Graphics.BOTTOM;

        Image[] loaded = new Image[Integer.parseInt(info[0].trim())];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = GameAssets.loadImage(path + "/" + i + ".png");
        }
        currentFrame = 0;
        // frames is set only after the loop, so the old set (or null) stays until every image is
        // read.
        frames = loaded;
    }

    public final void release() {
        frames = null;
        // With no start time, update leaves the frame alone until startAnimation is called again.
        animationStart = -1;
    }

    public final void startAnimation() {
        animationStart = System.currentTimeMillis();
    }

    // Moves to the frame the clock has reached since the animation started.
    public final void update() {
        if (frames != null && animationStart >= 0) {
            // Delay 250, 4 frames, 1300 ms in: 1300 / 250 = 5, and 5 % 4 gives frame 1.
            currentFrame = (int) ((System.currentTimeMillis() - animationStart) / frameDelay) % frames.length;
        }
    }

    public final Image getCurrentFrame() {
        // Null before load and after release.
        update();
        return (frames == null) ? null : frames[currentFrame];
    }

    public final int getHorizontalAnchor() {
        return horizontalAnchor;
    }

    public final int getVerticalAnchor() {
        return verticalAnchor;
    }
}
