/*
 * Displays a scrolling chat ticker in the lower half of the screen. addMessage wraps each message
 * to the widget width minus 20, appends each line with a timestamp in a parallel vector, and
 * places the scroll offset below the visible window. On each paint, drawMessages lifts the text
 * one pixel per 100 ms and drops the top line once it has scrolled above the window.
 */
package talradex.system;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import talradex.system.client.GameView;
import talradex.system.client.Widget;

public final class ChatLog
  extends Widget
{
  Vector messages;
  Vector timestamps;
  int lineHeight;
  int channel;	//<0:系统,	1:私聊,	2:场景,	3:世界>
  String[] channelPrefixes = {"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
  int visibleLines = 8;
  int scrollOffset;
  long lastScrollTime;
  
  public ChatLog(GameView view)
  {
    messages = new Vector();
    timestamps = new Vector();
    lineHeight = GameView.fontHeight + 2;
    setSize(GameView.screenWidth, GameView.screenHeight);
    setPos(0, 0);
    GameView.smallFont.stringWidth(channelPrefixes[0]);
  }
  
  /**
   * Every message is filed under channel 3, and the given prefix replaces that channel's entry.
   */
  public final void addMessage(String message, String prefix)
  {
    channel = 3;
    channelPrefixes[channel] = prefix;
	
	//将信息文本按照指定的最大宽度拆分
    Vector lines = new Vector();
	GameView.wrapText(lines, message, width - 20);
	int length = lines.size();
    for (int i = 0; i < length; i++) {
      messages.addElement(lines.elementAt(i));
      timestamps.addElement(new Long(System.currentTimeMillis()));
    }
	
    lastScrollTime = System.currentTimeMillis();
    if (GameView.screenHeight >= 220) {
      visibleLines = 7;
    } else {
      visibleLines = 6;
    }
    // Starts the text just below the window. For a 240-px screen and lineHeight 14: 120 - 14 +
    // 14*7 = 204.
    scrollOffset = ((GameView.screenHeight >> 1) - lineHeight + lineHeight * visibleLines);
  }
  
  public final boolean handlePointer(int x, int y) {
    return false;
  }
  
  public final void onKey(int key)
  {
  }
  
  /**
   * Scrolling stops once scrollOffset reaches the window top (half the screen height minus one
   * line).
   */
  private void drawMessages(int start, int count, Graphics graphic)
  {
    messages.elementAt(start);
	String line = null;
	
    int startX = posX + 10;
    int startY = (GameView.screenHeight >> 1) - lineHeight;
    // scroll up one pixel every 100 ms
    if ((scrollOffset > startY) && 
      (System.currentTimeMillis() - lastScrollTime >= 100L))
    {
      scrollOffset -= 1;
      lastScrollTime = System.currentTimeMillis();
    }
    if (count == visibleLines) {
      // Draws only lines that have scrolled into view. With offset 176 in the example above, (204
      // - 176) / 14 = 2 lines.
      count = ((GameView.screenHeight >> 1) - lineHeight + lineHeight * visibleLines - scrollOffset) / lineHeight;
    }
    // Clips to a band from mid-screen about visibleLines - 1.5 lines tall.
    graphic.setClip(posX, GameView.screenHeight >> 1, width, lineHeight * (visibleLines - 1) - (lineHeight >> 1));
    for (int i = 0; i < count; i++)
    {
      line = (String)messages.elementAt(start + i);
      if ((i == count - 1) && (i != messages.size())) {
        GameView.drawShadowText(line, startX, lineHeight * i + scrollOffset, 14540253, 10066329, Graphics.TOP | Graphics.LEFT, graphic);
      } else {
        if ((scrollOffset <= GameView.screenHeight >> 1) && (i == 0)) {
          GameView.drawShadowText(line, startX, lineHeight * i + scrollOffset, 14540253, 10066329, Graphics.TOP | Graphics.LEFT, graphic);
        } else {
          GameView.drawShadowText(line, startX, lineHeight * i + scrollOffset, 16777215, 10066329, Graphics.TOP | Graphics.LEFT, graphic);
        }
      }
    }
    graphic.setClip(0, 0, width, height);
	
    // the top line has scrolled out: drop it
    if (scrollOffset <= (GameView.screenHeight >> 1) - lineHeight) {
      // Moving the offset down one line while removing the first entry keeps the remaining lines
      // at the same screen positions.
      scrollOffset += lineHeight;
      messages.removeElementAt(start);
      timestamps.removeElementAt(start);
    }
  }
  
  public final boolean hasMessages()
  {
    return messages.size() > 0;
  }
  
  /**
   * Drops both vectors; paint and addMessage need them again before use.
   */
  public final void update()
  {
    messages = null;
    timestamps = null;
  }
  
  public final void paint(Graphics graphic)
  {
    if (messages.size() > 0)
    {
      if (messages.size() < visibleLines) {
        drawMessages(0, messages.size(), graphic);
      } else {
        drawMessages(0, visibleLines, graphic);
      }
    }
  }
}
