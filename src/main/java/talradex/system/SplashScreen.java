/*
 * Shows two logos in turn on a full-screen canvas, each for about 1.5 seconds, then drops the
 * images and asks for garbage collection. show blocks the calling thread and requests a repaint
 * every 100 ms, while logoIndex selects which logo paint centers on a white background.
 */
package talradex.system;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
    Image[] logoImages;

    /**
     * Set by the static show method and read by paint as the index into logoImages.
     */
    static int logoIndex;

    public SplashScreen() {
        try {
            logoImages = new Image[2];
            logoImages[0] = Image.createImage("/splogo.png");
            logoImages[1] = Image.createImage("/logo.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setFullScreenMode(true);
    }

    public static void show(Display display) {
        SplashScreen screen = new SplashScreen();
        long pauseMs = 1500L;
        long startTime = System.currentTimeMillis();
        display.setCurrent(screen);
        logoIndex = 0;

        // Each phase checks the clock roughly every 100 ms until 1500 ms have passed, so it can
        // run up to one sleep past the limit.
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed >= pauseMs) {
                break;
            }

            try {
                screen.repaint();
                Thread.sleep(100L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        logoIndex = 1;
        startTime = System.currentTimeMillis();

        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed >= pauseMs) {
                break;
            }

            try {
                screen.repaint();
                Thread.sleep(100L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The references are dropped first so that the two System.gc requests can reclaim the logo
        // images.
        screen.releaseImages();
        System.gc();

        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }

        System.gc();
    }

    private void releaseImages() {
        logoImages = null;
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // A repaint that comes after show has released the logos draws only the background.
        if (logoImages != null) {
            g.drawImage(logoImages[logoIndex], getWidth() >> 1,
                    getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
