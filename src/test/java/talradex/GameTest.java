package talradex;

import org.junit.After;

/**
 * A test that starts its own game; the game loop is ended after each test.
 */
abstract class GameTest {
    GameDriver game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }
}
