/*
 * Draws a framed panel over the game scene showing statValues[5] with its weekday name, the
 * formatted time of statValues[6], a completion percentage with a progress bar, and a description
 * that scrolls left one character at a time. The constructor centres the frame and calls
 * rebuildText to build the strings; onKey advances the ticker on a 50 ms clock and paint lays the
 * rows out top to bottom. GameController.sharedBuffer is reused for each string, so it is cleared
 * before every one.
 */
package talradex.system;

import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.ui.MenuPanel;

import javax.microedition.lcdui.Graphics;

public final class CompletionPanel extends Widget
    implements WidgetListener
{

    public CompletionPanel(GameController gameController, GameView gameview, int panelWidth, int panelHeight)
    {
        controller = null;
        frameX = 0;
        frameY = 0;
        title = "\u6697\u604B\u65E5\u8BB0";
        progressLabel = "\u5B8C\u6210\u5EA6";
        tickerText = null;
        scrollOffset = 0;
        scrollDelay = 20;
        controller = gameController;
        setPos(MenuPanel.baseOffsetX, MenuPanel.baseOffsetY);
        setSize(panelWidth, panelHeight);
        // The subtraction binds before the shift, so the frame is centred: a 240-pixel screen and
        // a 200-pixel base width give frameX 20.
        frameX = controller.screenWidth - MenuPanel.baseWidth >> 1;
        frameY = controller.screenHeight - MenuPanel.baseHeight >> 1;
        Animation.load("kuang2", null, false, (byte)0);
        Animation.find("topleft", false).getImage();
        Animation.find("topright", false).getImage();
        Animation.find("bottomleft", false).getImage();
        Animation.find("bottomright", false).getImage();
        // The four corner images are requested from the kuang2 set before clearAll releases the
        // loaded animations.
        Animation.clearAll();
        rebuildText();
    }

    public final void onSelect(Widget widget)
    {
    }

    public final void onLeftKey(Widget widget)
    {
    }

    public final void onRightKey(Widget widget)
    {
        onSelect(widget);
    }

    public final boolean handlePointer(int x, int y)
    {
        return false;
    }

    public final void update()
    {
        tickerText = null;
    }

    private void rebuildText()
    {
        tickerText = new StringBuffer("\u3010\u5B8C\u6210\u5EA6\u3011\u8BF4\u660E\uFF1A\u5B8C\u6210\u5EA6\u662F\u6307\u6E38\u620F\u603B\u4F53\u5267\u60C5\u7684\u5B8C\u6210\u60C5\u51B5\uFF0C\u6BCF\u6B21\u5B8C\u6210\u4E00\u4EF6\u4E8B\u6216\u505A\u51FA\u6BCF\u4E00\u4E2A\u51B3\u5B9A\u90FD\u4F1A\u5F71\u54CD\u5B8C\u6210\u5EA6\u3002");
        // The ticker starts two character widths to the right and waits 20 scroll steps before
        // moving.
        scrollOffset = GameView.textWidth("\u4E00\u4E8C");
        scrollDelay = 20;
        GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
        GameController.sharedBuffer.append("\u7B2C      ");
        GameController.sharedBuffer.append(Integer.toString(controller.statValues[5]));
        GameController.sharedBuffer.append("      \u5929");
        dayText = GameController.sharedBuffer.toString();
        GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
        GameController.sharedBuffer.append(GameController.weekdayName(controller.statValues[5]));
        GameController.sharedBuffer.append("    ");
        GameController.sharedBuffer.append(controller.formatTime(controller.statValues[6]));
        dateText = GameController.sharedBuffer.toString();
        // progress out of 100, counted over 840 time slots
        int percent = ((controller.statValues[6] + (controller.statValues[5] - 1) * 28) * 100 << 10) / 840 >> 10;
        GameController.sharedBuffer.delete(0, GameController.sharedBuffer.length());
        GameController.sharedBuffer.append(Integer.toString(percent));
        GameController.sharedBuffer.append("/100");
        GameController.sharedBuffer.toString();
    }

    public final void onKey(int key)
    {
        // Once the ticker has shrunk to seven characters or fewer it is rebuilt, which restores
        // the full description and the initial pause.
        if(tickerText.toString().length() <= 7)
        {
            tickerText = null;
            rebuildText();
        }
        // scroll the description left, dropping a character each time it leaves the view
        if(System.currentTimeMillis() - lastScrollTime > 50L)
        {
            lastScrollTime = System.currentTimeMillis();
            if(scrollDelay > 0)
                scrollDelay--;
            else
                scrollOffset -= 4;
        }
        // paint starts the text one character width left of the strip plus scrollOffset, so at
        // offset 0 the first character has slid out; deleting it and resetting the offset to one
        // character width leaves the rest where it was.
        if(scrollOffset <= 0)
        {
            scrollOffset = GameView.textWidth("\u4E00");
            tickerText.delete(0, 1);
        }
        if(isRepeatKey(key))
            return;
    }

    public final void paint(Graphics graphics)
    {
        // The game scene is painted first as the backdrop, then the clip is reset to the full
        // screen for the frame.
        controller.render(graphics);
        graphics.setClip(0, 0, controller.screenWidth, controller.screenHeight);
        Widget.drawRoundFrame(frameX - Widget.offsetX, frameY - Widget.offsetX, width + Widget.offsetX + Widget.offsetX, height + Widget.offsetX + Widget.offsetX, graphics);
        int top = MenuPanel.baseOffsetY;
        int left = MenuPanel.baseOffsetX + 12;
        int charWidth = GameView.measureString("\u4E00");
        int titleWidth = GameView.textWidth("\u4E00\u4E8C\u4E09\u56DB");
        // The title box is six characters wide and starts one character left of a centred
        // four-character width, so it extends past the title on both sides.
        Widget.drawPlainBorder(MenuPanel.baseOffsetX + (width - titleWidth >> 1) - charWidth, top, GameView.measureString("\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D"), GameView.fontHeight + 3, graphics);
        graphics.setColor(7929856);
        graphics.drawString(title, MenuPanel.baseOffsetX + (width - GameView.textWidth(title) >> 1), top + 2, Graphics.TOP | Graphics.LEFT);
        top += GameView.fontHeight + 10;
        int dayBoxWidth = GameView.measureString((new StringBuffer()).append("\u4E00").append(controller.statValues[5]).append("\u4E09").toString());
        Widget.drawPlainBorder(MenuPanel.baseOffsetX + (width - dayBoxWidth >> 1), top, dayBoxWidth, GameView.fontHeight + 3, graphics);
        graphics.setClip(0, 0, controller.screenWidth, controller.screenHeight);
        graphics.setColor(7929856);
        graphics.drawString(dayText, MenuPanel.baseOffsetX + (width >> 1), top + 2, Graphics.HCENTER | Graphics.TOP);
        top += GameView.fontHeight + 8;
        graphics.setColor(7929856);
        graphics.drawString(dateText, MenuPanel.baseOffsetX + (width >> 1), top + 2, Graphics.HCENTER | Graphics.TOP);
        top += GameView.fontHeight + 8;
        graphics.setColor(7929856);
        graphics.drawString(progressLabel, left, top, Graphics.TOP | Graphics.LEFT);
        // Same percentage as rebuildText by another route: multiplying by 100000 and dividing by
        // 840000 equals multiplying by 100 and dividing by 840, truncated.
        int percent = (controller.statValues[6] + (controller.statValues[5] - 1) * 28) * 1000 * 100 / 840000;
        String percentText = (new StringBuffer()).append(percent).append("/100").toString();
        GameView.drawShadowText(percentText, (MenuPanel.baseOffsetX + width - 15) - GameView.textWidth(percentText), top, 7676727, 16777215, Graphics.TOP | Graphics.LEFT, graphics);
        top += GameView.fontHeight + 2;
        drawProgressBar(left, top, width - 25, 9, percent, 15059411, 11043233, 12360113, graphics);
        top += 14;
        // The clip confines the ticker to one text line, width - 20 pixels wide from left, so
        // characters still waiting to the right stay hidden; the full-screen clip is restored
        // afterwards.
        graphics.setClip(left, top, width - 20, GameView.fontHeight + 4);
        if(tickerText != null)
        {
            graphics.setColor(7929856);
            graphics.drawString(tickerText.toString(), (left - GameView.textWidth("\u4E00")) + scrollOffset, top, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, controller.screenWidth, controller.screenHeight);
    }

    /**
     * Draws three nested outlines, edgeColor outermost, then midColor, then innerColor, fills the
     * interior with innerColor and covers its left part in red. The red width is (barWidth - 5) *
     * percent / 100: a 150-pixel bar at 7 gives 145 * 7000 / 100000 = 10 pixels, and 0 draws none.
     */
    private static void drawProgressBar(int x, int y, int barWidth, int barHeight, int percent, int midColor, int edgeColor, int innerColor, 
            Graphics graphics)
    {
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y, x + barWidth, y);
        graphics.setColor(midColor);
        graphics.drawLine(x, y + 1, x + barWidth, y + 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x, y + 2, x + barWidth, y + 2);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y + barHeight, x + barWidth, y + barHeight);
        graphics.setColor(midColor);
        graphics.drawLine(x, (y + barHeight) - 1, x + barWidth, (y + barHeight) - 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x, (y + barHeight) - 2, x + barWidth, (y + barHeight) - 2);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y, x, y + barHeight);
        graphics.setColor(midColor);
        graphics.drawLine(x + 1, y + 1, x + 1, (y + barHeight) - 2);
        graphics.setColor(innerColor);
        graphics.drawLine(x + 2, y + 2, x + 2, (y + barHeight) - 3);
        graphics.setColor(edgeColor);
        graphics.drawLine(x + barWidth, y, x + barWidth, y + barHeight);
        graphics.setColor(midColor);
        graphics.drawLine((x + barWidth) - 1, y + 1, (x + barWidth) - 1, (y + barHeight) - 2);
        graphics.setColor(innerColor);
        graphics.drawLine((x + barWidth) - 2, y + 2, (x + barWidth) - 2, (y + barHeight) - 3);
        graphics.setColor(innerColor);
        graphics.fillRect(x + 3, y + 3, barWidth - 5, barHeight - 5);
        graphics.setColor(0xff0000);
        graphics.fillRect(x + 3, y + 3, (barWidth - 5) * (percent * 1000) / 100000, barHeight - 5);
    }

    GameController controller;
    int frameX;
    int frameY;
    String title;
    String dayText;
    String dateText;
    String progressLabel;
    /**
     * Null until rebuildText runs and cleared by update; onKey deletes characters from its front
     * as they scroll out.
     */
    StringBuffer tickerText;
    int scrollOffset;
    byte scrollDelay;
    long lastScrollTime;
}
