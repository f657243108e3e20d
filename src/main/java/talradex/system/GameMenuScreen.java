/*
 * Runs the in-game menu and the four screens it opens as layers on a shared GameView. showMenu
 * pushes a MenuPanel that is built once and reused, and each choice builds a fresh sub-screen,
 * keeps it in a field and pushes it with this object as its listener. onSelect, onLeftKey and
 * onRightKey tell the panels apart by comparing the source with those fields, so a field must
 * point at its live screen until that screen closes. Closing a screen clears its field and pops
 * one layer, and update drops every reference so the next showMenu builds a new panel.
 */
package talradex.system;

import javax.microedition.lcdui.Graphics;

import talradex.system.client.GameView;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.ui.MenuPanel;

// In-game menu screen and its sub-screens
public final class GameMenuScreen extends Widget implements WidgetListener {
    GameView host;
    GameController game;
    MenuPanel menu;
    HeartbeatScreen heartbeatScreen;
    ProfilePanel profileScreen;
    CompletionPanel diaryScreen;
    SaveMenu settingsScreen;
    int menuX, menuY;

    public GameMenuScreen(GameController screen, GameView view) {
        host = view;
        game = screen;
        setSize(MenuPanel.baseWidth, MenuPanel.baseHeight);
        // The menu is centered on the screen: a 240-pixel screen and a 200-pixel panel give (240 -
        // 200) >> 1 = 20.
        menuX = (screen.screenWidth - MenuPanel.baseWidth) >> 1;
        menuY = (screen.screenHeight - MenuPanel.baseHeight) >> 1;
    }

    final void showMenu() {
        if (menu == null) {
            String[] items = { "自我介绍", "求爱对象", "暗恋日记", "求爱进度",
                    "系统设定", "返回主菜单" };
            // Ids pair with labels by position, so the fifth label carries id 5 and the last
            // carries 6, and onSelect switches on these ids rather than on row numbers.
            byte[] ids = new byte[] { 0, 1, 2, 3, 5, 6 };
            menu = new MenuPanel(0, 0, MenuPanel.baseWidth,
                    MenuPanel.baseHeight, null, items, ids, host, true, null);
            menu.setListener(this);
            menu.setPos(menuX, menuY);
            menu.setKeyCodes((byte) 0, (byte) 1);
            setDirty(true);
        }
        host.pushLayer(menu);
    }

    private void showProfile() {
        profileScreen = new ProfilePanel(game, host, width, height);
        profileScreen.setListener(this);
        profileScreen.setKeyCodes((byte) 0, (byte) 1);
        host.pushLayer(profileScreen);
    }

    private void showHeartbeat() {
        heartbeatScreen = new HeartbeatScreen(game, host, width, height);
        heartbeatScreen.setListener(this);
        heartbeatScreen.setKeyCodes((byte) 0, (byte) 1);
        // The host screen is rendered after the new HeartbeatScreen is built and before it is
        // pushed; showSettings does the same, while the profile and diary screens are pushed
        // directly.
        host.getScreen().render(host.getCanvasGraphics());
        host.pushLayer(heartbeatScreen);
    }

    private void showDiary() {
        diaryScreen = new CompletionPanel(game, host, width, height);
        diaryScreen.setListener(this);
        diaryScreen.setKeyCodes((byte) 0, (byte) 1);
        host.pushLayer(diaryScreen);
    }

    /**
     * onSelect reads mode back from the SaveMenu: 0 takes the two-entry branch, and any other
     * value takes the slot branch driven by sliderValue.
     */
    private void showSettings(byte mode) {
        settingsScreen = new SaveMenu(game, host, width, height, mode);
        settingsScreen.setListener(this);
        settingsScreen.setKeyCodes((byte) 0, (byte) 1);
        host.getScreen().render(host.getCanvasGraphics());
        host.pushLayer(settingsScreen);
    }

