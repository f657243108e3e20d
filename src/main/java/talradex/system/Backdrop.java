/*
 * Sets up and draws a screen background and shows loading progress while script data is read. The
 * String constructor builds a tiled backdrop from the first "bgimg" animation frame plus an
 * overlay image from /sprite/bg<id>.bin, and works out tile counts and the overlay's position. The
 * short constructor only loads a full-screen picture from /sprite/cg<id>.bin. drawBackground
 * paints the tiles and overlay, and drawCg paints the picture. run polls dataStream,
 * ScriptLoader's counters and the controller's wait state, and calls showProgress every 10 ms
 * until each stage ends.
 */
package talradex.system;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talradex.system.client.Animation;
import talradex.system.client.GameView;

public final class Backdrop
  implements Runnable
{
	/**
	 * Exceptions are only printed, so a failed load leaves the image null and the counts at their
	 * defaults.
	 */
	Backdrop(String bgId, GameController screen) {
		placeName = "";
		tilesAcross = 0;
		tilesDown = 0;
		overlayImage = null;
		tileImage = null;
		frames = null;
		this.screen = null;
		tileCols = 8;
		tileRows = 8;
		dataStream = null;
		cgImage = null;
		tileRow = 0;
		tileCol = 0;
		drawX = 0;
		drawY = 0;
	  try {
		this.screen = screen;
		screenWidth = screen.screenWidth;
		screenHeight = screen.screenHeight;
			Animation.load("bgimg", null, false, (byte)0);
		// The frame must be fetched before Animation.clearAll runs.
		tileImage = Animation.find("bgimg_0", false).getImage();
		overlayImage = GameView.loadImage("/sprite/bg" + bgId + ".bin");
			Animation.clearAll();
		if (tileImage != null) {
		  // Adding one tile before dividing gives one extra tile, so a partial tile is never left
		  // at the edge: width 176 with 24-px tiles gives (176+24)/24 = 8 tiles, covering 192 px.
		  tilesAcross = ((screen.screenWidth + tileImage.getWidth()) / tileImage.getWidth());
		  tilesDown = ((screen.screenHeight + tileImage.getHeight()) / tileImage.getHeight());
		  tileCols = tilesAcross;
		  tileRows = tilesDown;
		  tileWidth = tileImage.getWidth();
		  tileHeight = tileImage.getHeight();
		}
		if (overlayImage != null) {
		  overlayWidth = overlayImage.getWidth();
		  overlayHeight = overlayImage.getHeight();
		  overlayX = (screen.screenWidth - overlayWidth >> 1);
		  // Subtraction binds tighter than >>, so the overlay is centred in the screen height
		  // minus 50 px. For height 320 and overlay height 200: (320-50-200)>>1 = 35.
		  overlayY = (screen.screenHeight - 50 - overlayHeight >> 1);
		}
	  }
	catch(Exception e) {
	  e.printStackTrace();
	}
}
	/**
	 * Resets the static tile size to 24×24, which every other Backdrop also sees.
	 */
	Backdrop(short id, GameController screen)	{
		placeName = "";
		tilesAcross = 0;
		tilesDown = 0;
		overlayImage = null;
		tileImage = null;
		frames = null;
		this.screen = null;
		tileCols = 8;
		tileRows = 8;
		dataStream = null;
		cgImage = null;
		tileRow = 0;
		tileCol = 0;
		drawX = 0;
		drawY = 0;
	  try {
		tileWidth = 24;
		tileHeight = 24;
		this.screen = screen;
		cgImage = GameView.loadImage("/sprite/cg" + id + ".bin");
		screenWidth = screen.screenWidth;
		screenHeight = screen.screenHeight;
	  }
	catch(Exception e) {
	  e.printStackTrace();
	}
}
  String placeName;
  int tilesAcross;
  int tilesDown;
  Image overlayImage;
  Image tileImage;
  Image[] frames;
  GameController screen;
  int tileCols;
  int tileRows;
  int screenWidth;
  int screenHeight;
  DataInputStream dataStream;
  Image cgImage;
  int overlayX; int overlayY;
  int overlayWidth; int overlayHeight;
  int tileRow; int tileCol;
  int drawX; int drawY;
  /**
   * Static, so the last instance built sets the tile step used by every drawBackground call.
   */
  static int tileWidth = 24;
  static int tileHeight = 24;
  
  public final void release() {
    cgImage = null;
    overlayImage = null;
    tileImage = null;
    System.gc();
}
  /**
   * Requires the String constructor to have loaded tileImage and overlayImage; it loops tileCols
   * by tileRows, stepping the draw position by the tile size.
   */
  public final void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    tileCol = 0; drawX = 0;
	while (tileCol < tileCols) {
      tileRow = 0; drawY = 0;
	  while (tileRow < tileRows) {
        graphics.drawImage(tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        tileRow += 1; drawY += tileHeight;
      }
      tileCol += 1; drawX += tileWidth;
    }
		// Clips 5 px off each side so the overlay never reaches the screen's outer edges.
		graphics.setClip(5, 0, screen.screenWidth - 10, screenHeight);
	graphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
	graphics.setClip(4, 0, screenWidth - 8, screenHeight);
	
	// Draws a border along the overlay's bottom and right edges, inside a 4-px side inset.
	graphics.setColor(15627395);
    graphics.drawLine(overlayX + 5, overlayY + overlayHeight, overlayX + overlayImage.getWidth(), overlayY + overlayHeight);
    graphics.drawLine(overlayX + overlayImage.getWidth(), overlayY, overlayX + overlayImage.getWidth(), overlayY + overlayHeight);
	// Restores the full-screen clip so later drawing is not cut.
	graphics.setClip(0, 0, screenWidth, screenHeight);
}

  /**
   * Centres cgImage and then blacks out the bands above and below it. For height 320 and a 200-px
   * image, each band is (160-100) = 60 px high.
   */
  final void drawCg(Graphics graphics)
  {
	graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(cgImage, (screenWidth >> 1) - (cgImage.getWidth() >> 1), (screenHeight >> 1) - (cgImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) - (cgImage.getHeight() >> 1));
    graphics.fillRect(0, screenHeight - ((screenHeight >> 1) - (cgImage.getHeight() >> 1)), screenWidth, (screenHeight >> 1) - (cgImage.getHeight() >> 1));
}
  
  /**
   * Runs in three stages: bytes still unread in dataStream, then commands not yet counted, then
   * the controller's pending code while it waits.
   */
  public final void run()
  {
	try {	// draws the loading progress until the script data is read
		int diff = 1;
		if (dataStream != null) {
			// Each script command counts as 100 units on top of the unread bytes. With 500 bytes
			// and 10 commands, diff = 1500; after reading 200 bytes and counting 3 commands,
			// progress = 1500 - 300 - 700 = 500.
			diff = dataStream.available() + ScriptLoader.scriptSizes[0] * 100;	//返回该流中剩余的 bytes 个数
			ScriptLoader.commandCounts[0] = 0;
		}
		while ((dataStream != null) && (dataStream.available() != 0)) {
			int progress = diff - dataStream.available() - (ScriptLoader.scriptSizes[0] - ScriptLoader.commandCounts[0]) * 100;
			screen.showProgress(0, progress, diff, frames, placeName);
			GameController.pause(10L);
		}
		// Continues once the stream is empty, and stops when the command count reaches the script
		// size or is negative.
		while ((ScriptLoader.commandCounts[0] >= 0) && (ScriptLoader.commandCounts[0] < ScriptLoader.scriptSizes[0])) {
			int progress = diff - 0 - (ScriptLoader.scriptSizes[0] - ScriptLoader.commandCounts[0]) * 100;
			screen.showProgress(0, progress, diff, frames, placeName);
			GameController.pause(10L);
		}
	  while ((screen.waiting) && (screen.pendingCode != 0)) {
		// While waiting, the total becomes 6 + baseTime + delay and the pending code is shown as
		// the progress value.
		diff = 6 + screen.baseTime + screen.delay;
		byte code = screen.pendingCode;
		screen.showProgress(0, code, diff, frames, placeName);
		GameController.pause(10L);
	  }
	  // A final call with progress equal to the total draws the bar as complete.
	  screen.showProgress(0, diff, diff, frames, placeName);
	  GameController.pause(10L);
	} catch (Exception e) {
	  e.printStackTrace();
	}
}
}
