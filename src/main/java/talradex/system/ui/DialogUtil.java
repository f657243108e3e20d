/*
 * Shows a modal text dialog and blocks the calling thread until the player confirms or cancels.
 * Each overload builds a TextDialog, fills it with setText, places it by the position code and
 * pushes it as a layer. It then polls gameCanvas.keyState every 20 ms, passing each state to the
 * dialog for scrolling and flushing graphics. It pops the layer before returning true for confirm
 * or false for cancel.
 */
package talradex.system.ui;

import talradex.system.client.GameView;

////////////////////////////////////////////////////////////////////////
public final class DialogUtil {
 public static boolean showDialog( String txt,
				      int nLines,
				      byte confirmKey,
				      byte cancelKey,
				      byte position,
				      GameView gameCanvas, boolean switchScreen )
 {
  // position: 1 = top, 2 = bottom, otherwise vertically centred
  TextDialog d = new TextDialog(gameCanvas);
  // setText must come before placement because it resets the dialog height, which the bottom and
  // centred positions read.
  d.setText(txt, nLines);
  if ( position == 1 ) d.setPos(d.getPosX(), 0);
  else if ( position == 2 ) d.setPos(d.getPosX(), GameView.getScreenHeight() - d.getHeight());
  else d.setPos(d.getPosX(), (GameView.getScreenHeight() - d.getHeight()) >> 1);
  d.setKeyCodes(confirmKey, cancelKey);
  gameCanvas.pushLayer(d);
  if ( switchScreen ) gameCanvas.getScreen().render(gameCanvas.getCanvasGraphics());
  for ( ;; ) {
   int keyState = gameCanvas.keyState;
   // Passing -1 disables confirmKey or cancelKey; with both -1 the loop never returns. State 25
   // always confirms, while 16, which a tap on the dialog also writes, confirms unless confirmKey
   // is 3.
   if ( confirmKey != -1 && (keyState == 25 || (keyState == 16 && confirmKey != 3)) ) {
    gameCanvas.popLayer();
    return true;
   } else if ( cancelKey != -1 && keyState == 64  ) {
    gameCanvas.popLayer();
    return false;
   }
   d.onKey(keyState);
   gameCanvas.flushGraphics();
   try { Thread.sleep(20); }
   catch ( Exception e ) { e.printStackTrace(); }
  }
 }

 public static boolean showDialog( String txt,
				      int nLines,
				      byte confirmKey,
				      byte cancelKey,
				      byte position,
				      GameView gameCanvas, boolean switchScreen, int dialogWidth, int dialogHeight )
 {
  // position: 1 = top, 2 = bottom, otherwise centred
  TextDialog d = new TextDialog(gameCanvas, dialogWidth, dialogHeight);
  d.setText(txt, nLines);

  if ( position == 1 ) d.setPos(d.getPosX(), 0);
  else if ( position == 2 ) d.setPos(d.getPosX(), GameView.getScreenHeight() - d.getHeight());
  else d.setPos(( (GameView.getScreenWidth() - dialogWidth) >> 1), (GameView.getScreenHeight() - d.getHeight()) >> 1);

  d.setKeyCodes(confirmKey, cancelKey);
  gameCanvas.pushLayer(d);
  if ( switchScreen ) gameCanvas.getScreen().render(gameCanvas.getCanvasGraphics());
  for ( ;; ) {
   int keyState = gameCanvas.keyState;
   if ( confirmKey != -1 && (keyState == 25 || (keyState == 16 && confirmKey != 3)) ) {
    gameCanvas.popLayer();
    return true;
   } else if ( cancelKey != -1 && keyState == 64  ) {
    gameCanvas.popLayer();
    return false;
   }
   d.onKey(keyState);
   gameCanvas.flushGraphics();
   try { Thread.sleep(20); }
   catch ( Exception e ) { e.printStackTrace(); }
  }
 }

}
