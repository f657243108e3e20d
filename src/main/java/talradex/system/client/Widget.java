/*
 * Abstract base for screen widgets. It holds position, size and cell size, routes key and pointer
 * input, and offers static border-drawing helpers. Widgets form a chain through parent: once a
 * parent is attached, keyPressed and pointerPressed hand the event upward, so only the last widget
 * in the chain handles input, through the listener or the subclass hooks onKey and handlePointer.
 * A static initializer loads the frame art once and keeps only the two line images.
 */
package talradex.system.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    /**
     * Shared padding of 6 pixels; only offsetY is exposed, through getOffsetY.
     */
    protected static int offsetX = 6;
    protected int posX;
    protected static int offsetY = 6;
    public static Image hlineImage;
    public static Image wlineImage;
    protected int posY;
    protected int width;
    protected int height;
    protected int halfWidth;
    protected int halfHeight;
    /**
     * Cell size starts at 12 by 12; setSize may widen cellWidth or heighten cellHeight to match
     * the screen shape.
     */
    protected int cellWidth = 12;
    protected int cellHeight = 12;
    /**
     * Consulted only on the widget that has no parent.
     */
    WidgetListener listener;
    byte leftKeyCode;
    byte rightKeyCode;
    /**
     * Next widget up the chain; while set, input goes to it and render continues into it.
     */
    Widget parent;
    /**
     * Forces paint on the next render even when a parent is attached; render clears it.
     */
    boolean dirty;
    /**
     * Last non-zero key seen by isRepeatKey, with the time it was first recorded and the time of
     * the last repeat.
     */
    int lastKey;
    long lastKeyTime;
    long lastRepeatTime;
    long repeatDelay;
    /**
     * Shared by all widgets: each drawBlinkBorder call advances it and it wraps at 30, so every
     * blinking border shares one phase.
     */
    public static int blinkCounter;

    /**
     * Both key codes read -1 (no such key) until setKeyCodes is called.
     */
    public Widget() {
        this.leftKeyCode = -1;
        this.rightKeyCode = -1;
    }


    /**
     * At most one adjustment runs, since both compare the same sizes; a square size keeps the 12
     * by 12 cell. Example: 240 by 320 gives halfHeight 160, 160/12 = 13 cells, so cellWidth
     * becomes 240/13 = 18.
     */
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.halfWidth = width >> 1;
        this.halfHeight = height >> 1;

        if (height > width) {
            // The divisor is 0 when halfHeight is below cellHeight, so a portrait height under 24
            // with the default cell throws ArithmeticException; the landscape branch has the same
            // limit on width.
            this.cellWidth = this.width / (this.halfHeight / this.cellHeight);
        }

        if (width > height) {
            this.cellHeight = this.height / (this.halfWidth / this.cellWidth);
        }

        this.halfWidth = 0;
    }


    public final void setPos(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }


    public final int getHeight() {
        return this.height;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }


    public final byte getLeftKeyCode() {
        return this.leftKeyCode;
    }


    public final byte getRightKeyCode() {
        return this.rightKeyCode;
    }


    /**
     * Pass 0 when no key is down to reset the tracking. A new key is recorded and reports false;
     * the same key reports true only within 300 ms of when it was recorded. Example: key 5 at 1000
     * ms gives false, at 1200 ms true, at 1400 ms false.
     */
    protected final boolean isRepeatKey(final int key) {
        if (key == 0) {
            if (this.lastKey != 0) {
                this.lastKey = 0;
            }
        } else if (this.lastKey != 0 && this.lastKey == key) {
            final long currentTimeMillis;
            if ((currentTimeMillis = System.currentTimeMillis()) - this.lastKeyTime < 300L) {
                return true;
            }
            // Past the 300 ms window, lastRepeatTime moves forward only once repeatDelay has
            // passed since the previous repeat.
            if (currentTimeMillis - this.lastRepeatTime >= this.repeatDelay) {
                this.lastRepeatTime = currentTimeMillis;
            }
        } else {
            this.lastKey = key;
            this.lastKeyTime = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Only the last widget in the chain acts on a key. With a listener there, codes 25, 64 and 16
     * go to onSelect, onLeftKey and onRightKey; every other code, and every code when no listener
     * is set, goes to onKey.
     */
    public final void keyPressed(final int key) {
        if (this.parent != null) {
            this.parent.keyPressed(key);
            return;
        }
        if (this.listener != null) {
            if (key == 25) {
                this.listener.onSelect(this);
                return;
            }
            if (key == 64) {
                this.listener.onLeftKey(this);
                return;
            }
            if (key == 16) {
                this.listener.onRightKey(this);
                return;
            }
        }
        this.onKey(key);
    }


    public final void setListener(final WidgetListener listener) {
        this.listener = listener;
    }


    public final void setKeyCodes(final byte leftKeyCode, final byte rightKeyCode) {
        this.leftKeyCode = leftKeyCode;
        this.rightKeyCode = rightKeyCode;
    }


    public final void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }


    /**
     * Appends at the top of the chain instead of replacing: A.attach(B) then A.attach(C) calls
     * B.attach(C), giving A to B to C. Each widget passed through is marked dirty.
     */
    public final void attach(final Widget parent) {
        this.dirty = true;
        if (this.parent != null) {
            this.parent.attach(parent);
            return;
        }
        this.parent = parent;
    }


    /**
     * Paints when dirty, and always when last in the chain, then recurses upward, so a parent is
     * drawn over its child.
     */
    public final void render(final Graphics graphics) {
        if (this.dirty || this.parent == null) {
            this.paint(graphics);
            this.dirty = false;
        }
        if (this.parent != null) {
            this.parent.render(graphics);
        }
    }


    public abstract void paint(final Graphics g);


    public abstract void onKey(final int key);


    public abstract void update();


    /**
     * Returns whatever the last widget in the chain returns from handlePointer; no other widget
     * sees the point.
     */
    public final boolean pointerPressed(final int x, final int y) {
        if (this.parent != null) {
            return this.parent.pointerPressed(x, y);
        }
        return this.handlePointer(x, y);
    }


    public abstract boolean handlePointer(final int x, final int y);

    static {
        // Loads the kuang2 set and looks up its frames, keeping only the hline and wline images.
        // It then drops kuang2 from both Animation caches. An exception is printed and swallowed,
        // so the two images can stay null.
        try {
            Animation.load("kuang2", null, false, (byte) 0);
            Animation.find("topbar", false).getImage();
            Animation.find("bottombar", false).getImage();
            Animation.find("topleft", false).getImage();
            Animation.find("topright", false).getImage();
            Animation.find("bottomleft", false).getImage();
            Animation.find("bottomright", false).getImage();
            Widget.hlineImage = Animation.find("hline", false).getImage();
            Widget.wlineImage = Animation.find("wline", false).getImage();
            Animation.find("barbg", false).getImage();
            Animation.namedCache.remove("kuang2");
            Animation.cache.remove("kuang2");
        } catch (Exception error) {
            error.printStackTrace();
        }
        Widget.blinkCounter = 0;
    }

    /**
     * Three nested rounded rectangles, each inset one pixel, give a one-pixel outline and ring
     * around the filled body. The clip is left set to the frame.
     */
    public static void drawRoundFrame(final int x, final int y, final int w, final int h, final Graphics graphics) {
        final int outlineColor = 15627395;
        final int ringColor = 16102586;
        final int fillColor = 16777215;
        graphics.setClip(x, y, w, h);
        graphics.setColor(outlineColor);
        graphics.fillRoundRect(x, y, w, h, 12, 12);
        graphics.setColor(ringColor);
        graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 12, 12);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 12, 12);
    }

    /**
     * Calls 1 to 15 of each cycle use the first fill and calls 16 to 30 the second; at 30 the
     * counter resets to 0, giving a 30-call cycle. Drawing two blinking borders per frame halves
     * the period.
     */
    public static void drawBlinkBorder(final int x, final int y, final int w, final int h, final Graphics graphics) {
        final int outlineColor = 15627395;
        final int ringColor = 14151156;
        int fillColor;
        if (++Widget.blinkCounter <= 15) {
            fillColor = 16777215;
        } else {
            if (Widget.blinkCounter >= 30) {
                Widget.blinkCounter = 0;
            }
            fillColor = 15365250;
        }
        drawColorBorder(outlineColor, ringColor, fillColor, x, y, w, h, graphics);
    }

    /**
     * Same pixel layout as drawColorBorder with fixed colors, except that the inner spans of rows
     * y+2, y+3, y+h-4 and y+h-3 take the outline color. The clip is left set to the frame.
     */
    public static void drawPlainBorder(final int x, final int y, final int w, final int h, final Graphics graphics) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(15627395);
        graphics.drawLine(x + 5, y, x + w - 6, y);
        graphics.drawLine(x + 3, y + 1, x + 4, y + 1);
        graphics.drawLine(x + w - 4, y + 1, x + w - 5, y + 1);
        graphics.setColor(11131111);
        graphics.drawLine(x + 5, y + 1, x + w - 6, y + 1);
        graphics.setColor(15627395);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
        graphics.drawLine(x + w - 3, y + 2, x + w - 3, y + 2);
        graphics.setColor(11131111);
        graphics.drawLine(x + 3, y + 2, x + 4, y + 2);
        graphics.drawLine(x + w - 4, y + 2, x + w - 5, y + 2);
        graphics.setColor(15627395);
        graphics.drawLine(x + 5, y + 2, x + w - 6, y + 2);
        graphics.setColor(15627395);
        graphics.drawLine(x + 1, y + 3, x + 1, y + 3);
        graphics.drawLine(x + w - 2, y + 3, x + w - 2, y + 3);
        graphics.setColor(11131111);
        graphics.drawLine(x + 2, y + 3, x + 2, y + 3);
        graphics.drawLine(x + w - 3, y + 3, x + w - 3, y + 3);
        graphics.setColor(15627395);
        graphics.drawLine(x + 3, y + 3, x + w - 4, y + 3);
        graphics.setColor(15627395);
        graphics.drawLine(x, y + 4, x, y + h - 5);
        graphics.drawLine(x + w - 1, y + 4, x + w - 1, y + h - 5);
        graphics.setColor(11131111);
        graphics.drawLine(x + 1, y + 4, x + 1, y + h - 4);
        graphics.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 5);
        graphics.setColor(15365250);
        graphics.fillRect(x + 2, y + 4, w - 4, h - 8);
        graphics.setColor(15627395);
        graphics.drawLine(x + 1, y + h - 4, x + 1, y + h - 4);
        graphics.drawLine(x + w - 2, y + h - 4, x + w - 2, y + h - 4);
        graphics.setColor(11131111);
        graphics.drawLine(x + 2, y + h - 4, x + 2, y + h - 4);
        graphics.drawLine(x + w - 3, y + h - 4, x + w - 3, y + h - 4);
        graphics.setColor(15627395);
        graphics.drawLine(x + 3, y + h - 4, x + w - 4, y + h - 4);
        graphics.setColor(15627395);
        graphics.drawLine(x + 2, y + h - 3, x + 2, y + h - 3);
        graphics.drawLine(x + w - 3, y + h - 3, x + w - 3, y + h - 3);
        graphics.setColor(11131111);
        graphics.drawLine(x + 3, y + h - 3, x + 4, y + h - 3);
        graphics.drawLine(x + w - 4, y + h - 3, x + w - 5, y + h - 3);
        graphics.setColor(15627395);
        graphics.drawLine(x + 5, y + h - 3, x + w - 6, y + h - 3);
        graphics.drawLine(x + 3, y + h - 2, x + 4, y + h - 2);
        graphics.drawLine(x + w - 4, y + h - 2, x + w - 5, y + h - 2);
        graphics.setColor(11131111);
        graphics.drawLine(x + 5, y + h - 2, x + w - 6, y + h - 2);
        graphics.setColor(15627395);
        graphics.drawLine(x + 5, y + h - 1, x + w - 6, y + h - 1);
    }

    /**
     * The clip is left set to the frame.
     */
    public static void drawColorBorder(final int outlineColor, final int ringColor, final int fillColor, final int x, final int y, final int w, final int h, final Graphics graphics) {
        // Corners are cut in steps over four rows, with the outline outermost, the ring one pixel
        // in and fillColor inside. The body is one fillRect of w-4 by h-8 at (x+2, y+4); for w 20
        // and h 16, the top edge spans x+5 to x+14 and the body is 16 by 8.
        graphics.setClip(x, y, w, h);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 5, y, x + w - 6, y);
        graphics.drawLine(x + 3, y + 1, x + 4, y + 1);
        graphics.drawLine(x + w - 4, y + 1, x + w - 5, y + 1);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 5, y + 1, x + w - 6, y + 1);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
        graphics.drawLine(x + w - 3, y + 2, x + w - 3, y + 2);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 3, y + 2, x + 4, y + 2);
        graphics.drawLine(x + w - 4, y + 2, x + w - 5, y + 2);
        graphics.setColor(fillColor);
        graphics.drawLine(x + 5, y + 2, x + w - 6, y + 2);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 1, y + 3, x + 1, y + 3);
        graphics.drawLine(x + w - 2, y + 3, x + w - 2, y + 3);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 2, y + 3, x + 2, y + 3);
        graphics.drawLine(x + w - 3, y + 3, x + w - 3, y + 3);
        graphics.setColor(fillColor);
        graphics.drawLine(x + 3, y + 3, x + w - 4, y + 3);
        graphics.setColor(outlineColor);
        graphics.drawLine(x, y + 4, x, y + h - 5);
        graphics.drawLine(x + w - 1, y + 4, x + w - 1, y + h - 5);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 1, y + 4, x + 1, y + h - 4);
        graphics.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 5);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 4, w - 4, h - 8);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 1, y + h - 4, x + 1, y + h - 4);
        graphics.drawLine(x + w - 2, y + h - 4, x + w - 2, y + h - 4);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 2, y + h - 4, x + 2, y + h - 4);
        graphics.drawLine(x + w - 3, y + h - 4, x + w - 3, y + h - 4);
        graphics.setColor(fillColor);
        graphics.drawLine(x + 3, y + h - 4, x + w - 4, y + h - 4);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 2, y + h - 3, x + 2, y + h - 3);
        graphics.drawLine(x + w - 3, y + h - 3, x + w - 3, y + h - 3);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 3, y + h - 3, x + 4, y + h - 3);
        graphics.drawLine(x + w - 4, y + h - 3, x + w - 5, y + h - 3);
        graphics.setColor(fillColor);
        graphics.drawLine(x + 5, y + h - 3, x + w - 6, y + h - 3);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 3, y + h - 2, x + 4, y + h - 2);
        graphics.drawLine(x + w - 4, y + h - 2, x + w - 5, y + h - 2);
        graphics.setColor(ringColor);
        graphics.drawLine(x + 5, y + h - 2, x + w - 6, y + h - 2);
        graphics.setColor(outlineColor);
        graphics.drawLine(x + 5, y + h - 1, x + w - 6, y + h - 1);
    }

    public static int getOffsetY() {
        return Widget.offsetY;
    }
}
