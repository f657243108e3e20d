/*
 * Shows one of three love targets at a time in a framed panel: the name with blinking arrows, an
 * avatar, profile lines, a heartbeat value with a bar, and a one-line scrolling explanation. The
 * constructor loads the avatars and builds the ticker and profile strings, and refreshInfo
 * rebuilds the strings whenever targetIndex changes. onKey drives each tick: it advances the arrow
 * blink and the ticker, and on codes 4 and 8 it moves targetIndex. handlePointer writes those same
 * codes into host.keyState when an arrow is tapped, and paint draws from the fields that onKey and
 * refreshInfo maintain.
 */
package talradex.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.ui.MenuPanel;

// Heartbeat screen: profile and affection meter of the love targets
public final class HeartbeatScreen extends Widget implements WidgetListener {
    GameView host;
    GameController game;

    /**
     * Selects one of three love targets, kept in 0..2 by onKey. The GameObject tables and
     * statValues are read at targetIndex + 1, while avatars is read at targetIndex.
     */
    byte targetIndex;

    Image[] avatars = null;

    /**
     * Centers a baseWidth by baseHeight panel on the screen; paint uses it only to place the
     * frame, and positions the content from MenuPanel.baseOffsetX and baseOffsetY.
     */
    int originX, originY;

    String title = "恋爱对象";

    String ageText;
    String heightText;
    String weightText;
    String bloodText;
    String signText;
    String hobbyText;
    String heartbeatLabel = "心跳度";

    /**
     * Ticker text: onKey deletes its first character each time the scroll offset runs out, and
     * rebuilds it once seven or fewer characters remain.
     */
    StringBuffer description = null;

    int scrollX = 0;

    /**
     * Number of timed steps to wait before the ticker moves; 20 steps more than 50 ms apart hold
     * the text still for over a second.
     */
    byte scrollPause = 20;

    long lastScrollTime;

    /**
     * Blink counter cycling through 0..16; the arrows are drawn only while it is below 8.
     */
    byte arrowPhase;

    public HeartbeatScreen(GameController screen, GameView view, int w, int h) {
        host = view;
        game = screen;
        setSize(w, h);
        originX = (screen.screenWidth - MenuPanel.baseWidth) >> 1;
        originY = (screen.screenHeight - MenuPanel.baseHeight) >> 1;

        // Only indexes 0..2 are filled below, one per target.
        avatars = new Image[4];

        Animation.load("touxiang", null, false, (byte) 0);
        // Image names are numbered from 1 but stored from index 0, matching targetIndex 0..2.
        for (int i = 1; i <= 3; i++) {
            avatars[i - 1] = Animation.find("touxiang_" + i, false)
                    .getImage();
        }
        Animation.load("kuang2", null, false, (byte) 0);
        Animation.find("topleft", false).getImage();
        Animation.find("topright", false).getImage();
        Animation.find("bottomleft", false).getImage();
        Animation.find("bottomright", false).getImage();

        // Runs after every load above, so each image is taken with getImage before the cache is
        // cleared.
        Animation.clearAll();
        initText();

        // Needs targetIndex to be set first. It is 0 when the screen is built, so the first target
        // is shown.
        refreshInfo();
    }

