/*
 * Runs a startup sequence on a full-screen canvas: a logo held for two seconds, then a prompt
 * asking whether to play sound, then a table-driven animation over a centred background. When the
 * sequence ends, the display passes to returnDisplayable if one is set. The constructor loads the
 * images and sound and then calls run() itself, so construction blocks until the sequence ends.
 * The static flags showingLogo, askingSound and animating are the shared state: run() moves
 * through them in that order, the key and pointer handlers clear askingSound, and paint() picks
 * what to draw from whichever flag is still set.
 */
package talradex.system.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * 启动动画 Canvas
 */
public final class SplashCanvas extends Canvas implements Runnable {

    /**
     * Screen size taken from GameView in the constructor; all drawing and the pointer half-split
     * use it.
     */
    int width;
    int height;
    MIDlet midlet;
    Displayable returnDisplayable;
    /**
     * These flags are static, so they outlive this instance; this class only ever sets showingLogo
     * and askingSound to false, and animating ends false once the table runs out.
     */
    public static boolean soundOn = false;
    public static boolean animating = true;
    public static boolean showingLogo = true;
    public static boolean askingSound = true;

    Image gameLogo;
    Image soundAskImage;

    /**
     * Top-left corner that centres the background; every animation image is placed relative to it.
     */
    int offsetX;
    int offsetY;

    private volatile Thread thread;
    long lastFrameTime = 0L;
    /**
     * Used both as the hold time of most frameTable rows, read once when the table is built, and
     * as the floor on the gap between frames in run().
     */
    public static int minFrameMillis = 40;

    Image logo51Image = null;
    Image logo52Image = null;

    Player soundPlayer;
    Image backgroundImage = null;

    /**
     * Images 3 and 4 also fix a position, and image 5 is drawn from here only for anim code 15.
     */
    Image[] logoFrames;       // logo0..logo5
    public static int frameIndex = 0;

    int[] columnX;            // 三列的横坐标
    int[] offsets;            // 纵向偏移

    /**
     * Codes used in place of a vertical offset when a column shows image 5: 18 draws logo51, 15
     * draws logoFrames[5], -2 draws logo52 and 0 draws nothing.
     */
    int[] animCodes;

    // 每帧: 三列的 (图片下标, 偏移/动画码)，第 7 项为停留毫秒数
    int[][] frameTable;

