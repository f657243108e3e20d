/*
 * Tests start a new game and step through the shipped story scripts with key presses, reading the
 * controller's stat values, item slots, map and scene fields by reflection after each step. One
 * test builds a TextDialog directly to check coloured text, then feeds a hand-built script stream
 * to ScriptLoader to check a choice without a hint. Another checks which MIDI resource plays. The
 * scene field holds the controller that newGame returns, and stat, slot and placeName read through
 * it, so newGame must run first.
 */
package talradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 3, 9 and 15: a new game, the shipped story scripts and the music.
 */
public class StoryTest extends GameTest {
    static final String CONTROLLER = "talradex.system.GameController";
    static final String OBJECT = "talradex.system.GameObject";
    Object scene;

    /**
     * Index 0 is gold and index 5 is the day, as the assertions below use them.
     */
    int stat(int index) throws Exception {
        return ((int[]) game.get(scene, "statValues"))[index];
    }

    /**
     * Slots are bytes widened to int, so they hold -128 to 127.
     */
    int slot(int index) throws Exception {
        return ((byte[]) game.get(scene, "itemSlots"))[index];
    }

    /**
     * The place name lives on the controller's nested scene object, not on the controller itself.
     */
    String placeName() throws Exception {
        return (String) game.get(game.get(scene, "scene"), "placeName");
    }