    public final void onSelect(Widget source) {
        if (source == menu) {
            // Ids 4 and 7 do nothing, 5 hands over to the game's options menu and 6 sends command
            // 7 to the game.
            switch (menu.getSelectedValue()) {
            case 0:
                showProfile();
                break;
            case 1:
                host.flushGraphics();
                showHeartbeat();
                break;
            case 2:
                showDiary();
                break;
            case 3:
                showSettings((byte) 1);
                break;
            case 4:
            case 7:
                break;
            case 5:
                game.showOptionsMenu();
                break;
            case 6:
                game.handleCommand((byte) 7);
            }
        } else if (source == profileScreen) {
            profileScreen = null;
            host.popLayer();
        } else if (source == heartbeatScreen) {
            heartbeatScreen = null;
            host.popLayer();
        } else if (source == diaryScreen) {
            diaryScreen = null;
            host.popLayer();
        } else if (source == settingsScreen) {
            // In mode 0 each of the two cursor rows depends on a byte read from RecordStorage:
            // when the byte is 1 a game command runs, otherwise a confirmation message is shown.
            if (settingsScreen.mode == 0) {
                if (settingsScreen.cursor == 0) {
                    if (RecordStorage.readRecordOffset(32, 1) == 1) {
                        game.handleCommand((byte) 26);

                        // The labels are rebuilt after handleCommand, so they show the record
                        // bytes as the command left them.
                        settingsScreen.options = null;
                        settingsScreen.options = (new String[] {
                                RecordStorage.readRecordOffset(32, 1) == 1 ? "购买随时保存"
                                        : "随时保存功能",
                                RecordStorage.readRecordOffset(13, 4) == 0 ? "触摸功能"
                                        : "购买触摸功能" });
                    } else {
                        game.confirmChoice("游戏进度可随时保存，不怕漏掉任何机会。随时保存功能已经购买，"
                                + "感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                    }
                } else if (settingsScreen.cursor == 1) {
                    if (RecordStorage.readRecordOffset(12, 1) == 1) {
                        game.handleCommand((byte) 45);

                        settingsScreen.options = null;
                        settingsScreen.options = (new String[] {
                                RecordStorage.readRecordOffset(32, 1) == 1 ? "购买随时保存"
                                        : "随时保存功能",
                                RecordStorage.readRecordOffset(13, 4) == 0 ? "触摸功能"
                                        : "购买触摸功能" });
                    } else {
                        game.confirmChoice(
                                "使用触摸功能可以使女主角心跳度大增。"
                                        + "触摸功能已经购买，感谢玩家对游戏的支持！",
                                (byte) 0, (byte) 1, true, true, false);
                    }
                }
            } else if (settingsScreen.sliderValue == 0) {
                // The command is 8 plus the cursor row, so row 0 sends 8 and row 2 sends 10, and
                // the list is then rebuilt from the current slotNames.
                game.handleCommand((byte) (8 + settingsScreen.cursor));

                settingsScreen.options = null;
                settingsScreen.options = (new String[] {
                        GameController.slotNames[0],
                        GameController.slotNames[1],
                        GameController.slotNames[2] });
            } else {
                // The settings layer is popped before command 11 plus cursor is sent, so the
                // command runs with the screen already off the stack, and settingsScreen stays
                // set.
                host.popLayer();
                game.handleCommand((byte) (11 + settingsScreen.cursor));
            }
        }
    }

    public final void onLeftKey(Widget source) {
        // Backing out of the menu pops it, clears the static showLevelMenu flag and passes the
        // event to the game with this object as source.
        if (source == menu) {
            host.popLayer();
            GameController.showLevelMenu = false;
            game.onLeftKey(this);
        } else if (source == heartbeatScreen) {
            heartbeatScreen = null;
            host.popLayer();
        } else if (source == profileScreen) {
            profileScreen = null;
            host.popLayer();
        } else if (source == diaryScreen) {
            diaryScreen = null;
            host.popLayer();
        } else if (source == settingsScreen) {
            settingsScreen = null;
            host.popLayer();
        }
    }

    public final void onRightKey(Widget source) {
        onSelect(source);
    }

    public final void update() {
        menu = null;
        heartbeatScreen = null;
        profileScreen = null;
        diaryScreen = null;
        settingsScreen = null;
    }

    public final boolean handlePointer(int px, int py) {
        return false;
    }

    public final void onKey(int keyCode) {
    }

    public final void paint(Graphics g) {
        game.render(g);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // The frame adds an offsetX margin on every side, and the y margin also uses offsetX, so
        // the frame is 2 * offsetX larger in each dimension.
        drawRoundFrame(menuX - Widget.offsetX, menuY - Widget.offsetX, width
                + Widget.offsetX + Widget.offsetX, height + Widget.offsetX
                + Widget.offsetX, g);
    }
}
