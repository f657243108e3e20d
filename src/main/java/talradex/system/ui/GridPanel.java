/*
 * Moves a cursor in whole cells over the game view and, on confirm, maps the cursor to a cell of a
 * layout table to choose a result byte. runSelection pushes the panel as a layer and polls
 * canvas.keyState in a loop, passing other keys to onKey until a confirm or cancel key arrives. On
 * confirm it plays an effect animation and waits for its last frame before popping the layer.
 * Cursor position, cell size and the effect are static, so every instance shares them, and so does
 * paintOverlay, which MenuPanel calls to draw the same effect over its own screen. Only paint and
 * paintOverlay call advance on the effect, so the wait in runSelection relies on them being
 * called.
 */
package talradex.system.ui;

import talradex.system.GameController;
import talradex.system.GameObject;
import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.ScreenListener;
import talradex.system.client.Widget;

import javax.microedition.lcdui.Graphics;

public final class GridPanel extends Widget {

	GameView canvas;
	GameController view;
	String[] labels; // 标签
	byte[] states;

	int currentIndex; // 游标当前位置

	static byte cellSize = 10; // 网格大小

	static int cursorY; // 游标y
	static int cursorX; // 游标x

	static Animation effect; // 效果
	Animation idleAnim;

	static long effectTime; // 效果延时
	static long idleTime;

	public static boolean overlayMode; 

