/*
 * Runs the MIDlet lifecycle on a single GameView. The first startApp loads saved data, copies the
 * splash sound choice into the save header and writes it back, shows the splash and opens scene 1;
 * later calls only resume the view. createScene maps scene ids to screens, switchScreen asks the
 * view for a scene, and exitGame stops the music and ends the app.
 */
package talradex;

import talradex.system.GameController;
import talradex.system.MainMenuScreen;
import talradex.system.MidiPlayer;
import talradex.system.RecordStorage;
import talradex.system.SplashScreen;
import talradex.system.client.GameView;
import talradex.system.client.ScreenListener;
import talradex.system.client.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public static boolean exitRequested;
    Display display;
    GameView gameScreen;
    
    static
    {
        exitRequested = false;
    }
    
    protected void startApp()
    {
        try
        {
            // gameScreen doubles as the first-start marker: it is null only before setup, so a
            // resume after pauseApp goes straight to showNotify.
            if(gameScreen == null)
            {
            	RecordStorage.openStore("EFglobal_003", 1, null);
            	GameController.loadData(RecordStorage.readRecord(1));
            	RecordStorage.closeStore();

                display = Display.getDisplay(this);
                gameScreen = new GameView(this);
                new SplashCanvas(this);
                // The sound flag is stored in saveHeader[0] as 1 or 0 and saved at once, with the
                // store opened around saveData just as around the read above.
                if (SplashCanvas.soundOn) {
                	GameController.saveHeader[0]=1;
                } else {
                	GameController.saveHeader[0]=0;
                }
            	RecordStorage.openStore("EFglobal_003", 1, null);
        		GameController.saveData();
        		RecordStorage.closeStore();
                SplashScreen.show(display);
                gameScreen.setGameMidlet(this);
                switchScreen((byte)1);
                return;
            } else
            {
                gameScreen.showNotify();
                return;
            }
        }
        catch(Exception exception)
        {
        	printError(exception);
            return;
        }
    }
    
    static void printError(Exception e) {
    	e.printStackTrace();
	}

    protected void pauseApp()
    {
        gameScreen.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public final ScreenListener createScene(byte sceneId)
    {
        // Ids other than 1 and 4 yield null.
        switch(sceneId)
        {
        default:
            return null;
        case 1:
            return new MainMenuScreen();
        case 4:
            return new GameController();
        }
    }

    public final void switchScreen(byte sceneId)
    {
        gameScreen.requestScreen(sceneId);
        // setCurrent is skipped when the view is already shown, so repeated switches only change
        // the requested scene.
        if(display.getCurrent() != gameScreen)
            display.setCurrent(gameScreen);
    }
    
    public final void exitGame()
    {
        try
        {
            MidiPlayer.stopSafely();
            destroyApp(false);
            notifyDestroyed();
        }
        catch(Exception exception)
        {
        	exception.printStackTrace();
        }
    }
}