    @Test
    public void newGameEntersSceneOneAndShowsItsFirstText() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        assertEquals(CONTROLLER, scene.getClass().getName());
        assertEquals(1, game.integer(scene, "mapId"));
        assertEquals("校园", placeName());
        assertTrue(game.dialogText().startsWith("开学第一天"));
        // The day starts at 1, set by script 0.
        assertEquals("day 1 from script 0", 1, stat(5));
    }

    @Test
    public void bothScenesPlayThroughEveryKindOfCommand() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        game.pressFor(GameDriver.FIRE, "TextDialog");
        // The first dialog step sets the speaker's portrait id to 1 and loads its image.
        assertEquals("the speaker's portrait", 1, game.integer(scene, "portraitId"));
        assertNotNull(game.get(scene, "portrait"));

        game.pressFor(GameDriver.FIRE, "MenuPanel");
        // LEFT_SOFT picks the first of the two answers: slot 12 gets 1 and stat 1 becomes 10.
        assertArrayEquals(new String[] {"很高兴认识你", "没时间"}, (String[]) game.get(game.topLayer(), "items"));
        game.pressFor(GameDriver.LEFT_SOFT, "TextDialog");
        assertEquals("the first answer", 1, slot(12));
        assertEquals("陈琳对你笑了笑。", game.dialogText());
        assertEquals(10, stat(1));

        game.pressFor(GameDriver.FIRE, "TextDialog");
        game.pressFor(GameDriver.FIRE, "GridPanel");
        // The grid step sets four portrait bounds and starts the cursor on part 3. It also raises
        // stat 1 from 10 to 15 and sets gold to 100.
        assertArrayEquals("the portrait's bounds", new int[] {-55, 55, 0, 250}, (int[]) game.get(scene, "portraitBounds"));
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("the cursor starts on part 3 of the portrait", 3, slot(13));
        assertEquals(15, stat(1));
        assertEquals("gold", 100, stat(0));

        game.press(GameDriver.FIRE);
        // The CG's chat sets the controller's pendingReturn, read through the class name, and
        // LEFT_SOFT clears it.
        GameDriver.waitFor("the CG's chat", () -> (Boolean) game.get(scene, "chatActive"));
        assertTrue(game.bool(CONTROLLER, "pendingReturn"));
        game.press(GameDriver.LEFT_SOFT);
        assertTrue("the soft key leaves the CG", !game.bool(CONTROLLER, "pendingReturn"));

        // Up to ten FIRE presses until the warp to map 2; the bound makes a missing warp fail the
        // assertions below rather than loop.
        for (int i = 0; i < 10 && game.integer(scene, "mapId") != 2; i++) {
            game.press(GameDriver.FIRE);
        }
        game.waitForLayer("TextDialog");
        assertEquals("the warp", 2, game.integer(scene, "mapId"));
        assertEquals("图书馆", placeName());
        assertEquals("真巧，你也来看书？", game.dialogText());
        // find is called with a null target and an object id, where id 0 is the player, whom the
        // warp placed at column 3, row 5.
        Object player = game.call(null, OBJECT, "find", new Class<?>[] {int.class}, 0);
        assertEquals("the warp's column", 3, game.integer(player, "col"));
        assertEquals("the warp's row", 5, game.integer(player, "row"));
        Object actor = game.call(null, OBJECT, "find", new Class<?>[] {int.class}, 2);
        assertEquals("renamed by script", "月岚", game.get(actor, "name"));

        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("要送月岚一份礼物吗？", game.dialogText());
        // Object 5 was moved and then removed, so find returns null.
        assertNull("moved, then removed", game.call(null, OBJECT, "find", new Class<?>[] {int.class}, 5));
        game.pressFor(GameDriver.LEFT_SOFT, "TextDialog");
        assertEquals("月岚收下了你的心意。", game.dialogText());
        // Gold of 100 meets the 50 needed, so slot 14 gets 2. Slot 15 may be any of 1 to 3, and
        // the gift then takes gold from 100 to 50.
        assertEquals("100 gold is at least 50", 2, slot(14));
        assertTrue(slot(15) >= 1 && slot(15) <= 3);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals(50, stat(0));
        assertEquals(10, stat(2));

        game.pressFor(GameDriver.FIRE, "MenuPanel");
        // RIGHT_SOFT answers the last menu, which leads to the closing text; FIRE then returns to
        // the main menu.
        game.pressFor(GameDriver.RIGHT_SOFT, "TextDialog");
        assertEquals("今天就到这里，回到主菜单。", game.dialogText());
        game.press(GameDriver.FIRE);
        game.waitForMainMenu();
    }

    @Test
    public void aTextBoxDrawsAColouredRunAndAChoiceWithoutHintStoresTheChosenOptionsId() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        Object view = game.view();
        // Built directly from the view's class, so setText and paint are checked apart from any
        // script.
        Object box = game.gameClass("talradex.system.ui.TextDialog").getConstructor(view.getClass()).newInstance(view);
        game.call(box, null, "setText", new Class<?>[] {String.class, int.class}, "AB#rWWWW#CD", 3);
        Image image = Image.createImage(240, 320);
        game.call(box, null, "paint", new Class<?>[] {Graphics.class}, image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int red = 0;
        // Counts pixels whose RGB, ignoring alpha, is pure red, which the #r run must produce.
        for (int pixel : pixels) {
            red += (pixel & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        assertTrue("the #r run is drawn red", red > 0);

        // Script 2 becomes one entry (while slot 21 is 0): a choice of "A#B" with no hint into
        // slot 20, then slot 21 set to 1. Scene 1's running entry goes on to its own choice first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {3, 0, 0, 0, 0, 0, 1, 1, 3, 0, 21, 0, 2, 30, 20, 0});
        out.writeUTF("");
        out.writeUTF("A#B");
        out.write(new byte[] {7, 21, 1});
        // Called with a null target, adding the encoded entry to the running controller.
        game.call(null, "talradex.system.ScriptLoader", "readScripts", new Class<?>[] {DataInputStream.class, scene.getClass()},
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), scene);
        // Scene 1's choice comes first; LEFT_SOFT there leads to the new choice, where "A#B"
        // splits into A and B after a first item the panel adds.
        game.pressFor(GameDriver.FIRE, "TextDialog");
        game.pressFor(GameDriver.FIRE, "MenuPanel");
        game.pressFor(GameDriver.LEFT_SOFT, "MenuPanel");
        assertArrayEquals(new String[] {"自定义触摸", "A", "B"}, (String[]) game.get(game.topLayer(), "items"));
        // DOWN moves from the added first item to A, and choosing it stores option 1 in slot 20
        // before slot 21 becomes 1.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the choice", () -> slot(21) == 1);
        assertEquals("A is option 1", 1, slot(20));
    }

    @Test
    public void theSceneTunePlaysWhenSoundIsOn() throws Exception {
        // LEFT_SOFT turns sound on, so the menu tune and then the scene tune actually play.
        game = GameDriver.start(GameDriver.LEFT_SOFT);
        assertEquals("/0.mid", game.get("talradex.system.MidiPlayer", "currentResource"));
        scene = game.newGame();
        assertEquals("/2.mid", game.get("talradex.system.MidiPlayer", "currentResource"));
        Player player = (Player) game.get("talradex.system.MidiPlayer", "player");
        assertEquals(Player.STARTED, player.getState());
    }
}