    /**
     * Rebuilds the profile strings for the current target. sharedBuffer is a static buffer shared
     * with other code, so it is emptied before each string is built.
     */
    private void refreshInfo() {
        GameController.sharedBuffer.delete(
                0, GameController.sharedBuffer.length());
        // For an age of 18 this yields "18岁".
        GameController.sharedBuffer.append(Integer
                .toString(GameObject.characterAges[targetIndex + 1]));
        GameController.sharedBuffer.append("岁");
        ageText = GameController.sharedBuffer.toString();

        GameController.sharedBuffer.delete(
                0, GameController.sharedBuffer.length());
        // The leading space separates this text from ageText, because paint draws it right after
        // ageText on the same row; bloodText and hobbyText start with a space for the same reason.
        GameController.sharedBuffer.append(" 身高");
        GameController.sharedBuffer.append(Integer
                .toString(GameObject.characterHeights[targetIndex + 1]));
        GameController.sharedBuffer.append("cm");
        heightText = GameController.sharedBuffer.toString();

        GameController.sharedBuffer.delete(
                0, GameController.sharedBuffer.length());
        GameController.sharedBuffer.append("体重");
        GameController.sharedBuffer.append(Integer
                .toString(GameObject.characterWeights[targetIndex + 1]));
        GameController.sharedBuffer.append("kg");
        weightText = GameController.sharedBuffer.toString();

        GameController.sharedBuffer.delete(0, GameController.sharedBuffer
                .length());
        GameController.sharedBuffer.append(" 血型");
        GameController.sharedBuffer.append(GameObject.characterBloodTypes[targetIndex + 1]);
        bloodText = GameController.sharedBuffer.toString();

        signText = GameObject.characterSigns[targetIndex + 1];

        GameController.sharedBuffer.delete(0, GameController.sharedBuffer
                .length());
        GameController.sharedBuffer.append(" 爱好");
        GameController.sharedBuffer.append(GameObject.characterHobbies[targetIndex + 1]);
        hobbyText = GameController.sharedBuffer.toString();

        GameController.sharedBuffer.delete(0, GameController.sharedBuffer
                .length());
        GameController.sharedBuffer.append(game.statValues[targetIndex + 1]);
        GameController.sharedBuffer.append("/100");
        GameController.sharedBuffer.toString();
    }

    public final void onSelect(Widget source) {
    }

    public final void onLeftKey(Widget source) {
    }

    public final void onRightKey(Widget source) {
        onSelect(source);
    }

    /**
     * The tap bands match where paint draws the arrows on the name row, which sits fontHeight + 10
     * below baseOffsetY. A left tap sets keyState 4 (previous) and a right tap sets 8 (next). The
     * result is always false.
     */
    public final boolean handlePointer(int px, int py) {
        // The left arrow is drawn at baseOffsetX + 3, so this band covers x from +3 to +23, with
        // both bounds excluded.
        if (px > MenuPanel.baseOffsetX + 3
                && px < MenuPanel.baseOffsetX + 23
                && py > MenuPanel.baseOffsetY
                        + GameView.fontHeight + 10
                && py < MenuPanel.baseOffsetY
                        + GameView.fontHeight + 35) {
            host.keyState = 4;
            return false;
        }
        // The right arrow is drawn at baseOffsetX + 19 plus the width of five characters; this
        // band starts one pixel to its right and is 20 pixels wide.
        if (px > MenuPanel.baseOffsetX
                + 20
                + GameView.measureString("一二三四五")
                && px < MenuPanel.baseOffsetX
                        + 40
                        + GameView.measureString("一二三四五")
                && py > MenuPanel.baseOffsetY
                        + GameView.fontHeight + 10
                && py < MenuPanel.baseOffsetY
                        + GameView.fontHeight + 35) {
            host.keyState = 8;
            return false;
        }
        return false;
    }

    public final void update() {
        avatars = null;

        description = null;

        title = null;

        ageText = null;
        heightText = null;
        weightText = null;
        bloodText = null;
        signText = null;
        hobbyText = null;
        heartbeatLabel = null;
    }

    private void initText() {
        description = new StringBuffer(
                "【心跳度】说明：心跳度是指女生对你的感觉。心跳度越高，那女生对你就越有好感，直接影响游戏结局。");

        // The ticker starts two characters in, and paint subtracts one character's width, so with
        // 12-pixel characters the text first appears at paddedX + 12.
        scrollX = GameView.textWidth("一二");

        scrollPause = 20;
    }