	public GridPanel(String label, String[] labels, byte[] states, GameView canvas, GameController view) {
		this.canvas = canvas;
		this.view = view;

		this.labels = labels;
		this.states = states;

		// The cursor starts on the cell nearest the screen centre, at a multiple of cellSize plus
		// 1. For example, a width of 240 gives (120 / 10) * 10 + 1 = 121.
		cursorX = ((canvas.getWidth() >> 1) / cellSize) * cellSize + 1;
		cursorY = ((canvas.getHeight() >> 1) / cellSize) * cellSize + 1;

		// If loading throws, the exception is only printed and idleAnim may stay null, which paint
		// checks for.
		try {
			Animation.load("s1", null, false, (byte) 0);
			this.idleAnim = Animation.find("s1_0", false);
			Animation.load("xin", null, false, (byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes 1, 2, 4 and 8 move the cursor one cell up, down, left or right and wrap at the screen
	 * edges. currentIndex goes up on up or left and down on down or right, wrapping within
	 * states.length. Any other code changes nothing.
	 */
	public final void onKey(int type) {
		if (isRepeatKey(type)) {
			return;
		}

		if (type == 1) {
			cursorY -= cellSize; 

			if (cursorY < 0) {
				// Wraps to the last full cell row. For example, a height of 320 gives (32 - 1) *
				// 10 + 1 = 311.
				cursorY = (canvas.getHeight() / cellSize - 1) * cellSize + 1;

			}
			++currentIndex;
			if (currentIndex == states.length) {
				currentIndex = 0;
			}

		} else if (type == 2) {
			cursorY += cellSize;

			if (cursorY > canvas.getHeight()) {
				cursorY = 1;
			}
			// Lifting 0 to states.length before the decrement wraps the index to states.length -
			// 1.
			if (currentIndex == 0) {
				currentIndex = states.length;
			}
			--currentIndex;

		} else if (type == 4) {
			cursorX -= cellSize;

			if (cursorX < 0) {
				cursorX = (canvas.getWidth() / cellSize - 1) * cellSize + 1;
			}
			++currentIndex;
			if (currentIndex == states.length) {
				currentIndex = 0;
			}

		} else if (type == 8) {
			cursorX += cellSize;

			if (cursorX > canvas.getWidth()) {
				cursorX = 1;
			}
			if (currentIndex == 0) {
				currentIndex = states.length;
			}
			--currentIndex;

		}
	}

	/**
	 * Returns true when the pointer is within 10 pixels of the cursor on both axes. Otherwise it
	 * moves the cursor to the pointer, 8 pixels to the right, and returns false.
	 */
	public final boolean handlePointer(int x, int y) {

		if (Math.abs(cursorY - y) < 10 && Math.abs(cursorX - x) < 10) {
			return true;
		}
		cursorY = y;
		cursorX = x + 8;
		return false;
	}

	public final void update() {
		// effect is static, so clearing it here also stops the effect drawn by paintOverlay.
		effect = null;
		idleAnim = null;
	}

	public final void paint(Graphics g) {

		this.view.render(g);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		if (this.idleAnim != null) {
			this.idleAnim.drawAt(cursorX - 5, cursorY + 23, g);
			// Timing uses the wall clock, so the idle animation moves at most every 50 ms and the
			// effect every 80 ms, however often paint runs.
			if (System.currentTimeMillis() - idleTime > 50L) { 
				idleTime = System.currentTimeMillis();
				this.idleAnim.advance();
			}

		}
		if (effect != null) { // 效果
			effect.drawAt(cursorX, cursorY, g);
			if (System.currentTimeMillis() - effectTime > 80L) { 
				effectTime = System.currentTimeMillis();
				effect.advance();
			}

		}
	}

	/**
	 * Blocks until a result is chosen. It returns the state of the chosen cell, the last state
	 * plus 1 for a miss, or -3 on key 64 when the right key is enabled.
	 */
	public static byte runSelection(GridPanel grid, GameView canvas) {
		canvas.pushLayer(grid); 

		byte leftKeyCode = grid.getLeftKeyCode();
		byte rightKeyCode = grid.getRightKeyCode();

		canvas.getScreen().render(canvas.getCanvasGraphics());

		while (true) {

			int k = canvas.keyState;

			if ((leftKeyCode != -1) && ((k == 25) || (k == 16))) {

				// x and y are the cursor in map pixels. A negative value or one outside the grid
				// built from portraitId leaves cursorIndex at -1, and a positive cell value is a
				// 1-based index into labels and states.
				int x = grid.cursorX - ((canvas.getWidth() >> 1) + grid.view.portraitBounds[0]) + 5; 

				int y;
				if (canvas.getHeight() > 360) {
					y = grid.cursorY - ((canvas.getHeight() >> 1) + 125 - (grid.view.portraitBounds[3] - grid.view.portraitBounds[2]));     
				} else {
					y = grid.cursorY - (canvas.getHeight() - (grid.view.portraitBounds[3] - grid.view.portraitBounds[2]));
				}
				// Rows are indexed by y / cellSize and columns by x / cellSize, and the width of
				// row 0 bounds every row.
				byte[][] array = GameObject.getLayout(grid.view.portraitId);

				byte cursorIndex = -1;
				if ((x >= 0) && (y >= 0)) {
					if (((x / cellSize) < array[0].length) && ((y / cellSize) < array.length)) {
						cursorIndex = array[y / cellSize][(x / cellSize)];
					} else {
						cursorIndex = -1;
					}
				}

				if (cursorIndex > 0) {
					if (grid.labels[cursorIndex - 1].equals("5")) {
						effect = Animation.find("xin_0", false);
						effect.frameIndex = 0;
					} else if (grid.labels[cursorIndex - 1].equals("4")) {
						effect = Animation.find("xin_0", false);
						effect.frameIndex = 0;
					} else if (grid.labels[cursorIndex - 1].equals("3")) {
						effect = Animation.find("xin_0", false);
						effect.frameIndex = 0;
					} else if (grid.labels[cursorIndex - 1].equals("2")) {
						effect = Animation.find("xin_0", false);
						effect.frameIndex = 0;
					} else if (grid.labels[cursorIndex - 1].equals("1")) {
						effect = Animation.find("xin_1", false);
						effect.frameIndex = 0;
					}
				} else {
					effect = Animation.find("xin_1", false);
					effect.frameIndex = 0;
				}

				if (effect != null) {

					// wait until the effect animation has played through
					while (effect.frameIndex < effect.frameCount - 1) {
						canvas.flushGraphics();
						try {
							Thread.sleep(25);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The effect is cleared and one more frame is flushed, then the result stays on
				// screen for 500 ms before the layer is popped.
				effect = null;
				canvas.flushGraphics();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				canvas.popLayer();

				if (cursorIndex > 0) {
					System.out.println("状态@@@@@:" + grid.states[cursorIndex - 1]);
					return grid.states[cursorIndex - 1];
				} else {
					// A miss returns one more than the last state. For example, states {3, 5}
					// gives 6.
					System.out.println("状态---:" + (grid.states[(grid.states.length - 1)] + 1));
					return (byte) (grid.states[( grid.states.length - 1)] + 1);
				}
			}

			if ((rightKeyCode != -1) && (k == 64)) {
				canvas.popLayer();

				return -3;
			}

			grid.onKey(k);

			canvas.flushGraphics();
			try {
				Thread.sleep(25);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the listener's screen, then the shared effect at the shared cursor, advancing it on
	 * the same 80 ms timer as paint.
	 */
	public static void paintOverlay(Graphics g, ScreenListener listener) {
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

		listener.render(g);

		if (effect != null) {
			effect.drawAt(cursorX, cursorY, g);
			if (System.currentTimeMillis() - effectTime > 80L) {
				effectTime = System.currentTimeMillis();
				effect.advance();
			}

		}
	}
}