    public SplashCanvas(MIDlet midlet) {
        columnX = new int[]{35, 88, 140};
        offsets = new int[]{16, 14, 5, 1, -3, -2, 2};

        animCodes = new int[]{18, 15, -2, 0};

        // Row 0 must keep seven entries, since drawFrame takes its column count from
        // frameTable[0].length / 2 (7 / 2 = 3); the eighth entry on two rows is not read here. The
        // first and last rows hold for 1000 ms.
        frameTable = new int[][]{
            new int[]{2, offsets[6], 0, offsets[6], 1, offsets[6], 1000},
            new int[]{2, offsets[2], 0, offsets[2], 1, offsets[2], minFrameMillis},
            new int[]{2, offsets[1], 0, offsets[1], 1, offsets[1], minFrameMillis},
            new int[]{2, offsets[0], 0, offsets[0], 1, offsets[0], minFrameMillis, 2},

            new int[]{-1, animCodes[0], -1, animCodes[0], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[0], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[1], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[2], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[3], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[0], -1, animCodes[0], minFrameMillis},
            new int[]{-1, animCodes[0], 5, animCodes[1], 5, animCodes[0], minFrameMillis, 1},
            new int[]{-1, animCodes[0], 5, animCodes[2], 5, animCodes[1], minFrameMillis},
            new int[]{5, animCodes[0], 5, animCodes[3], 5, animCodes[2], minFrameMillis},
            new int[]{5, animCodes[1], 5, animCodes[0], 5, animCodes[3], minFrameMillis},
            new int[]{5, animCodes[2], 5, animCodes[1], 5, animCodes[0], minFrameMillis},
            new int[]{5, animCodes[3], 5, animCodes[2], 5, animCodes[1], minFrameMillis},
            new int[]{5, animCodes[0], 5, animCodes[3], 5, animCodes[2], minFrameMillis},
            new int[]{5, animCodes[1], 5, animCodes[0], 5, animCodes[3], minFrameMillis},
            new int[]{5, animCodes[2], 2, offsets[0], 5, animCodes[0], minFrameMillis},
            new int[]{5, animCodes[3], 2, offsets[1], 5, animCodes[1], minFrameMillis},
            new int[]{5, animCodes[0], 2, offsets[2], 5, animCodes[2], minFrameMillis},
            new int[]{5, animCodes[1], 2, offsets[3], 5, animCodes[3], minFrameMillis},
            new int[]{5, animCodes[2], 2, offsets[4], 5, animCodes[0], minFrameMillis},
            new int[]{5, animCodes[3], 2, offsets[5], 5, animCodes[1], minFrameMillis},
            new int[]{3, offsets[0], 2, offsets[6], 5, animCodes[2], minFrameMillis},
            new int[]{3, offsets[1], 2, offsets[6], 5, animCodes[3], minFrameMillis},
            new int[]{3, offsets[2], 2, offsets[6], 5, animCodes[0], minFrameMillis},
            new int[]{3, offsets[3], 2, offsets[6], 5, animCodes[1], minFrameMillis},
            new int[]{3, offsets[4], 2, offsets[6], 5, animCodes[2], minFrameMillis},
            new int[]{3, offsets[5], 2, offsets[6], 5, animCodes[3], minFrameMillis},
            new int[]{4, offsets[0], 2, offsets[6], 3, offsets[6], minFrameMillis},
            new int[]{4, offsets[1], 2, offsets[6], 3, offsets[6], minFrameMillis},
            new int[]{4, offsets[2], 2, offsets[6], 3, offsets[6], minFrameMillis},
            new int[]{4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
        };

        setFullScreenMode(true);
        this.midlet = midlet;
        width = GameView.screenWidth;
        height = GameView.screenHeight;
        loadImages();
        initSound();
        // Precedence makes this (width - background width) >> 1, half the spare space: a 240 px
        // screen with a 176 px background gives 32.
        offsetX = width - backgroundImage.getWidth() >> 1;
        offsetY = height - backgroundImage.getHeight() >> 1;
        // The canvas is made current before run() so its repaints reach the screen; run() is
        // called directly, not on a new thread, so the constructor returns only after the splash
        // finishes.
        Display.getDisplay(midlet).setCurrent(this);
        run();
    }

    /**
     * While the prompt is up, either soft-key answer clears askingSound, which lets the polling
     * loop in run() move on to the animation; other keys, and any key after the prompt, do
     * nothing.
     */
    public final void keyPressed(int key) {
        if (askingSound) {
            if (key == -6 || key == -21) { // 左软键: 开启声音
                soundOn = true;
                animating = true;
                askingSound = false;
                return;
            } else if (key == -7 || key == -22) { // 右软键: 关闭声音
                soundOn = false;
                animating = true;
                askingSound = false;
                return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * A tap on the left half turns sound on and anywhere else turns it off: with width 240, x 119
     * picks sound and x 120 picks silence.
     */
    public final void pointerPressed(int x, int y) {
        if (askingSound) {
            if (x < width >> 1) {
                soundOn = true;
                animating = true;
                askingSound = false;
            } else {
                soundOn = false;
                animating = true;
                askingSound = false;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);

        // Checks follow the order of the sequence, so the logo screen wins over the prompt even
        // though both flags start true.
        if (showingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(gameLogo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (askingSound) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(gameLogo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt sits 4 px above the bottom edge.
            g.drawImage(soundAskImage, width >> 1, height - 4, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (animating) {
            drawFrame(g);
            return;
        }
        // Once animating is false the canvas stays plain black until the display changes.
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Clears the thread reference under the canvas lock.
     */
    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    public final void run() {
        try {
            if (showingLogo) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L); // logo 停留 2 秒
                showingLogo = false;
            }

            // Polls every 200 ms until a key or tap on the event thread clears askingSound;
            // repainting on each pass keeps the prompt on screen.
            while (askingSound) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }

            while (animating) {
                // Sound starts once, on the first frame, and only if the player chose it.
                if (frameIndex == 0) {
                    playSound();
                }

                repaint();
                serviceRepaints();

                // Entry 6 of the current row is its hold time.
                Thread.sleep(frameTable[frameIndex][6]);
                frameIndex++;

                // 控制帧率
                if (lastFrameTime != 0) {
                    // lastFrameTime was stamped after the previous frame's sleep, so elapsed
                    // already covers this frame's sleep and repaint: with a 40 ms hold it is at
                    // least 40 and no extra sleep follows. The floor only adds time for a row that
                    // holds less than minFrameMillis, and it is skipped on the first frame, while
                    // lastFrameTime is still 0.
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    if (elapsed < minFrameMillis) {
                        Thread.sleep(minFrameMillis - elapsed);
                    }
                }
                lastFrameTime = System.currentTimeMillis();

                // frameIndex has passed the last row, so animating is cleared here, which stops
                // paint() drawing frames.
                if (frameIndex >= frameTable.length) {
                    animating = false;
                }
            }
        } catch (Exception e) {
            // Any exception, such as an interrupted sleep, ends the sequence early with the same
            // hand-over as a normal finish.
            stopThread();
            if (returnDisplayable != null) {
                Display.getDisplay(midlet).setCurrent(returnDisplayable);
                releaseImages();
            }
            return;
        } catch (Throwable err) {
            // Errors also hand over the display and free resources before being rethrown.
            stopThread();
            if (returnDisplayable != null) {
                Display.getDisplay(midlet).setCurrent(returnDisplayable);
                releaseImages();
            }
            throw err;
        }

        stopThread();
        if (returnDisplayable != null) {
            Display.getDisplay(midlet).setCurrent(returnDisplayable);
            releaseImages();
        }
    }

    // --- 加载图片 ---
    private void loadImages() {
        // Loading stops at the first image that fails, leaving that field and the later ones as
        // they were.
        try {
            gameLogo = Image.createImage("/dynamicLogo/gameLogo.png");
            soundAskImage = Image.createImage("/dynamicLogo/soundAsk.png");
            backgroundImage = Image.createImage("/dynamicLogo/bg.png");

            logoFrames = new Image[6];
            for (int i = 0; i < logoFrames.length; i++) {
                logoFrames[i] = Image.createImage("/dynamicLogo/logo" + i + ".png");
            }

            logo51Image = Image.createImage("/dynamicLogo/logo51.png");
            logo52Image = Image.createImage("/dynamicLogo/logo52.png");
        } catch (Exception e) {

            System.out.println("there is a error when init");
        }
    }

    // --- 声音初始化 ---
    private void initSound() {
        try {
            // The player is realized before the animation, and its volume is set to level 100, the
            // top of the range, when the device offers a VolumeControl; on failure soundPlayer may
            // stay null, which playSound checks.
            soundPlayer = Manager.createPlayer(
                    midlet.getClass().getResourceAsStream("/dynamicLogo/sound1.mp3"), "audio/mpeg");
            soundPlayer.realize();
            VolumeControl vc = (VolumeControl) soundPlayer.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // --- 播放声音 ---
    private void playSound() {
        try {
            if (soundOn && soundPlayer != null) {
                System.out.println("播放logo音乐");
                soundPlayer.start();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // --- 释放资源 ---
    private void releaseImages() {
        // Drops the image references and closes the player; nothing reloads them, so this canvas
        // cannot replay the sequence.
        gameLogo = null;
        soundAskImage = null;
        backgroundImage = null;
        logoFrames = null;
        logo51Image = null;
        logo52Image = null;
        if (soundPlayer != null) {
            soundPlayer.close();
        }
        soundPlayer = null;
    }

    // --- 绘制当前动画帧 ---
    private void drawFrame(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backgroundImage, offsetX, offsetY, 0);

        // Walks three columns; a column's entry at i*2 is its image and the entry at i*2+1 is its
        // vertical offset or anim code.
        for (int i = 0; i < frameTable[0].length / 2; i++) {
            // -1 表示该列不绘制
            if (frameTable[frameIndex][i * 2] != -1) {
                int x = columnX[i];
                // Images 3 and 4 always sit in the left and right columns, whichever column
                // carries them.
                if (frameTable[frameIndex][i * 2] == 3) {
                    x = columnX[0];
                } else if (frameTable[frameIndex][i * 2] == 4) {
                    x = columnX[2];
                }

                // Image 5 uses its anim code instead: logo51 and logo52 are top-aligned near y 73
                // and nudged 1 px left outside column 0, while code 15 centres logoFrames[5] at y
                // 100.
                if (frameTable[frameIndex][i * 2] == 5) {
                    int adjust[] = {0, -1, -1};
                    if (frameTable[frameIndex][i * 2 + 1] == animCodes[0]) {
                        g.drawImage(logo51Image, x + adjust[i] + offsetX, 73 + offsetY, Graphics.HCENTER | Graphics.TOP);
                    } else if (frameTable[frameIndex][i * 2 + 1] == animCodes[1]) {
                        g.drawImage(logoFrames[frameTable[frameIndex][i * 2]], x + offsetX, 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (frameTable[frameIndex][i * 2 + 1] == animCodes[2]) {
                        g.drawImage(logo52Image, x + adjust[i] + offsetX, 72 + offsetY, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Other images are centred at y 100 plus the row's vertical offset.
                    g.drawImage(logoFrames[frameTable[frameIndex][i * 2]], x + offsetX, 100 + frameTable[frameIndex][i * 2 + 1] + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }
}
