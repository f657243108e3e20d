/*
 * A full-screen MIDP game canvas whose own worker thread runs a small state machine. The thread
 * loads a screen from GameMIDlet, feeds the current key code each frame to either the top widget
 * layer or the screen, then draws the layers and soft-key icons and shows the buffer. It sleeps to
 * hold frames near 17 ms. Key and pointer callbacks write the single shared keyState field, which
 * the loop reads and many paths clear. Static helpers load images (optionally decompressed), slice
 * sprite sheets, draw transformed regions and shadowed text, and wrap and page text.
 */
package talradex.system.client;

import talradex.GameMIDlet;
import talradex.system.ui.DialogUtil;
import talradex.system.util.Decompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable {
    /**
     * Every width measured for wrapping and centering comes from this font, so it must match the
     * font initGraphics sets on the canvas graphics.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int fontHeight = smallFont.getHeight();

    /**
     * Half the line height by shift, e.g. 13 gives 6.
     */
    public static final int halfFontHeight = fontHeight >> 1;

    /**
     * Index into buttonImages drawn at the bottom-left by flushGraphics; -1 means no icon, and 3
     * is drawn with image 0.
     */
    private byte leftKeyIcon;

    private byte rightKeyIcon;

    /**
     * Only non-null during a single decompress call inside loadImage.
     */
    static Decompressor decoder;

    /**
     * Resource names ending in this suffix are read as compressed bytes; any other name gets
     * pngSuffix appended.
     */
    public static String binSuffix = ".bin";

    public static String pngSuffix = ".png";

    /**
     * 按钮图片
     */
    public static Image[] buttonImages = splitImages(
            loadImage("/button"), 19, 19);

    /**
     * -1 paused, 0 screen load pending, 1 running, 2 screen switch pending
     */
    byte state = -1;

    /**
     * pendingScreen is the screen loaded in state 0. nextScreen holds the next screen while state 2
     * tears down the current one.
     */
    byte pendingScreen;

    /**
     * After state 2 tears down the current screen, the run loop passes this id back to
     * requestScreen, which moves it into pendingScreen.
     */
    byte nextScreen;

    /**
     * Holds one code at a time: 1, 2, 4, 8 and 16 for up, down, left, right and fire, 25 and 64
     * for the left and right corner actions, any other raw key code, and 0 for none. Event
     * callbacks write it and the run loop reads it, and a held key stays set until release.
     */
    public int keyState;

    MIDlet midlet;

    /**
     * Null before the first load and between teardown in state 2 and the reload in state 0.
     */
    ScreenListener screen;

    /**
     * Off-screen buffer of the GameCanvas; nothing drawn here is visible until super.flushGraphics
     * or a repaint.
     */
    Graphics graphics;

    /**
     * Must be set before a screen is loaded, since loadScreen does nothing while it is null.
     */
    GameMIDlet gameMidlet;

    /**
     * Static, so each constructed view overwrites the size seen by the static helpers.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Head of the layer chain; each layer's parent field points to the next layer toward the end.
     */
    Widget topLayer;

    public long frameStart;

    public long frameTime;

    /**
     * The thread starts with state -1, so the loop only idles until requestScreen sets state 0.
     */
    public GameView(final MIDlet midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        // Full-screen mode is set before initGraphics reads the size, so the stored width and
        // height cover the whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
        initGraphics();
        startThread();
    }

    private void startThread() {
        new Thread(this).start();
    }

    private void initGraphics() {
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();

        graphics = super.getGraphics();

        if (graphics != null) {
            graphics.setFont(smallFont);
        }
    }

    public final Graphics getCanvasGraphics() {
        return graphics;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * New layers go to the end of the chain through attach. The left and right key codes double as
     * the soft-key icon indices into buttonImages.
     */
    public final void pushLayer(final Widget layer) {
        // Keys are reset afterwards so the press that opened the layer is not also handled by it.
        if (topLayer == null) {
            topLayer = layer;
        } else {
            topLayer.attach(layer);
        }
        resetKeys();
        clearKeyIcons();
        setKeyIcons(layer.leftKeyCode, layer.rightKeyCode);
    }

    /**
     * Each popLayer removes the last layer; when only the head is left it clears topLayer, which
     * ends the loop, and calls screen.onShow, so screen must be set.
     */
    public final void clearLayers() {
        while (topLayer != null) {
            popLayer();
        }
    }

    public final void popLayer() {
        if (topLayer == null) {
            return;
        }
        // find the last layer of the chain and the one before it
        Widget layer = topLayer, parent = null;
        // Walks to the end of the chain, marking every layer except the last as dirty. For chain
        // A, B, C: A and B are marked, parent ends as B and layer as C.
        for (; layer.parent != null; layer = layer.parent) {
            parent = layer;
            layer.setDirty(true);
        }
        // update and detach the last layer
        resetKeys();
        clearKeyIcons();
        // With more than one layer, the last gets a final update, the one before it becomes the
        // end of the chain, and its key codes become the icons.
        if (parent != null) {
            layer.update();
            parent.parent = null;
            setKeyIcons(parent.leftKeyCode, parent.rightKeyCode);
        } else { // last
            // A single layer: it is updated, dropped, and the screen is told it is visible again.
            topLayer.update();
            topLayer = null;
            screen.onShow();
        }
    }

    public final ScreenListener getScreen() {
        return screen;
    }

    /**
     * While running, the switch is deferred so the loop can hide the current screen first.
     * Example: in state 1, requestScreen(5) sets state 2; the next frame hides the screen and
     * calls requestScreen(5) again, now taking the else branch, so the frame after that loads
     * screen 5.
     */
    public final void requestScreen(final byte screenId) {
        if (this.state == 1) {
            this.state = 2;
            this.nextScreen = screenId;
        } else {
            pendingScreen = screenId;
            this.state = 0;
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Loops only while GameMIDlet.exitRequested is false. Once it turns true the loop ends and
     * exitGame is called.
     */
    public final void run() {
        while (!GameMIDlet.exitRequested) {
            try {
                frameStart = System.currentTimeMillis();

                if (state == 1) {
                    // Input goes to the top layer when one exists, otherwise to the screen;
                    // keyState is not cleared here, so a held key is delivered every frame.
                    if (topLayer != null) {
                        topLayer.keyPressed(keyState);
                    } else {
                        screen.onKey(keyState);
                    }
                    // Draws the layer chain and key icons, then shows the buffer.
                    flushGraphics();
                } else if (state == 0) {
                    loadScreen(pendingScreen);
                    // Set to running after the load so the next frame starts delivering input.
                    state = 1;
                } else if (state == 2) {
                    // reset
                    clearKeyIcons();
                    // The old screen is told it is hidden before the reference is dropped.
                    screen.onHide();
                    screen = null;
                    // request the pending screen again
                    requestScreen(nextScreen);
                    // Clears input so a key held across the switch does not reach the new screen.
                    keyState = 0;
                } else {
                    // paused: wait an extra frame
                    frameTime = System.currentTimeMillis() - frameStart;
                    if (frameTime < 17) {
                        Thread.sleep(17 - frameTime);
                    } else {
                        Thread.sleep(1);
                    }
                }

                // Paces frames to about 17 ms: a 5 ms frame sleeps 12 ms, while a 30 ms frame
                // still sleeps 1 ms to yield.
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 17) {
                    Thread.sleep(17 - frameTime);
                } else {
                    Thread.sleep(1);
                }

            } catch (Exception e) {
                // Any exception in a frame shows a dialog with its message and ends the thread, so
                // no further frames run.
                e.printStackTrace();
                DialogUtil.showDialog(e.getMessage(),
                        5, (byte) 0, (byte) 0,
                        (byte) 0, this, false);
                return;
            }
        }
        // Only reached when the loop ends normally, since the exception path returns; a failure
        // inside exitGame is only printed.
        if (GameMIDlet.exitRequested) {
            try {
                ((GameMIDlet) this.midlet).exitGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setGameMidlet(final GameMIDlet gameMidlet) {
        this.gameMidlet = gameMidlet;
    }

    /**
     * The new screen receives this view through onEvent before onShow is called.
     */
    private void loadScreen(final byte screenId) {
        if (gameMidlet != null) {
            this.screen = gameMidlet.createScene(screenId);
            this.screen.onEvent(this);
            this.screen.onShow();
        }
    }

    public final void resetKeys() {
        keyState = 0;
    }

    public final void keyPressed(int key) {
        // A zero code clears input without further checks.
        if (key == 0) {
            keyState = 0;
            return;
        }

        try {
            // Game actions are checked first; getGameAction throws IllegalArgumentException for an
            // invalid code, which is caught so the checks below still run.
            final int keyType = getGameAction(key);
            if (keyType == UP) {
                keyState = 1;
                return;
            } else if (keyType == DOWN) {
                keyState = 2;
                return;
            } else if (keyType == LEFT) {
                keyState = 4;
                return;
            } else if (keyType == RIGHT) {
                keyState = 8;
                return;
            } else if (keyType == FIRE) {
                keyState = 16;
                return;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Digit keys give the same codes as their directional game actions.
        if (key == '2') {
            keyState = 1;
            return;
        } else if (key == '8') {
            keyState = 2;
            return;
        } else if (key == '4') {
            keyState = 4;
            return;
        } else if (key == '6') {
            keyState = 8;
            return;
        } else if (key == '5') {
            keyState = 16;
            return;
        } else if (key == -6 || key == -21 || key == -202 || key == 21
                || key == -11) {
            keyState = 25;
            return;
        } else if (key == -7 || key == -22 || key == -203 || key == 22
                || key == -8) {
            keyState = 64;
            return;
        }
        // Any other key is passed on as its raw code.
        keyState = key;
    }

    /**
     * Example on a 240x320 display: a tap at (20, 300) gives 25 and a tap at (230, 300) gives 64.
     * Elsewhere the top layer sees the tap first, and if it accepts it the tap becomes 25;
     * otherwise the tap goes to the screen.
     */
    public final void pointerPressed(final int x, final int y) {
        if (x > 0 && x < 45 && y > screenHeight - 45) {
            keyState = 25;
            return;
        } else if (x > screenWidth - 45 && x < screenWidth
                && y > screenHeight - 45) {
            keyState = 64;
            return;
        } else {
            if (topLayer != null) {
                if (topLayer.pointerPressed(x, y)) {
                    keyState = 25;
                    return;
                }
            }
        }

        // Also reached when a layer exists but did not accept the tap; screen must be non-null
        // here.
        screen.onPointer(x, y);
    }

    public final void pointerReleased(final int x, final int y) {
        // A press therefore acts on every frame until release, since the loop never clears
        // keyState by itself.
        keyState = 0;
    }

    public final void keyReleased(final int key) {
        keyState = 0;
    }

    /**
     * Values are indices into buttonImages used by flushGraphics; -1 hides that side.
     */
    public final void setKeyIcons(final byte left, final byte right) {
        this.leftKeyIcon = left;
        this.rightKeyIcon = right;
    }

    public final void clearKeyIcons() {
        leftKeyIcon = -1;
        rightKeyIcon = -1;
    }

    /**
     * Slices a sheet into row-major tiles, dropping pixels that do not fill a whole tile. Example:
     * a 57x38 sheet at 19x19 gives xc 3, yc 2, six images, and index 3 is row 1, column 0.
     */
    private static Image[] splitImages(final Image source, final int w,
                                       final int h) {
        final int xc = source.getWidth() / w, yc = source.getHeight() / h;
        final Image[] divided = new Image[xc * yc];
        for (int row = 0, y = 0, index = 0; row < yc; row++, y += h) {
            for (int x = 0, j = 0; j < xc; x += w, j++) {
                divided[index++] = Image.createImage(source, x, y, w, h,
                        Sprite.TRANS_NONE);
            }
        }
        return divided;
    }

    public static void drawShadowText(final String label, final int x,
                                      final int y, final int color, final int shadowColor,
                                      final int anchor, final Graphics g) {
        // The shadow is drawn first, offset by one pixel right and down, so the main text lands on
        // top.
        g.setColor(shadowColor);
        g.drawString(label, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(label, x, y, anchor);
    }

    /**
     * Shared result of the last cropImage call.
     */
    static Image lastImage = null;

    /**
     * Codes -1 to -6 select the transform; for any other code, or if creation throws, the
     * previously stored image (or null) is returned.
     */
    public static Image cropImage(final Image src, final int x, final int y,
                                  final int w, final int h, final int transform) {
        try {
            switch (transform) {
                case -6:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_ROT270);
                    break;
                case -5:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_ROT180);
                    break;
                case -4:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_ROT90);
                    break;
                case -3:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_MIRROR_ROT180);
                    break;
                case -2:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_MIRROR);
                    break;
                case -1:
                    lastImage = Image.createImage(src, x, y, w, h,
                            Sprite.TRANS_NONE);
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return lastImage;
    }

    /**
     * Draws an image region with the transform selected by the code -1..-6,
     * optionally flipped.
     */
    public static void drawRegionTransformed(final Image src, final int x,
                                             final int y, final int w, final int h, final int transform,
                                             final boolean linearFlip, final int destX, final int destY,
                                             final Graphics g) {
        try {
            switch (transform) {
                case -6:
                    // For the quarter-turn codes -6 and -4 the flipped draw shifts destX by w - h.
                    // Example: w 20 and h 10 move it 10 pixels right.
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR_ROT90,
                                destX + w - h, destY, Graphics.TOP
                                | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT270,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case -5:
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR_ROT180,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT180,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case -4:
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR_ROT270,
                                destX + w - h, destY, Graphics.TOP
                                | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h, Sprite.TRANS_ROT90,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case -3:
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_ROT180, destX, destY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR_ROT180, destX, destY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case -2:
                    // For -2 and -1 the flip swaps between the mirrored and the plain draw.
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_NONE,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR,
                                destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case -1:
                    if (linearFlip) {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_MIRROR, destX,
                                destY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(src, x, y, w, h,
                                Sprite.TRANS_NONE, destX, destY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    // Unknown codes draw nothing.
                    return;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setClip replaces the caller's clip rather than intersecting it, and the old clip is restored
     * afterwards. Shifting by srcX and srcY shows the part of img starting there inside the
     * clipW x clipH box at (x, y).
     */
    public static void drawImageClipped(final Graphics g, final Image img,
                                        final int x, final int y, final int srcX, final int srcY,
                                        final int clipW, final int clipH) {
        // The caller's clip is saved so it can be put back afterwards.
        final int baseClipX = g.getClipX();
        final int baseClipY = g.getClipY();
        final int baseClipW = g.getClipWidth();
        final int baseClipH = g.getClipHeight();

        g.setClip(x, y, clipW, clipH);
        // Example: x 10 and srcX 30 place the image at -20, so its column 30 lands at x 10.
        g.drawImage(img, x - srcX, y - srcY, 0);
        g.setClip(baseClipX, baseClipY, baseClipW, baseClipH);
    }

    public final void showNotify() {
        if (screen != null) {
            // Only resumes when a screen already exists; the screen is told through onPlay.
            state = 1;
            screen.onPlay();
        }
    }

    public final void hideNotify() {
        if (screen != null) {
            // Setting -1 sends the loop into its idle branch until showNotify.
            state = -1;
            screen.onPause();
        }
    }

    public static int textWidth(final String text) {
        return smallFont.stringWidth(text);
    }

    /**
     * While true, flushGraphics shows a prompt and blocks until a key is pressed.
     */
    public static boolean waitingForKey = false;

    public static Image loadImage(String file) {
        try {
            Image image;
            // Example: "/button" becomes "/button.png" and is loaded directly, while "/x.bin" is
            // read and decompressed.
            if (!file.endsWith(binSuffix)) {
                file += pngSuffix;
            }

            if (file.endsWith(binSuffix)) {
                // 得到文件数据 read image data
                final DataInputStream dis = new DataInputStream("".getClass()
                        .getResourceAsStream(file));
                // Read to the end: available() may report less than the whole file.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte chunk[] = new byte[1024];
                for (int n; (n = dis.read(chunk)) != -1; ) {
                    bytes.write(chunk, 0, n);
                }
                final byte buffer[] = bytes.toByteArray();
                dis.close();

                // The decompressed bytes are passed to createImage, so they must hold an image
                // format the platform can decode.
                decoder = new Decompressor();
                // 解压缩
                final byte imageData[] = decoder.decompress(buffer);
                decoder = null;

                return image = Image.createImage(imageData, 0,
                        imageData.length);
            } else {
                image = Image.createImage(file);
            }
            return image;
        } catch (final Exception e) {
            // Failures are printed with the resolved name and null is returned.
            System.out.println("=====Error on loadImage======");
            System.out.println("image file is: " + file);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blocks the calling thread to show wrapped text page by page, revealing one letter every
     * steps milliseconds. Example: height 320 and fontHeight 13 give lineAdvance 15 and 320/16 =
     * 20 lines per page, so 45 lines make 3 pages with 5 on the last.
     */
    public final void scrollText(final String txt, final long steps) {
        final Vector vec = new Vector();
        wrapText(vec, txt, screenWidth - 10);
        final String[] lines = new String[vec.size()];
        vec.copyInto(lines);

        final int lineAdvance = fontHeight + 2;

        final int numVisLines = screenHeight / (lineAdvance + 1);

        final int numPages = lines.length / numVisLines
                + ((lines.length % numVisLines) != 0 ? 1 : 0);
        for (int pages = 0; pages < numPages; pages++) {
            // copy lines as new array

            final int start = pages * numVisLines;
            // The last page takes whatever lines remain.
            final int i = start + numVisLines < lines.length ? numVisLines
                    : (lines.length - start);
            final String pageLines[] = new String[i];
            System.arraycopy(lines, start, pageLines, 0, i);

            int lineIndex = 0, letterIndex = 0;
            // middle
            int y = (screenHeight
                    - (lineAdvance * pageLines.length) >> 1);
            final int last = pageLines.length - 1;
            do {
                boolean keyInput = false;

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                int py = y;
                graphics.setColor(0xffffff);
                graphics.drawImage(buttonImages[0], 1, screenHeight - 1,
                        Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(buttonImages[1], screenWidth - 1,
                        screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

                // Lines before lineIndex are drawn whole and the current one only up to
                // letterIndex, each centred horizontally.
                for (int line = 0; line <= lineIndex; line++) {
                    if (line == lineIndex) {
                        graphics.drawString(
                                pageLines[line].substring(0, letterIndex),
                                screenWidth
                                        - measureString(pageLines[line]) >> 1,
                                py, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString(
                                pageLines[line],
                                screenWidth
                                        - measureString(pageLines[line]) >> 1,
                                py, Graphics.LEFT | Graphics.TOP);
                    }
                    py += lineAdvance;
                }

                final int key = keyState;
                // On an unfinished page, the first press reveals it all; a press on a finished
                // page leaves the loop for the next page. Keys 25 and 16 act the same as 64.
                if (key == 25 || key == 16) {
                    if (lineIndex < last || letterIndex < pageLines[last].length()) {
                        // skip
                        lineIndex = last;
                        letterIndex = pageLines[last].length();
                        resetKeys();
                        keyInput = true;
                    } else {
                        break;
                    }
                } else if (key == 64) {
                    if (lineIndex < last || letterIndex < pageLines[last].length()) {
                        // skip
                        lineIndex = last;
                        letterIndex = pageLines[last].length();
                        resetKeys();
                        keyInput = true;
                    } else {
                        break;
                    }
                }

                // After a skip, this pass neither flushes nor sleeps, so the next pass redraws the
                // full page at once.
                if (!keyInput) {
                    if (lineIndex < last) {
                        ++letterIndex;
                        // When the line is used up, the next line starts. Example: for "abc",
                        // letterIndex reaches 3 and moves on, and that line is then drawn whole
                        // above the new current line.
                        if (letterIndex >= pageLines[lineIndex].length()) {
                            ++lineIndex;
                            letterIndex = 0;
                        }
                    } else if (letterIndex < pageLines[lineIndex].length()) {
                        ++letterIndex;
                    }

                    flushGraphics();

                    try {
                        Thread.sleep(steps);
                    } catch (final Exception e) {
                    }
                }

            } while (true);

            // Cleared so the press that ended one page does not also end the next.
            resetKeys();
        }
    }

    /**
     * Returns how many characters to take for the next line, or 0 when the rest fits. Example:
     * chars 4 px wide and maxwidth 10 fit two, since a third would make 12, so 2 is returned. A
     * single char wider than maxwidth still returns 1, so wrapping always moves forward.
     */
    private static int measureLineBreak(final String src, final int maxwidth,
                                        final boolean code) {
        char c;
        int i = 0, last = 0, charWidth, round, maxLen = src.length(), width = 0;
        do {
            if (i >= maxLen) {
                return 0;
            }

            c = src.charAt(i);
            if (c == '\n') {
                // The count includes the newline: for "ab\ncd" it returns 3, and wrapText drops
                // the '\n'; a newline at index 0 returns 1.
                return i == 0 ? (1 + last) : (2 + last);
            }

            charWidth = smallFont.charWidth(c);
            if ((width + charWidth) > maxwidth) {

                // When set, backs up over characters from '0' to U+007F to break after the nearest
                // character outside that range.
                if (code) {
                    // 尝试匹配单词
                    round = last;
                    while (round >= 0) {
                        c = src.charAt(round);
                        if (c >= '0' && c < '\u0080') {
                            round--;
                        } else {
                            last = round;
                            break;
                        }
                    }
                }

                return last + 1;
            }

            width += charWidth;
            last = i;
            i++;

        } while (true);
    }

    /**
     * Appends each wrapped line to txtVec, always adding the final remainder, so an empty string
     * or a trailing newline adds an empty line.
     */
    public static void wrapText(final Vector txtVec, String src,
                                final int maxwidth) {
        try {
            int idx;
            while (true) {
                idx = measureLineBreak(src, maxwidth, false);
                if (idx == 0) {
                    txtVec.addElement(src);
                    break;
                }
                if (src.charAt(idx - 1) == '\n') {
                    txtVec.addElement(src.substring(0, idx - 1));
                } else {
                    txtVec.addElement(src.substring(0, idx));
                }
                src = src.substring(idx, src.length());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static int measureString(final String src) {
        return smallFont.stringWidth(src);
    }

    public final void flushGraphics() {
        // The prompt is drawn and shown through repaint and serviceRepaints, which push the
        // off-screen buffer to the display, every 20 ms until keyState becomes non-zero.
        if (waitingForKey) {
            resetKeys();
            do {

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                final String prompt = "请按任意键返回!";
                graphics.drawString(prompt, screenWidth
                        - measureString(prompt) >> 1, screenHeight >> 1,
                        Graphics.LEFT | Graphics.TOP);

                final int key = keyState;
                // On a key the screen is released and redrawn with the first three layers of the
                // chain, replacing the prompt before the normal drawing below.
                if (key != 0) {
                    resetKeys();
                    screen.onRelease();
                    screen.render(graphics);
                    if (topLayer != null) {
                        topLayer.paint(graphics);
                        if (topLayer.parent != null) {
                            topLayer.parent.paint(graphics);
                            if (topLayer.parent.parent != null) {
                                topLayer.parent.parent.paint(graphics);
                            }
                        }
                    }
                    break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(buttonImages[0], 1, screenHeight - 1,
                        Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(buttonImages[1], screenWidth - 1,
                        screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.sleep(20);
                } catch (final Exception e) {
                }
            } while (true);
        }

        // The layer chain draws over whatever the screen already left in the buffer.
        if (topLayer != null) {
            topLayer.render(graphics);
        }

        // The clip is reset so the icons are drawn even if a layer narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (leftKeyIcon != -1) {
            // Icon code 3 is drawn with image 0.
            if (leftKeyIcon == 3) {
                graphics.drawImage(buttonImages[0], 1, screenHeight - 1,
                        Graphics.LEFT | Graphics.BOTTOM);
            } else {
                graphics.drawImage(buttonImages[leftKeyIcon], 1,
                        screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (rightKeyIcon != -1) {
            graphics.drawImage(buttonImages[rightKeyIcon], screenWidth - 1,
                    screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Copies the buffer to the display.
        super.flushGraphics();
    }
}
