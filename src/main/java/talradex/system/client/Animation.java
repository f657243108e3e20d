package talradex.system.client;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite packs and their frame animations. A pack is /sprite/&lt;pack&gt;.png, the frames, with
 * /sprite/&lt;pack&gt;.dat: an entry count (short), then per entry its name (UTF) and frame count
 * (byte), and per frame its region x, y, w, h and its draw offset dx, dy (shorts).
 */
public final class Animation {
    /**
     * Pack name to the frames image of the pack.
     */
    public static Hashtable cache = new Hashtable();

    /**
     * Pack name to the animations of the pack; a pack listed here is not read again.
     */
    public static Hashtable namedCache = new Hashtable();

    /**
     * Entry name to its animation, over every loaded pack.
     */
    public static Hashtable entries = new Hashtable();

    Image sheet;

    /**
     * Per frame: x, y, w, h of its region in the sheet, then dx, dy from the draw point.
     */
    short[][] frames;

    public int frameIndex;

    public int frameCount;

    /**
     * Draws the frames mirrored around the draw point.
     */
    public boolean flipped;

    public int offset;

    /**
     * sheet stands in for the pack's own image when it is given; reload reads a loaded pack
     * again. The last value is not used here.
     */
    public static void load(String pack, Image sheet, boolean reload, byte unused) {
        if (!reload && namedCache.containsKey(pack)) {
            return;
        }
        try {
            if (sheet == null) {
                sheet = Image.createImage("/sprite/" + pack + ".png");
            }
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/sprite/" + pack + ".dat"));
            Animation[] animations = new Animation[in.readShort()];
            for (int i = 0; i < animations.length; i++) {
                Animation animation = animations[i] = new Animation();
                String name = in.readUTF();
                animation.sheet = sheet;
                animation.frameCount = in.readByte();
                animation.frames = new short[animation.frameCount][6];
                for (int frame = 0; frame < animation.frameCount; frame++) {
                    for (int value = 0; value < 6; value++) {
                        animation.frames[frame][value] = in.readShort();
                    }
                }
                entries.put(name, animation);
            }
            in.close();
            cache.put(pack, sheet);
            namedCache.put(pack, animations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no loaded pack has the entry. The flag is not used here.
     */
    public static Animation find(String name, boolean unused) {
        return (Animation) entries.get(name);
    }

    /**
     * Images already taken with getImage, and animations still held by callers, stay usable.
     */
    public static void clearAll() {
        cache.clear();
        namedCache.clear();
        entries.clear();
    }

    /**
     * The current frame as an image of its own, never mirrored.
     */
    public final Image getImage() {
        short[] frame = frames[frameIndex];
        return Image.createImage(sheet, frame[0], frame[1], frame[2], frame[3], Sprite.TRANS_NONE);
    }

    public final void drawAt(int x, int y, Graphics g) {
        short[] frame = frames[frameIndex];
        if (flipped) {
            g.drawRegion(sheet, frame[0], frame[1], frame[2], frame[3], Sprite.TRANS_MIRROR,
                    x - frame[4] - frame[2], y + frame[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(sheet, frame[0], frame[1], frame[2], frame[3], Sprite.TRANS_NONE,
                    x + frame[4], y + frame[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Steps to the next frame, from the last back to the first.
     */
    public final void advance() {
        frameIndex = (frameIndex + 1) % frameCount;
    }

    /**
     * The unmirrored frame's left, right, top and bottom edges relative to the draw point.
     */
    public final int[] layoutFor(int frame) {
        short[] values = frames[frame];
        return new int[] {values[4], values[4] + values[2], values[5], values[5] + values[3]};
    }
}
