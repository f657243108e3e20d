/*
 * Draws a scrolling list of text items that can have a wrapped title, icons, one byte value per
 * item and a disabled mask. It has two looks: a bordered box with a highlight bar, or, in the
 * titled constructors, centred entries with borders. onKey and handlePointer move `selected` and
 * adjust `topIndex` so that the selection stays inside the window of visibleRows rows. paint draws
 * that window and records each row's y in itemTops for pointer hit tests. runMenu and
 * runMenuWithHint push the panel as a layer and poll canvas.keyState until a confirm or cancel key
 * arrives; the hint variant also keeps a TextDialog's text in step with the selection. While
 * GridPanel.overlayMode is set, paint hands all drawing to GridPanel.paintOverlay.
 */
package talradex.system.ui;

import talradex.system.client.GameView;
import talradex.system.client.ScreenListener;
import talradex.system.client.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel extends Widget {

	GameView canvas;
	ScreenListener screen;
	String[] textLines;
	String[] items;
	Image[] icons;
	byte[] values;
	boolean[] disabled;

	int visibleRows;

	int selected;
	int topIndex;

	/**
	 * The two titled constructors replace this default with a fixed height chosen by screen
	 * height.
	 */
	int itemHeight = GameView.fontHeight + 2;

	int iconOffset;
	int glyphWidth = 0;
	public static int baseWidth = 176;
	public static int baseHeight = 208;
	public static int baseOffsetX = 0;
	public static int baseOffsetY = 0;

	boolean isTitled = false;
	boolean bannerMode;

	int scrollOffset;
	boolean scrollRight = true;

	/**
	 * paint fills this with each visible row's top plus 10. It stays null until the first paint,
	 * so handlePointer ignores pointer input before then.
	 */
	int[] itemTops;

	/**
	 * The height fits numItems rows plus the borders, and the panel is centred on screen. If the
	 * title lines and items together are fewer than numItems, the height shrinks to that count.
	 * For example, numItems 5 with 3 items and no title gives 3 * itemHeight + 2 * offsetY + 2.
	 */
	public MenuPanel(int width, int numItems, String title, String[] items, Image[] icons, byte[] values, GameView canvas, ScreenListener screen) {
		this.canvas = canvas;
		this.screen = screen;

		// baseOffsetX and baseOffsetY are static, so each new panel sets them for every panel, and only
		// when the canvas exceeds 176x208. For example, a 240-wide canvas gives (240 - 176) >> 1 =
		// 32.
		if (canvas.getWidth() > baseWidth) {
			baseOffsetX = ((canvas.getWidth() - baseWidth) >> 1);
		}
		if (canvas.getHeight() > baseHeight) {
			baseOffsetY = ((canvas.getHeight() - baseHeight) >> 1);
		}
		this.visibleRows = numItems;
		setSize(width, numItems * itemHeight + (offsetY << 1) + 2);
		setPos((GameView.getScreenWidth() - this.width) >> 1, (GameView.getScreenHeight() - this.height) >> 1);
		initItems(title, items, icons, values);
		if (items.length + textLines.length < numItems) {
			int num = items.length + textLines.length;
			setSize(this.width, num * itemHeight + (offsetY << 1) + 2);
			setPos(this.posX, (GameView.getScreenHeight() - this.height) >> 1);
		}
		isTitled = false;
	}

	public MenuPanel(int x, int y, int width, int height, String title, String[] items, byte[] values, GameView canvas, ScreenListener screen) {
		this.canvas = canvas;
		this.screen = screen;

		if (canvas.getWidth() > baseWidth) {
			baseOffsetX = ((canvas.getWidth() - baseWidth) >> 1);
		}
		if (canvas.getHeight() > baseHeight) {
			baseOffsetY = ((canvas.getHeight() - baseHeight) >> 1);
		}
		setSize(width, height);
		setPos(x, y);
		initItems(title, items, null, values);
		// Rows that fit in the client height, minus the rows taken by title lines.
		this.visibleRows = (height - (offsetY << 1) - 2) / itemHeight - textLines.length;

		if (canvas.getHeight() >= 360) {
			itemHeight = 18;
		} else {
			itemHeight = 14;
		}
		isTitled = true;

		bannerMode = true;
		// glyphWidth is the measured width of this fixed string, used as the border width around
		// each entry in titled mode.
		glyphWidth = GameView.measureString("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d");
	}

	public MenuPanel(int x, int y, int width, int height, String title, String[] items, byte[] values, GameView canvas, boolean transparent, ScreenListener screen) {
		this.canvas = canvas;
		this.screen = screen;
		if (canvas.getWidth() > baseWidth) {
			baseOffsetX = ((canvas.getWidth() - baseWidth) >> 1);
		}
		if (canvas.getHeight() > baseHeight) {
			baseOffsetY = ((canvas.getHeight() - baseHeight) >> 1);
		}
		setSize(width, height);
		setPos(x, y);
		initItems(title, items, null, values);

		if (canvas.getHeight() >= 360) {
			itemHeight = 20;
		} else {
			itemHeight = 14;
		}
		this.visibleRows = (height - (offsetY << 1) - 2) / itemHeight - textLines.length;
		isTitled = transparent;
		glyphWidth = GameView.measureString("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03");
	}

	/**
	 * The title is wrapped to the panel width minus offsetX and 2. A null title leaves textLines
	 * empty, not null, because the row arithmetic elsewhere reads its length.
	 */
	private void initItems(String title, String[] items, Image[] icons, byte[] values) {
		if (title != null) {
			Vector lines;
			GameView.wrapText(lines = new Vector(), title, width - offsetX - 2);
			textLines = new String[lines.size()];
			lines.copyInto(textLines);
		} else {
			textLines = new String[0];
		}
		// trailing "-" entries are cut off
		int count = 1;
		// count ends one past the last entry that is not "-" and starts at 1, so the first entry
		// is always kept.
		for (int i = 0; i < items.length; i++) {
			if (items[i] != "-") {
				count = i + 1;
			}
		}

		this.items = new String[count];
		for (int i = 0; i < count; i++) {
			this.items[i] = items[i];
		}
		this.icons = icons;
		this.values = values;
		if (icons != null) {
			// All icons are drawn as if they had the width of the first one. Text starts that
			// width plus 2 pixels in.
			iconOffset = icons[0].getWidth() + 1 + 1;
		} else {
			iconOffset = 1;
		}
	}

	/**
	 * Key 1 moves up, stopping at 0, and key 2 moves down, stopping at the last item. topIndex
	 * moves by one when the selection leaves the window. Both keys reset the text scroll so a new
	 * selection starts unscrolled.
	 */
	public final void onKey(int key) {
		if (isRepeatKey(key)) {
			return;
		}
		if (key == 1) {
			selected--;
			if (selected < 0) {
				selected = 0;
				if (visibleRows < items.length) {
					topIndex = 0;
				}
			} else if (topIndex > selected) {
				topIndex--;
			}
	
			scrollOffset = 0;
			scrollRight = true;
		} else {
			if (key == 2) {
				if (selected < items.length - 1) {
					selected++;
				}

				if (selected >= items.length) {
					selected = items.length - 1;
					topIndex = items.length - visibleRows;
	
				} else if (selected >= topIndex + visibleRows) {
					topIndex++;

				}

				scrollOffset = 0;
				scrollRight = true;
			} else {
				return;
			}
		}
	}

	/**
	 * topIndex changes only when the cursor is past the first window, and then the cursor becomes
	 * the bottom row. For example, visibleRows 4 and cursor 6 give topIndex 3.
	 */
	private void selectIndex(int cursor) {
		selected = cursor;

		if (cursor >= visibleRows) {
			topIndex = cursor - visibleRows + 1;
		}
	}

	/**
	 * Returns -2 for a disabled entry, so callers can tell it apart from a real index.
	 */
	public final int getSelected() {
		if (disabled != null && disabled[selected]) {
			return -2;
		}

		return selected;
	}

	/**
	 * Returns -1 when there are no values, -2 for a disabled entry, and otherwise the byte value
	 * of the selected entry.
	 */
	public final int getSelectedValue() {
		if ((values != null) && (values.length > 0)) {
			if (disabled != null && disabled[selected]) {
				return -2;
			}

			return values[selected];
		}

		return -1;
	}

	public final void setItem(String string, int i) {
		if (i >= 0 && i < items.length) {
			items[i] = string;
		}
	}

	public final void update() {
		icons = null;
	}

	/**
	 * A tap on the row already selected returns true and acts as a confirm. A tap on another row
	 * only selects it and returns false. Rows are matched against itemTops from the last paint,
	 * and only taps within the panel's x range count.
	 */
	public final boolean handlePointer(int x, int y) {
		if (itemTops == null) {
			return false;
		}
		if ((x < posX) || (x > posX + width)) {
			return false;
		}

		for (int i = 0; i < itemTops.length; i++) {
			int top = itemTops[i];
			int bottom = top + itemHeight;
			if ((y < top) || (y >= bottom)) {
				continue;
			}

			if (selected == (i + topIndex)) {
				selectIndex(topIndex + i);
				return true;
			}

			selectIndex(topIndex + i);
			return false;
		}

		return false;
	}

	public final void paint(Graphics g) {

		if (GridPanel.overlayMode) {
			GridPanel.paintOverlay(g, screen);
			return;
		}
		if (!this.isTitled) {
			Widget.drawPlainBorder(this.posX, this.posY, this.width, this.height, g);
		}

		int posX, posY;
		if (isTitled) {
			posX = this.posX;
			posY = this.posY + 12;
			if (bannerMode) {
				posY = GameView.fontHeight;
			}
		} else {
			posX = this.posX + 1 + Widget.offsetX;
			posY = this.posY + 1 + Widget.offsetY;

		}

		int clientWidth = width - (Widget.offsetX << 1) - 2;
		int clientHeight = height - (Widget.offsetY << 1) - 2;

		// The scroll bar appears only when there are more items than visibleRows.
		int totalItems = items.length + textLines.length;
		boolean showScrollBar = totalItems > visibleRows + textLines.length;

		int barX = posX + clientWidth - 3 + 1;
		int barY = posY + textLines.length * itemHeight;
		int barHeight = clientHeight - textLines.length * itemHeight;

		int itemTextWidth = (showScrollBar) ? clientWidth - 3 - 2 : clientWidth - 1;

		int halfTextHeight = 0;
		if (isTitled) {
			halfTextHeight = GameView.smallFont.getHeight() >> 1;
		}

		if (icons != null) {
			itemTextWidth -= icons[0].getWidth() + 1;
		}

		if (textLines.length != 0) {
			for (int l = 0; l < textLines.length; l++) {
				drawOutlinedText(textLines[l], this.posX + (width >> 1), posY + 1, 0x1f140b, 0xffffff, Graphics.HCENTER | Graphics.TOP, g);
				posY += itemHeight;
			}
		}

		if (itemTops == null) {
			itemTops = new int[visibleRows];
		}

		for (int i = topIndex; i < topIndex + visibleRows && i < items.length; i++) {
			// An item equal to the empty literal ends paint here, which also skips the remaining
			// rows and the scroll bar.
			if (items[i] == "") {
				return;
			}
			// Subtraction binds tighter than >>, so this is half the space left after the fixed
			// reference text, which centres the entries.
			int w = width - GameView.textWidth("一二一二一") >> 1;
			if (icons != null) {
				g.setClip(posX, posY, icons[i].getWidth(), icons[i].getHeight());
				g.drawImage(icons[i], posX, posY + (icons[i].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
			}
			g.setClip(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
			// Records where this row sits for handlePointer.
			itemTops[i - topIndex] = posY + 10;
			if (i == selected) {

				if (!isTitled) {
					g.setColor(0xC4DF9C);
					g.fillRect(posX + iconOffset, posY, itemTextWidth, itemHeight);
					g.setColor(0);
				} else {
					posY += 10;
				}

				// text wider than the row scrolls back and forth
				int tw = GameView.smallFont.stringWidth(items[i]) - itemTextWidth;
				if (tw > 0) {
					if (scrollRight) {
						scrollOffset -= 2;
					} else {
						scrollOffset += 2;
					}

					// While the text is wider than the row, the offset moves 2 pixels each paint
					// and reverses once it passes +10 or -tw - 10. For example, tw 30 swings
					// between about 10 and -40.
					if ((scrollOffset > 10) || (scrollOffset < -tw - 10)) {
						scrollRight = !scrollRight;
					}
				}
				if (!isTitled) {
					GameView.drawShadowText(items[i], posX + iconOffset + scrollOffset, posY + 1, 0x5039, 0xd8f4fe, Graphics.LEFT | Graphics.TOP, g);

				} else {
					// The selected entry gets a blinking border, the others a plain one.
					// Four-character items are recentred by their own width.
					Widget.drawBlinkBorder(posX + w - GameView.measureString((posX == 2) ? "1" : "一"), posY + halfTextHeight - 2, this.glyphWidth, GameView.fontHeight + 3, g);
					if (items[i].length() == 4) {
						w = width - GameView.textWidth(items[i]) >> 1;
					}
					g.setColor(0x790000);
					g.drawString(items[i], posX + w, posY + halfTextHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (isTitled) {
					posY += 10;
				}

				if (!isTitled) {
					GameView.drawShadowText(items[i], posX + iconOffset, posY, 0xd8f4fe, 0x5039, Graphics.LEFT | Graphics.TOP, g);

				} else {
					Widget.drawPlainBorder(posX + w - GameView.measureString((posX == 2) ? "1" : "一"), posY + halfTextHeight - 2, this.glyphWidth, GameView.fontHeight + 3, g);
					if (items[i].length() == 4) {
						w = width - GameView.textWidth(items[i]) >> 1;
					}
					g.setColor(0x790000);
					g.drawString(items[i], posX + w, posY + halfTextHeight, Graphics.TOP | Graphics.LEFT);
				}

			}

			posY += itemHeight;
		}

		g.setClip(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());

		if (showScrollBar) {
			System.out.println("showScrollBar");
			int trackHeight = barHeight - 2;
			// Scaling by 10000 and dividing back equals integer division. The remainder is added
			// to the thumb length: with trackHeight 100 and 7 items the step is 14 and the thumb
			// 16. This local shadows the field.
			int itemHeight = trackHeight * 10000 / items.length;
			itemHeight = itemHeight / 10000;
			int remainder = trackHeight % items.length;
			g.setColor(0x333333);
			g.fillRect(barX, barY, 3, barHeight);
			g.setColor(0x888888);
			g.fillRect(barX + 1, barY + 1 + selected * itemHeight, 1, itemHeight + remainder);
		}
	}

	/**
	 * Keys 25 or 16 return the index, or the value if returnValues is set, cast to a byte; a
	 * disabled entry gives -2. Key 64 returns -1, the same result as a missing value array.
	 */
	public static byte runMenu(boolean returnValues, MenuPanel menu, GameView canvas) {
		canvas.pushLayer(menu);

		byte leftKeyCode = menu.getLeftKeyCode();
		byte rightKeyCode = menu.getRightKeyCode();
		canvas.getScreen().render(canvas.getCanvasGraphics());
		while (true) {
			int k = canvas.keyState;

			if ((leftKeyCode != -1) && ((k == 25) || (k == 16))) {
				canvas.popLayer();
				return (byte)(returnValues ? menu.getSelectedValue() : menu.getSelected());
			}

			if ((rightKeyCode != -1) && (k == 64)) {
				canvas.popLayer();

				return -1;
			}

			menu.onKey(k);
			canvas.flushGraphics();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The outline is the text drawn four times, one pixel left, up, right and down, with the main
	 * text drawn on top.
	 */
	public static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics g) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Unlike runMenu, only key 25 confirms here. On exit it pops two layers: the hint dialog
	 * pushed here and the one below it.
	 */
	public static byte runMenuWithHint(boolean returnValues, MenuPanel menu, String[] hints, GameView canvas) {
		TextDialog infoBox = new TextDialog(canvas);
		int selected = menu.getSelected();
		infoBox.setAutoScroll(true);
		infoBox.setTextIndented(hints[selected], 2, 10);
		infoBox.lastScrollTime = System.currentTimeMillis();
		// On screens taller than 360, the dialog is raised by half the height minus 240. For
		// example, a height of 640 lifts it by 80.
		if (GameView.getScreenHeight() > 360) {
			infoBox.setPos(0, GameView.getScreenHeight() - infoBox.getHeight() - ((GameView.getScreenHeight() >> 1) - 240));
		} else {
			infoBox.setPos(0, GameView.getScreenHeight() - infoBox.getHeight());
		}
		infoBox.setDirty(true);
		infoBox.setKeyCodes((byte)0, (byte)-1);
		canvas.pushLayer(infoBox);
		canvas.getScreen().render(canvas.getCanvasGraphics());
		canvas.flushGraphics();
		infoBox.attach(menu);
		byte leftKeyCode = menu.getLeftKeyCode();
		byte rightKeyCode = menu.getRightKeyCode();
		while (true) {
			int k = canvas.keyState;
			if ((leftKeyCode != -1) && (k == 25)) {
				canvas.popLayer();
				canvas.popLayer();

				return (byte)(returnValues ? menu.getSelectedValue() : menu.getSelected());
			}

			if ((rightKeyCode != -1) && (k == 64)) {
				canvas.popLayer();
				canvas.popLayer();

				return -1;
			}

			menu.onKey(k);
			int newSelected = menu.getSelected();
			// The hint text is replaced only when the selection changes, so the dialog keeps its
			// scroll position while the selection stays put.
			if (newSelected != selected) {
				infoBox.setTextIndented(hints[newSelected], 2, 10);
				infoBox.setDirty(true);
				selected = newSelected;
			}
			infoBox.setDirty(true);
			canvas.getScreen().render(canvas.getCanvasGraphics());
			canvas.flushGraphics();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