    public final void onKey(int keyCode) {
        // The pre-increment runs the counter through 1..16 and wraps 17 to 0, a 17-step blink
        // cycle.
        if (++arrowPhase > 16) {
            arrowPhase = 0;
        }

        // With seven or fewer characters left, the full text, offset and pause are restored, so
        // the ticker loops.
        if (description.toString().length() <= 7) {
            description = null;
            initText();
        }

        // Each step spends one unit of scrollPause until it is used up, and after that moves the
        // text 4 pixels left.
        if (System.currentTimeMillis() - lastScrollTime > 50) {
            lastScrollTime = System.currentTimeMillis();
            if (scrollPause > 0) {
                scrollPause--;
            } else {
                scrollX -= 4;
            }
        }
        // When the offset reaches 0 it is set to one character's width and the first character is
        // deleted, so the next character starts where the deleted one ended and the text does not
        // jump. With 12-pixel characters the offset goes 24, a pause, then 20, 16 down to 0, then
        // 12 with one character fewer.
        if (scrollX <= 0) {
            scrollX = GameView.textWidth("一");
            description.delete(0, 1);
        }

        // Codes 4 and 8 step to the previous and next target; at either end of 0..2 the code is
        // ignored and nothing is rebuilt.
        if (keyCode == 4) {
            if (targetIndex > 0) {
                targetIndex--;
                refreshInfo();
                GameController.pause(100L);
            }
        } else if (keyCode == 8) {
            if (targetIndex < 2) {
                targetIndex++;
                refreshInfo();
                GameController.pause(100L);
            }
        }
        host.resetKeys();
    }

