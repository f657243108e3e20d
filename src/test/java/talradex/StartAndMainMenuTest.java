/*
 * Tests drive the running game through GameDriver from its start into the main menu and each menu
 * item except play, reading private fields by name to check the menu index, the sub-states and the
 * saved settings record. Every test starts the game with a soft key that answers the start-up
 * sound question: RIGHT_SOFT leaves sound off and LEFT_SOFT turns it on. The select helper steps
 * right until selected, which reads the menu's index, reports the wanted item.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1, 2, 5, 6, 7 and 8: the start and every item of the main menu but the game itself.
 */
public class StartAndMainMenuTest extends GameTest {
    /**
     * Passed to game.get as a class name rather than an instance, so selectedIndex is looked up on
     * that class.
     */
    static final String MENU = "talradex.system.MainMenuScreen";

    /**
     * Read again after each change, so each assertion sees what the game saved at that point: byte
     * 0 is the format, byte 1 the header length, byte 2 the sound flag and byte 6 the speed.
     */
    static byte[] settingsRecord() throws Exception {
        return GameDriver.record("EFglobal_003", 1);
    }

    int selected() throws Exception {
        return ((Integer) game.get(MENU, "selectedIndex")).intValue();
    }

    /**
     * Relies on RIGHT wrapping over the seven items, so item must be 0 to 6 or the loop never
     * ends.
     */
    void select(int item) throws Exception {
        while (selected() != item) {
            game.press(GameDriver.RIGHT);
        }
    }

    @Test
    public void startWritesTheSoundAnswerAndShowsBothLogosThenTheMenu() throws Exception {
        // Answering the sound question with RIGHT_SOFT is why byte 2 of the saved record is 0.
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        byte[] record = settingsRecord();
        assertEquals("format", 3, record[0]);
        assertEquals("header length", 6, record[1]);
        assertEquals("sound off, as answered", 0, record[2]);
        assertEquals("second logo shown", 1, ((Integer) game.get("talradex.system.SplashScreen", "logoIndex")).intValue());
    }

    @Test
    public void arrowsAndTapsCycleTheSevenItemsAndTheBarRunsTheShownOne() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        // From item 0, RIGHT gives 1, then two LEFT presses give 0 and then wrap to 6.
        game.press(GameDriver.RIGHT);
        assertEquals(1, selected());
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        assertEquals("left from the first item wraps to the last", 6, selected());
        // The bar's top is the 320-pixel screen height less the font height less 45; with a font
        // height of 16 that is 259, so the taps land at y 269. x 190 hits the right arrow and x
        // 120 runs the shown item.
        int barTop = 320 - ((Integer) game.get("talradex.system.client.GameView", "fontHeight")).intValue() - 45;
        game.tap(190, barTop + 10);
        assertEquals("the right arrow wraps to the first", 0, selected());
        game.tap(120, barTop + 10);
        // Item 0 starts the game, and the check waits because the game screen need not be showing
        // yet when tap returns.
        GameDriver.waitFor("the game screen", () -> game.screen().getClass().getName().endsWith("GameController"));
    }

    @Test
    public void moreGamesShowsThePromoThatTheRightSoftKeyClosesAndASecondConfirmEnds() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        // Kept before moving, so promoState and subState are read from this same menu instance.
        Object menu = game.screen();
        select(2);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.get(menu, "promoState"));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.get(menu, "promoState"));
        // The first FIRE opens the promo again, and the second confirms it, which sets the
        // MIDlet's exit request.
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertTrue("the platform request ends the game", game.bool("talradex.GameMIDlet", "exitRequested"));
    }

    @Test
    public void settingsEntriesToggleTheSoundAndTheSpeedAndSaveThem() throws Exception {
        // LEFT_SOFT answered sound on, so the first settings entry reads as on and toggling it
        // saves 0.
        game = GameDriver.start(GameDriver.LEFT_SOFT);
        select(3);
        game.press(GameDriver.FIRE);
        game.waitForLayer("MenuPanel");
        String[] items = (String[]) game.get(game.topLayer(), "items");
        assertEquals("声音-已开", items[0]);
        // LEFT_SOFT toggles the highlighted entry, saves the record and closes the panel, which
        // leaves no top layer. The selection stays on item 3, so FIRE reopens the settings.
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("sound off in the settings record", 0, settingsRecord()[2]);
        assertEquals(null, game.topLayer());
        game.press(GameDriver.FIRE);
        game.waitForLayer("MenuPanel");
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("sound on again", 1, settingsRecord()[2]);
        game.press(GameDriver.FIRE);
        game.waitForLayer("MenuPanel");
        assertEquals("移动速度-慢", ((String[]) game.get(game.topLayer(), "items"))[1]);
        // DOWN moves to the speed entry, which starts at slow; toggling it stores 8 in byte 6.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("fast speed in the settings record", 8, settingsRecord()[6]);
    }

    @Test
    public void instructionsTypeOutPagesThatKeysCompleteAndTurn() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        select(4);
        game.press(GameDriver.FIRE);
        // The menu background colour sampled at pixel (2,2) tells the menu apart from the black
        // text page.
        int menuColour = 0x8ec2ff;
        assertEquals("the text page is black", 0, GameDriver.pixel(2, 2));
        int presses = 0;
        // Each FIRE either completes the page being typed or turns it. The cap of 60 presses makes
        // a page that never returns fail the assertion below rather than hang. Four or more
        // presses means at least two pages, each needing one press to complete and one to turn.
        while (GameDriver.pixel(2, 2) != menuColour && presses < 60) {
            game.press(GameDriver.FIRE);
            presses++;
        }
        assertEquals("back at the menu", menuColour, GameDriver.pixel(2, 2));
        assertTrue("a key completes a page and the next turns it, over several pages: " + presses, presses >= 4);
    }

    @Test
    public void exitAsksThenShowsTheRecommendPageWhoseRightSoftKeyEndsTheGame() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        Object menu = game.screen();
        // One LEFT from item 0 wraps to 6, the exit item.
        game.press(GameDriver.LEFT);
        assertEquals(6, selected());
        game.press(GameDriver.FIRE);
        // subState 1 is the exit question; confirming moves it to 2, the recommend page, where
        // RIGHT_SOFT requests exit.
        assertEquals("the exit question", 1, game.get(menu, "subState"));
        game.press(GameDriver.FIRE);
        assertEquals("the recommend page", 2, game.get(menu, "subState"));
        game.press(GameDriver.RIGHT_SOFT);
        assertTrue(game.bool("talradex.GameMIDlet", "exitRequested"));
    }
}
