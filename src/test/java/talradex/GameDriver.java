package talradex;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real GameMIDlet in MicroEmulator in-process and plays it with the keys a player
 * presses. The game's classes come from the emulator's own class loader, so its fields are read
 * and set by reflection.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    final MIDlet midlet;

    private GameDriver(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the game, answers the sound question with the given soft key and waits for the main
     * menu to take keys.
     */
    static GameDriver start(int soundKey) throws Exception {
        return start(soundKey, "memory");
    }

    /**
     * rms "file" keeps the stores under user.home from one start to the next.
     */
    static GameDriver start(int soundKey, final String rms) throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Thread starter = new Thread(() -> Headless.main(
                new String[] {"--rms", rms, "--resizableDevice", "240", "320", "talradex.GameMIDlet"}));
        starter.setDaemon(true);
        starter.start();
        final MIDlet[] started = new MIDlet[1];
        waitFor("the MIDlet", () -> {
            started[0] = MIDletBridge.getCurrentMIDlet();
            return started[0] != null && started[0] != previous;
        });
        final GameDriver game = new GameDriver(started[0]);
        waitFor("the sound question", () -> !game.bool("talradex.system.client.SplashCanvas", "showingLogo")
                && game.bool("talradex.system.client.SplashCanvas", "askingSound"));
        game.press(soundKey);
        game.waitForMainMenu();
        return game;
    }

    void waitForMainMenu() throws Exception {
        waitFor("the main menu", () -> {
            Object menu = screen();
            return menu != null && menu.getClass().getName().endsWith("MainMenuScreen")
                    && ((Number) get(menu, "state")).intValue() == 2 && get(view(), "topLayer") == null;
        });
    }

    /**
     * Ends the game loop, as the exit page's right soft key does.
     */
    void stop() throws Exception {
        set(null, "talradex.GameMIDlet", "exitRequested", Boolean.TRUE);
        Thread.sleep(100);
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(80);
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(key);
        }
        Thread.sleep(150);
    }

    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * The colour of a pixel of the last flushed frame.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    /**
     * A record of the game's store, read as the game reads it.
     */
    static byte[] record(String store, int id) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }

    Object view() throws Exception {
        return get(midlet, "gameScreen");
    }

    Object screen() throws Exception {
        Object view = view();
        return view == null ? null : get(view, "screen");
    }

    /**
     * The newest layer over the screen, or null.
     */
    Object topLayer() throws Exception {
        Object layer = get(view(), "topLayer");
        while (layer != null && get(layer, "parent") != null) {
            layer = get(layer, "parent");
        }
        return layer;
    }

    String topLayerName() throws Exception {
        Object layer = topLayer();
        return layer == null ? null : layer.getClass().getSimpleName();
    }

    /**
     * Presses a key and waits until a new layer of the given class is the newest.
     */
    void pressFor(int key, String name) throws Exception {
        Object before = topLayer();
        press(key);
        waitFor("a new layer " + name, () -> topLayer() != before && name.equals(topLayerName()));
    }

    void waitForLayer(final String name) throws Exception {
        waitFor("layer " + name, () -> name.equals(topLayerName()));
    }

    /**
     * Starts a new game from the main menu and waits for its first text box.
     */
    Object newGame() throws Exception {
        press(FIRE);
        waitForLayer("TextDialog");
        return screen();
    }

    /**
     * The text of the newest layer, a TextDialog, with its lines joined.
     */
    String dialogText() throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object page : (java.util.Vector<?>) get(topLayer(), "pages")) {
            for (String line : (String[]) get(page, "lines")) {
                text.append(line);
            }
        }
        return text.toString();
    }

    Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    int integer(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    Object get(String className, String field) throws Exception {
        return field(gameClass(className), field).get(null);
    }

    boolean bool(String className, String field) throws Exception {
        return ((Boolean) get(className, field)).booleanValue();
    }

    void set(Object target, String className, String field, Object value) throws Exception {
        Class<?> type = target == null ? gameClass(className) : target.getClass();
        field(type, field).set(target, value);
    }

    Object call(Object target, String className, String method, Class<?>[] types, Object... args)
            throws Exception {
        Class<?> type = target == null ? gameClass(className) : target.getClass();
        Method m = type.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }
}