    public final void paint(Graphics g) {
        game.render(g);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        drawRoundFrame(originX - Widget.offsetX, originY - Widget.offsetX,
                width + Widget.offsetX + Widget.offsetX, height
                        + Widget.offsetX + Widget.offsetX, g);

        int textY = MenuPanel.baseOffsetY;
        int paddedX = MenuPanel.baseOffsetX + 12;

        // The title box reaches one character past a four-character title on each side: with
        // 12-pixel characters and a width of 200 it starts at baseOffsetX + (200 - 48) / 2 - 12 =
        // baseOffsetX + 64 and is 72 wide.
        drawPlainBorder(((MenuPanel.baseOffsetX + ((width - GameView
                .textWidth("一二三四")) >> 1)) - GameView
                .measureString("一")), textY,
                GameView.measureString("一二三四五六"), GameView.fontHeight + 3, g);
        g.setColor(0x790000);
        g.drawString(title, MenuPanel.baseOffsetX
                + ((width - GameView.textWidth(title)) >> 1), textY + 2, Graphics.TOP | Graphics.LEFT);

        textY += GameView.fontHeight + 10;

        drawPlainBorder(paddedX + 8, textY, GameView
                .measureString("一二三四五"), GameView.fontHeight + 3, g);
        g.setColor(0x790000);
        g.drawString(GameObject.characterNames[targetIndex + 1], paddedX + 8
                + GameView.measureString("一"), textY + 2, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        if (avatars != null) {
            g.drawImage(avatars[targetIndex], MenuPanel.baseOffsetX + width - 3,
                    textY + 2, Graphics.TOP | Graphics.RIGHT);

            // The arrows blink with arrowPhase; no left arrow is drawn for target 0 and no right
            // arrow for target 2.
            if (arrowPhase < 8) {
                if (targetIndex > 0) {
                    g.drawImage(GameView.buttonImages[4],
                            MenuPanel.baseOffsetX + 3, textY, Graphics.TOP | Graphics.LEFT);
                }

                if (targetIndex < 2) {
                    g.drawImage(GameView.buttonImages[5], paddedX + 7
                            + GameView.measureString("一二三四五"), textY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Two items share each profile row: the second is drawn at the text width of the first.
        paddedX = MenuPanel.baseOffsetX + 5;
        int infoY = textY + GameView.fontHeight + 6;
        g.setColor(0x790000);
        g.drawString(ageText, paddedX, infoY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x790000);
        g.drawString(heightText, paddedX + GameView.textWidth(ageText), infoY,
                Graphics.TOP | Graphics.LEFT);

        infoY += GameView.fontHeight + 2;
        g.setColor(0x790000);
        g.drawString(weightText, paddedX, infoY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x790000);
        g.drawString(bloodText, paddedX + GameView.textWidth(weightText),
                infoY, Graphics.TOP | Graphics.LEFT);

        infoY += GameView.fontHeight + 2;
        g.setColor(0x790000);
        g.drawString(signText, paddedX, infoY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x790000);
        g.drawString(hobbyText, paddedX + GameView.textWidth(signText), infoY,
                Graphics.TOP | Graphics.LEFT);

        infoY += GameView.fontHeight + 2;

        MenuPanel.drawOutlinedText(heartbeatLabel, paddedX, infoY,
                0xff0000, 0xffffff, Graphics.TOP | Graphics.LEFT, g);
        // The value is right-aligned 10 pixels inside the panel by subtracting its own width; a
        // value of 75 is drawn as "75/100".
        GameView
                .drawShadowText(
                        new StringBuffer().append(game.statValues[targetIndex + 1])
                                .append("/100").toString(),
                        width + MenuPanel.baseOffsetX
                                - 10
                                - GameView.textWidth(new StringBuffer().append(
                                        game.statValues[targetIndex + 1]).append(
                                        "/100").toString()), infoY, 0x752337,
                        0xffffff, Graphics.TOP | Graphics.LEFT, g);

        infoY += GameView.fontHeight + 2;

        drawBorderedBar(paddedX, infoY, width - 10, 9,
                game.statValues[targetIndex + 1], 0xe5c9d3, 0xa881a1, 0xbc99b1, g);

        g.drawImage(GameView.buttonImages[3], paddedX, infoY - 4, Graphics.TOP | Graphics.LEFT);

        infoY += 13;

        // The clip limits the ticker to one line width - 20 wide, so characters that scroll left
        // of paddedX or past the strip are cut off.
        g.setClip(paddedX, infoY, width - 20, GameView.fontHeight + 4);
        if (description != null) {
            g.setColor(0x790000);
            g.drawString(description.toString(), paddedX
                    - GameView.textWidth("一") + scrollX, infoY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Draws a bevel three lines deep on each edge in the outer, inner and center colors from the
     * outside in, fills the inside with the center color, then draws the red fill over it.
     */
    private static void drawBorderedBar(int x, int y, int w, int h, int value,
            int innerColor, int outerColor, int centerColor, Graphics g) {
        g.setColor(outerColor);
        g.drawLine(x, y, x + w, y);
        g.setColor(innerColor);
        g.drawLine(x, y + 1, x + w, y + 1);
        g.setColor(centerColor);
        g.drawLine(x, y + 2, x + w, y + 2);

        g.setColor(outerColor);
        g.drawLine(x, y + h, x + w, y + h);
        g.setColor(innerColor);
        g.drawLine(x, (y + h) - 1, x + w, (y + h) - 1);
        g.setColor(centerColor);
        g.drawLine(x, (y + h) - 2, x + w, (y + h) - 2);

        g.setColor(outerColor);
        g.drawLine(x, y, x, y + h);
        g.setColor(innerColor);
        g.drawLine(x + 1, y + 1, x + 1, (y + h) - 2);
        g.setColor(centerColor);
        g.drawLine(x + 2, y + 2, x + 2, (y + h) - 3);

        g.setColor(outerColor);
        g.drawLine(x + w, y, x + w, y + h);
        g.setColor(innerColor);
        g.drawLine(x + w - 1, y + 1, x + w - 1, (y + h) - 2);
        g.setColor(centerColor);
        g.drawLine(x + w - 2, y + 2, x + w - 2, (y + h) - 3);

        g.setColor(centerColor);
        // The inside covers x + 3 to x + w - 3 and y + 3 to y + h - 3, which is 4 rows when h is
        // 9.
        g.fillRect(x + 3, y + 3, (w - 5), (h - 5));
        g.setColor(0xff0000);
        // The red fill starts 16 pixels in and is (w - 18) * value / 100 wide: with w = 190 and
        // value 50 it is 172 * 50000 / 100000 = 86, and value 100 gives 172, ending at x + 187.
        g.fillRect(x + 16, y + 3, (((w - 18) * ((value) * 1000)) / 100000),
                h - 5);
    }
}
