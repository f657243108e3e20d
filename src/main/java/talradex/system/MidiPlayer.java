/*
 * Plays one MIDI resource at a time through a single static Player. play closes any current
 * player, opens the resource from the classpath as audio/midi, attaches one shared listener that
 * ignores events, sets the loop count and starts playback; stop closes the player and clears it.
 * The last resource and loop count are kept, so restart can close the player and play the same
 * music again.
 */
package talradex.system;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// MIDI music player utility class
public final class MidiPlayer implements PlayerListener {
    static Player player = null;

    static String currentResource = null;

    static int loopCount;

    static PlayerListener listener;

    public final void playerUpdate(Player p, String event, Object value) {
    }

    public static void play(String resource, int loops) {
        if (player != null) {
            stop(10);
        }
        currentResource = resource;
        loopCount = loops;

        try {
            Thread.sleep(50L);
            // The lookup goes through String's class, so a path without a leading slash resolves
            // relative to the java.lang package.
            InputStream is = "".getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(is, "audio/midi");

            if (listener == null) {
                listener = new MidiPlayer();
            }

            player.addPlayerListener(listener);
            // Under MMAPI a loop count of -1 plays indefinitely.
            player.setLoopCount(loops);
            player.start();

            player.getControl("VolumeControl");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop(int fadeTime) {
        try {
            if (player != null) {
                player.removePlayerListener(listener);
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void replay() {
        if (currentResource != null && player == null) {
            play(currentResource, loopCount);
        }
    }

    public static void stopSafely() {
        try {
            if (player != null) {
                stop(10);
            }
        } catch (Exception e) {
        }
    }

    public static void restart() {
        try {
            if (player != null) {
                stop(10);
            }
            replay();
        } catch (Exception e) {
        }
    }
}
