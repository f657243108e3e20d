/*
 * Drives the running game through its in-game menu with real key presses, then checks the newest
 * layer, the texts it shows, the settings record and the static fields of the music player after
 * each step. openMenu starts a game, begins a new one and opens the menu over the scene's first
 * text box, and choose moves the selection down to an item. All game fields are read by reflection
 * through GameDriver, so renaming a game field breaks these tests.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 10, 12, 13 and 14: the in-game menu opened with the right soft key in scene 1.
 */
public class InGameMenuTest extends GameTest {
    /**
     * The static fields player and currentResource of this class tell whether music is playing and
     * which tune it is.
     */
    static final String PLAYER = "talradex.system.MidiPlayer";
    /**
     * The screen returned by newGame, kept so that a test can check that the menu closes back to
     * that same screen object.
     */
    Object scene;

    /**
     * Starts a game and opens the menu over its first text box.
     */
    void openMenu(int soundKey) throws Exception {
        // The settings test passes LEFT_SOFT here and then finds the sound on; the other menu
        // tests pass RIGHT_SOFT.
        game = GameDriver.start(soundKey);
        scene = game.newGame();
        // pressFor returns only once a new MenuPanel is the newest layer, so later presses reach
        // the menu and not the text box.
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");
    }

    void choose(int item) throws Exception {
        // Presses DOWN while the selection is below item, six times at most, so a menu that does
        // not move cannot loop forever; the assert then reports where the selection stopped.
        // Starting at 0, choose(4) presses four times.
        for (int i = 0; i < 6 && game.integer(game.topLayer(), "selected") < item; i++) {
            game.press(GameDriver.DOWN);
        }
        assertEquals(item, game.integer(game.topLayer(), "selected"));
    }

    @Test
    public void aboutMeLoveTargetsAndDiaryShowTheGameValuesAndCloseBackToTheScene() throws Exception {
        openMenu(GameDriver.RIGHT_SOFT);
        game.pressFor(GameDriver.FIRE, "ProfilePanel");
        Object profile = game.topLayer();
        assertEquals("22岁", game.get(profile, "ageText"));
        assertEquals(" 身高182cm", game.get(profile, "heightText"));
        assertNotNull("the avatar", game.get(profile, "avatar"));
        // pressFor sees a changed layer because the profile was the newest one before the press.
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");

        choose(1);
        game.pressFor(GameDriver.FIRE, "HeartbeatScreen");
        Object targets = game.topLayer();
        assertEquals(" 身高165cm", game.get(targets, "heightText"));
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.integer(targets, "targetIndex"));
        assertEquals(" 身高170cm", game.get(targets, "heightText"));
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.RIGHT);
        // From index 1, two more presses leave the index at 2, not 0, so it stops at the last of
        // three targets instead of wrapping.
        assertEquals("three targets", 2, game.integer(targets, "targetIndex"));
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");

        choose(2);
        game.pressFor(GameDriver.FIRE, "CompletionPanel");
        Object diary = game.topLayer();
        assertEquals("第      1      天", game.get(diary, "dayText"));
        assertEquals("星期一    9:00AM", game.get(diary, "dateText"));
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");

        // The right soft key on the menu itself closes it, and the scene's text box becomes the
        // newest layer again.
        game.pressFor(GameDriver.RIGHT_SOFT, "TextDialog");
        assertTrue("the script goes on", game.dialogText().startsWith("开学第一天"));
        assertTrue(!game.bool("talradex.system.GameController", "showLevelMenu"));
    }

    @Test
    public void systemSettingsTurnsTheSoundAndItsMusicOffAndOn() throws Exception {
        openMenu(GameDriver.LEFT_SOFT);
        choose(4);
        game.pressFor(GameDriver.FIRE, "MenuPanel");
        assertEquals("声音-已开", ((String[]) game.get(game.topLayer(), "items"))[0]);
        // FIRE on the first settings item switches the sound; the next pressFor then needs a new
        // settings MenuPanel, opened again from item 4.
        game.press(GameDriver.FIRE);
        assertEquals(0, settingsSound());
        assertNull("the music stopped", game.get(PLAYER, "player"));
        game.pressFor(GameDriver.FIRE, "MenuPanel");
        assertEquals("声音-已关", ((String[]) game.get(game.topLayer(), "items"))[0]);
        game.press(GameDriver.FIRE);
        assertEquals(1, settingsSound());
        // Switching the sound back on restarts the scene's tune, /2.mid, rather than staying
        // silent.
        assertNotNull("the scene's tune again", game.get(PLAYER, "player"));
        assertEquals("/2.mid", game.get(PLAYER, "currentResource"));
    }

    static int settingsSound() throws Exception {
        // The tests read byte 2 of record 1 of the settings store as the sound flag, 0 for off and
        // 1 for on.
        return GameDriver.record("EFglobal_003", 1)[2];
    }

    @Test
    public void backToTheMainMenuAsksAndOnlyYesLeaves() throws Exception {
        openMenu(GameDriver.RIGHT_SOFT);
        choose(5);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("你确定要返回主菜单吗？", game.dialogText());
        // Answering no brings the menu back, and the scene stays the current screen.
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");
        assertEquals(scene, game.screen());
        game.pressFor(GameDriver.FIRE, "TextDialog");
        // A plain press, because yes goes to the main menu, where waitForMainMenu expects no layer
        // at all.
        game.press(GameDriver.LEFT_SOFT);
        game.waitForMainMenu();
    }

    @Test
    public void pauseStopsTheMusicAndResumeWaitsForAKeyToBringItBack() throws Exception {
        game = GameDriver.start(GameDriver.LEFT_SOFT);
        scene = game.newGame();
        // Calls the MIDlet's pause and start the way the platform would, with no emulator window
        // involved.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertNull("music stopped", game.get(PLAYER, "player"));
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        GameDriver.waitFor("the press-any-key screen", () -> game.bool("talradex.system.client.GameView", "waitingForKey"));
        // Gives any late restart of the music time to happen before silence is checked.
        Thread.sleep(200);
        assertNull("still silent while waiting", game.get(PLAYER, "player"));
        game.press(GameDriver.FIRE);
        assertTrue(!game.bool("talradex.system.client.GameView", "waitingForKey"));
        assertEquals("/2.mid", game.get(PLAYER, "currentResource"));
        assertNotNull(game.get(PLAYER, "player"));
        assertEquals("the text box is back", "TextDialog", game.topLayerName());
    }
}
