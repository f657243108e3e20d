/*
 * Draws a menu panel over the game scene and handles keys and taps on it. A nonzero mode builds a
 * load/save slot picker: a two-position slider switches a "save progress"/"load progress" label,
 * and the options are the three slot names. Mode zero shows two service entries whose labels
 * depend on stored record values. paint records each option row's top in optionTops, and
 * handlePointer hit-tests against those values, so taps on options only register after a paint.
 * Keys 4/8 move the slider and keys 1/2 move the cursor; each move is followed by a 100 ms pause.
 */
package talradex.system;

import javax.microedition.lcdui.Graphics;

import talradex.system.client.GameView;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.ui.MenuPanel;

public final class SaveMenu
  extends Widget
  implements WidgetListener
{
  GameView canvas;
  GameController game;
  public String[] options;
  String[] alternateOptions;
  String title;
  byte mode;
  /**
   * Filled by paint; handlePointer relies on those values.
   */
  int[] optionTops;
  byte sliderValue;
  byte cursor;
  byte frameCounter;
  int originX; int originY;
  
  public SaveMenu(GameController game, GameView view, int width, int height, byte mode) {
    title = "";
    this.mode = 0;
    canvas = view;
    this.game = game;
    setPos(MenuPanel.baseOffsetX, MenuPanel.baseOffsetY);
    setSize(width, height);
	originX = game.screenWidth - MenuPanel.baseWidth >> 1;
    originY = game.screenHeight - MenuPanel.baseHeight >> 1;
	this.mode = mode;
    if (mode != 0) {
		alternateOptions = new String[] { "保存进度", "载入进度" };
		// sliderValue 0 or 1 picks the label from alternateOptions.
		options = new String[] { GameController.slotNames[0], GameController.slotNames[1], GameController.slotNames[2] };
		title = "读取存档";
	} else {
		// The "buy" label is shown when record value (32,1) equals 1 or record value (13,4) is
		// nonzero.
		options = new String[] { RecordStorage.readRecordOffset(32, 1) == 1 ? "购买随时保存" : "随时保存功能", RecordStorage.readRecordOffset(13, 4) != 0 ? "购买触摸功能" : "触摸功能" };
		title = "特别服务";
	}
    if (optionTops == null) {
      optionTops = new int[options.length];
    }
  }
  
  public final void update()
  {
    options = null;
    alternateOptions = null;
  }
  
  public final void paint(Graphics graphic)
  {
    game.render(graphic);
    graphic.setClip(0, 0, game.screenWidth, game.screenHeight);
    drawRoundFrame(originX - offsetX, originY - offsetX, width + offsetX + offsetX, height + offsetX + offsetX, graphic);	//rounded frame
    int i = MenuPanel.baseOffsetY;
	// Fixed sample strings of CJK characters set the box widths, so the layout does not depend on
	// the text being shown.
	drawPlainBorder(MenuPanel.baseOffsetX + (width - GameView.textWidth("一二三四") >> 1) - GameView.measureString("一"), i, GameView.measureString("一二三四五六"), GameView.fontHeight + 3, graphic);
	graphic.setColor(7929856);
    graphic.drawString(title, MenuPanel.baseOffsetX + (width - GameView.textWidth("一二三四") >> 1), i + 2, Graphics.TOP | Graphics.LEFT);
    graphic.setClip(0, 0, game.screenWidth, game.screenHeight);
    i = i + GameView.fontHeight + 10;
    if (mode != 0)
    {
		graphic.setColor(7929856);
		graphic.drawString(alternateOptions[sliderValue], MenuPanel.baseOffsetX + (width - GameView.textWidth(alternateOptions[sliderValue]) >> 1), i, Graphics.TOP | Graphics.LEFT);	//current mode label, centered
		// frameCounter runs 0..16, so the arrows show for 8 of every 17 key events and blink.
		if (frameCounter < 8) {
			// The left arrow shows only above 0 and the right only below 1, which marks the
			// slider's ends.
			if (sliderValue > 0) {
				graphic.drawImage(GameView.buttonImages[4], MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) - GameView.textWidth("一"), i, Graphics.TOP | Graphics.LEFT);	//draw save menu left-right arrow
			}
			if (sliderValue < 1) {
			  graphic.drawImage(GameView.buttonImages[5], MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) + GameView.textWidth("保存进度一一") + GameView.textWidth("一"), i, Graphics.TOP | Graphics.RIGHT);
			}
		}
    }
    i = i + GameView.fontHeight + 8;
    for (byte b = 0; b < options.length; b = (byte)(b + 1)) {
      // Rows are fontHeight + 8 apart; with fontHeight 12 they sit 20 px apart.
      optionTops[b] = i;
      if (b == cursor) {
		drawBlinkBorder(posX + (width - GameView.measureString("一二三四五六七 八九") >> 1), i, GameView.measureString("一二三四五六七 八九 "), GameView.fontHeight + 3, graphic);
        graphic.setColor(7929856);
        graphic.drawString(options[b], posX + (width >> 1), i + 2, Graphics.HCENTER | Graphics.TOP);
      } else {
		drawPlainBorder(posX + (width - GameView.measureString("一二三四五六七 八九") >> 1), i, GameView.measureString("一二三四五六七 八九 "), GameView.fontHeight + 3, graphic);
        graphic.setColor(7929856);
        graphic.drawString(options[b], posX + (width >> 1), i + 2, Graphics.HCENTER | Graphics.TOP);
      }
      i = i + GameView.fontHeight + 8;
    }
  }
  
  public final void onSelect(Widget widget)
  {
  }
  
  public final void onLeftKey(Widget widget)
  {}
  
  public final void onRightKey(Widget widget)
  {
    onSelect(widget);
  }
  
  public final boolean handlePointer(int x, int y)
  {
    if (mode != 0) {
      // The tap zones are the 22 px next to each arrow's anchor, in the band where paint draws the
      // slider row. A tap sets the same codes (4 left, 8 right) that onKey uses for the slider.
      if ((x > MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) - GameView.textWidth("一")) && (x < MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) - GameView.textWidth("一") + 22) && (y > MenuPanel.baseOffsetY + GameView.fontHeight + 10) && (y < MenuPanel.baseOffsetY + GameView.fontHeight + 35)) {
        canvas.keyState = 4;
        return false;
      }
      if ((x > MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) + GameView.textWidth("保存进度一一") + GameView.textWidth("一") - 22) && (x < MenuPanel.baseOffsetX + (width - GameView.textWidth("保存进度一一") >> 1) + GameView.textWidth("保存进度一一") + GameView.textWidth("一")) && (y > MenuPanel.baseOffsetY + GameView.fontHeight + 10) && (y < MenuPanel.baseOffsetY + GameView.fontHeight + 35)) {
        canvas.keyState = 8;
        return false;
      }
    }
    if (optionTops == null) {
      return false;
    }
    if ((x < posX) || (x > posX + width)) {
      return false;
    }
    for (int i = 0; i < optionTops.length; i++)
    {
      int top = optionTops[i];
      // A row's hit band matches paint's row spacing.
      int bottom = top + GameView.fontHeight + 8;
      if ((y >= top) && (y < bottom))
      {
        // Tapping the selected row returns true; tapping another row only moves the cursor.
        if (cursor == i) {
          return true;
		}
        cursor = (byte)i;
        return false;
      }
    }
    return false;
  }
  
  public final void onKey(int pushedKey)
  {
	// Advances the blink counter on every key event, not only on moves.
	if ((++frameCounter) > 16) {
		frameCounter = 0;
	}
    if (pushedKey == 4) {
      if (sliderValue > 0) {
        sliderValue -= 1;
        GameController.pause(100L);
      }
    } else if (pushedKey == 8) {
      if (sliderValue < 1) {
        sliderValue = (byte)(sliderValue + 1);
        GameController.pause(100L);
      }
    } else if (pushedKey == 1) {
      // The bounds keep the cursor in 0..options.length-1; with three slots it moves between 0 and
      // 2.
      if ((cursor > 0) && (cursor <= options.length - 1)) {
        cursor = (byte)(cursor - 1);
        GameController.pause(100L);
      }
    } else if ((pushedKey == 2) && (cursor >= 0) && (cursor <= options.length - 2)) {
      cursor = (byte)(cursor + 1);
      GameController.pause(100L);
    }
  }
}
