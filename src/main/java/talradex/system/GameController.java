/*
 * Runs one play session: it holds the player's state in three arrays (itemSlots, statValues,
 * unlockFlags), writes them to a per-slot record store, and keeps the global settings and slot
 * labels in saveHeader and slotNames. Key 64 in onKey pushes the game menu, and menu choices come
 * back as command bytes to handleCommand, which may open a submenu whose result goes to
 * handleCommand again. enterScene builds a Backdrop, registers the player as npcs[0] and runs
 * script 0, releaseResources tears all of that down, and warpTo and the load commands chain the
 * two. Dialogs, fades and menu loops block the calling thread, each polling canvas.keyState,
 * rendering, flushing and sleeping until a key ends it.
 */
package talradex.system;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import talradex.system.client.Animation;
import talradex.system.client.GameView;
import talradex.system.client.ScreenListener;
import talradex.system.client.Widget;
import talradex.system.client.WidgetListener;
import talradex.system.pay.PaymentPoller;
import talradex.system.ui.DialogUtil;
import talradex.system.ui.GridPanel;
import talradex.system.ui.MenuPanel;
import talradex.system.ui.TextDialog;
import talradex.system.util.TimeLabel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController
        implements ScreenListener, WidgetListener, Runnable {
    public static StringBuffer sharedBuffer;
    public static String sharedText;
    /**
     * Position is meaning here: handleCommand, labelsFor and the menus use the same byte as the
     * index of the label and as the command returned when that label is chosen. The empty strings
     * keep later entries at their ids, and the save and load menus show slotNames instead of
     * entries 8 to 13.
     */
    String[] menuLabels = {
            // 0-7
            "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u4fdd\u5b58",
            "\u52a0\u8f7d", "\u9009\u9879", "\u9000\u51fa",
            // 8-13
            "", "", "",
            "", "", "",

            "\u58f0\u97f3-\u5df2\u5f00", "\u58f0\u97f3-\u5df2\u5173", "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u5feb",
            "", "", "",
            "",
            "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u8d2d\u4e70",
            "\u653b", "\u5546", "\u7269",
            "\u72b6\u6001", "\u9632", "\u9003",
            "", "", "",
            "",
            "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c",
            "\u5f00\u901a\u6c38\u4e45\u4e09\u500d\u7ecf\u9a8c",
            "\u8d2d\u4e7020000G\u6e38\u620f\u5e01",
            "\u8d2d\u4e70\u907f\u602a\u6212\u6307",
            "\u53d6\u6d88\u4eba\u7269\u7b49\u7ea7\u9650\u5236", "\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d",
            "\u8d2d\u4e70\u901f\u5ea6\u4e4b\u978b", "\u89d2\u8272\u8fde\u53473\u7ea7",
            "\u6218\u6597\u80dc\u5229", "\u5f00\u901a\u65e0\u9650\u5fc3\u5251\u6280\u80fd",
    };
    GameView canvas;
    /**
     * Null until the first scene is entered and after releaseResources. onEvent enters sceneId
     * only while this is null.
     */
    Backdrop scene = null;
    /**
     * Index of the player in npcs. Every shown assignment leaves it at 0, which is also where
     * enterScene creates the player.
     */
    byte playerIndex = 0;
    int screenWidth;
    int screenHeight;
    ChatLog chatLog = null;
    GameMenuScreen menuScreen;
    Graphics graphics = null;
    Npc[] npcs;
    /**
     * Only the first flagCount entries count for hasFlag and for saving. The constructor fills
     * entries 1 to 3 with -127 and leaves entry 0 at zero.
     */
    byte[] unlockFlags;
    byte flagCount = 1;
    /**
     * Script variables of one byte each, all 128 of them saved per slot. The menu and grid choices
     * write their results here, and index 120 is set by the payment command.
     */
    byte[] itemSlots = new byte[128];
    /**
     * Index 0 is changed by addGold and tested by rollChance. Indexes 5 and 6 give the weekday and
     * half-hour slot that render draws at the top of the screen.
     */
    int[] statValues = new int[128];
    /**
     * -1 means no slot has been loaded or saved in this run. It is static, so a new GameController
     * reloads the same slot in its constructor.
     */
    static byte currentSlot;
    /**
     * Labels for the three save slots. saveSlot replaces an entry with TimeLabel.current() when
     * that slot is written.
     */
    static String[] slotNames;
    String savePrefix = "findlove";
    /**
     * Byte 0 bit 0 is the sound switch. Bytes 1 to 3 become 1 once slots 0 to 2 hold a save, byte
     * 4 is the move speed (8 counts as fast), and byte 5 is cleared on a new game.
     */
    public static byte[] saveHeader;
    /**
     * The last music id, path and volume are kept even while sound is off, so setSoundOption can
     * start the right piece when sound is turned back on.
     */
    static byte lastMusicId;
    static byte lastMusicVolume;
    static String lastMusic;
    boolean transitioning;
    int yShift = 0;
    /**
     * sceneId is the scene entered first and the field loadSlot fills. mapId is the scene actually
     * entered last, and saveSlot writes mapId, so a loaded game starts where it was saved.
     */
    byte sceneId = 1;
    byte mapId;
    /**
     * While true, render paints chatLog over the frame and turns this off once the log reports no
     * more messages.
     */
    boolean chatActive;
    ProfilePanel popup;
    /**
     * positionsVisible, selectedPos and positionTable drive the pointer hit test in onPointer.
     * positionTable holds three tile coordinate pairs.
     */
    boolean positionsVisible;
    int selectedPos;
    /**
     * Time of the last forced garbage collection, used by onKey to space them at least two seconds
     * apart.
     */
    long lastGcTime;
    String hourText;
    String minuteText;
    String ampm;
    public int[] portraitBounds;
    String[] logLines;
    /**
     * Starts at -1 so that the first showProgress call with id 0 still rebuilds the log lines.
     */
    byte lastProgressId = -1;
    long lastProgressTime;
    /**
     * Static frame counter shared by drawFadeStep and both fade loops. Each loop resets it to 0
     * before it returns.
     */
    static int fadeStep;
    /**
     * 0 starts a fade, 1 and 2 are its running steps, and 3 ends the loop.
     */
    int fadePhase;
    byte spawnDirection;
    /**
     * Height of the last actor text box. render lifts the portrait by this much so it sits above
     * the box.
     */
    int textBoxHeight = 0;
    Animation portrait = null;
    /**
     * portraitId and portraitVariant together identify the loaded portrait, so showActorText
     * reloads it only when one of them changes.
     */
    public byte portraitId = 0;
    byte portraitVariant = 0;
    Vector pendingCommands = null;
    /**
     * 0 draws the scene in render; setSceneVisible(false) sets 2, which skips the scene but still
     * lets the chat overlay paint.
     */
    byte viewMode = 0;
    /**
     * When set, the options menu gains a speed entry and a return-to-title entry, onShow hides the
     * key icons, render skips the scene, and addCommand leaves out its leading 124.
     */
    boolean extendedMenu;
    int baseTime;
    byte savedCol;
    byte savedRow;
    byte savedDir;
    byte pendingCode = 0;
    boolean waiting;
    int delay;
    /**
     * Static, and true while startChat's scene is on screen. onKey then waits for key 25 or 16 to
     * rebuild the map.
     */
    public static boolean pendingReturn = false;
    /**
     * Set by the text dialogs when key 64 interrupts them. While it is set, onKey opens the game
     * menu whatever key arrives.
     */
    public static boolean showLevelMenu = false;
    byte[][] positionTable;
    /**
     * True only during showTouchGrid, which makes render draw the portrait centred and anchored to
     * the bottom edge.
     */
    boolean inSelection = false;
    boolean soundPaused;

    static {
        GameView.measureString("\u4e00");
        sharedBuffer = new StringBuffer();
        currentSlot = -1;
        slotNames = new String[]{"\u65e0", "\u65e0", "\u65e0"};
        // Defaults before any settings are read: 17 has bit 0 set, so sound starts on, and byte 4
        // is 4, so isFastSpeed is false until option 16 stores 8.
        saveHeader = new byte[]{17, 0, 0, 0, 4, 0};
        lastMusicVolume = -1;
    }

    /**
     * When a slot is remembered, the new controller loads it before its first onEvent. Otherwise
     * byte 5 of the header is cleared. In both cases flagCount stays 1 unless the load replaces
     * it.
     */
    public GameController() {
        this.unlockFlags = new byte[4];

        for (int i = 1; i < 4; ++i) {
            this.unlockFlags[i] = -127;
        }

        if (currentSlot != -1) {
            this.loadSlot(currentSlot);
        } else {
            saveHeader[5] = 0;
        }

    }

    /**
     * Record layout: the marker byte 3, a count n, n header bytes, then the three slot labels as
     * UTF strings. Any other first byte means no valid settings, and the defaults are written back
     * instead. Exceptions are printed and swallowed, leaving whatever was read so far.
     */
    public static void loadData(DataInputStream in) {
        try {
            byte version;
            if ((version = in.readByte()) == 3) {
                // The version variable is reused here to hold the number of header bytes that
                // follow.
                version = in.readByte();

                int i;
                for (i = 0; i < version; ++i) {
                    saveHeader[i] = in.readByte();
                }

                slotNames = new String[3];

                for (i = 0; i < slotNames.length; ++i) {
                    slotNames[i] = in.readUTF();
                }
            } else {
                saveData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the settings as record 1 of whichever store is open at the time. setSoundOption,
     * setSpeedOption and saveSlot open "EFglobal_003" before calling it and close it afterwards.
     */
    public static void saveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(3);
            out.writeByte(saveHeader.length);

            for (int i = 0; i < saveHeader.length; ++i) {
                out.writeByte(saveHeader[i]);
            }

            for (int i = 0; i < slotNames.length; ++i) {
                out.writeUTF(slotNames[i]);
            }

            byte[] raw = bos.toByteArray();
            RecordStorage.saveRecord(raw, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isSoundOn() {
        // Only bit 0 matters. For example, the default 17 gives 17 & 1 = 1, so sound is on.
        if ((saveHeader[0] & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFastSpeed() {
        // Only the exact value 8 counts as fast. The slow option stores 4.
        if (saveHeader[4] == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Option replaces all of byte 0, so any other bits are dropped: the default 17 becomes 0 or 1.
     * The new setting is saved before the music changes. useTrack picks between replaying the last
     * path-based track and the last numbered piece.
     */
    public static void setSoundOption(byte option, boolean useTrack) {
        saveHeader[0] = option;
        RecordStorage.openStore("EFglobal_003", 1, null);
        saveData();
        RecordStorage.closeStore();
        if ((saveHeader[0] & 1) != 0) {
            if (useTrack) {
                playTrack(lastMusic, lastMusicVolume);
            } else {
                playMusic(lastMusicId, lastMusicVolume);
            }
        } else {
            stopMusic((byte) 10);
        }

    }

    /**
     * 8 is the fast speed and 4 the slow one, as handleCommand passes them. The new value is
     * stored to the global record at once.
     */
    public static void setSpeedOption(byte speed) {
        saveHeader[4] = speed;
        RecordStorage.openStore("EFglobal_003", 1, null);
        saveData();
        RecordStorage.closeStore();
    }

    /**
     * The id and volume are stored before the sound check, so a piece requested while muted still
     * plays when sound is enabled. Id 3, for example, plays "/3.mid".
     */
    public static void playMusic(byte musicId, byte volume) {
        lastMusicId = musicId;
        lastMusicVolume = volume;
        System.out.println("" + (saveHeader[0] & 1));
        if ((saveHeader[0] & 1) != 0) {
            MidiPlayer.play("/" + musicId + ".mid", volume);
        }

    }

    private static void playTrack(String track, byte volume) {
        lastMusic = track;
        lastMusicVolume = volume;
        if ((saveHeader[0] & 1) != 0) {
            MidiPlayer.play(track, volume);
        }

    }

    public static void stopMusic(byte mode) {
        MidiPlayer.stop(mode);
    }

    /**
     * The store name is the prefix, "_slot" and the slot number, for example findlove_slot0.
     * Record 1 must hold version byte 1, the scene byte, 128 item bytes, 128 ints, a flag count
     * and that many flags. Any other version sets currentSlot to -1 and leaves the fields
     * unchanged. Exceptions are printed and the store may stay open.
     */
    private void loadSlot(int slot) {
        try {
            RecordStorage.openStore(this.savePrefix + "_" + "slot" + slot, 5, null);
            DataInputStream dis = RecordStorage.readRecord(1);
            byte version;
            if ((version = dis.readByte()) == 1) {
                this.sceneId = dis.readByte();
                int length = this.itemSlots.length;

                int i;
                for (i = 0; i < length; ++i) {
                    this.itemSlots[i] = dis.readByte();
                }

                for (i = 0; i < 128; ++i) {
                    this.statValues[i] = dis.readInt();
                }

                this.flagCount = dis.readByte();

                for (i = 0; i < this.flagCount; ++i) {
                    this.unlockFlags[i] = dis.readByte();
                }
            } else {
                currentSlot = -1;
            }

            RecordStorage.closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void saveSlot(int slot) {
        // A used slot asks before it is overwritten; an answer of 1 (cancel) leaves the save
        // untouched.
        if (saveHeader[slot + 1] == 1) {
            if (this.confirmChoice("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) == 1) {
                return;
            }
        }

        try {
            // With no current slot a new store is created. Saving to a different slot first copies
            // the current slot's store to the new name, and saving to the same slot reopens it. In
            // all three cases record 1 is then overwritten below.
            if (currentSlot == -1) {
                RecordStorage.createStore(this.savePrefix + "_" + "slot" + slot, 5);
            } else if (currentSlot != slot) {
                RecordStorage.copyStore(this.savePrefix + "_" + "slot" + currentSlot, this.savePrefix + "_" + "slot" + slot);
            } else {
                RecordStorage.openStore(this.savePrefix + "_" + "slot" + slot, 5, null);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The layout must match loadSlot exactly. mapId is written where loadSlot reads
            // sceneId.
            dos.writeByte(1);
            dos.writeByte(this.mapId);

            int i;
            for (i = 0; i < this.itemSlots.length; ++i) {
                dos.writeByte(this.itemSlots[i]);
            }

            for (i = 0; i < 128; ++i) {
                dos.writeInt(this.statValues[i]);
            }

            dos.writeByte(this.flagCount);

            for (i = 0; i < this.flagCount; ++i) {
                dos.writeByte(this.unlockFlags[i]);
            }

            byte[] raw = bos.toByteArray();
            RecordStorage.saveRecord(raw, 1);
            RecordStorage.closeStore();
            // The slot is marked as used and its label changed to the current time only after the
            // slot record has been written. Both then go to the global store.
            saveHeader[slot + 1] = 1;
            RecordStorage.openStore("EFglobal_003", 1, null);
            slotNames[slot] = TimeLabel.current();
            saveData();
            RecordStorage.closeStore();
            this.confirmChoice("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true, true);
            currentSlot = (byte) slot;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when the game screen becomes active. It refreshes the canvas, graphics and screen
     * size every time, but enters a scene only when none is loaded, so coming back to this screen
     * keeps the current scene.
     */
    public final void onEvent(GameView view) {
        this.canvas = view;
        this.graphics = this.canvas.getCanvasGraphics();
        this.screenWidth = GameView.getScreenWidth();
        this.screenHeight = GameView.getScreenHeight();
        if (this.scene == null) {
            this.enterScene(this.sceneId, false);
        }

        this.canvas.clearKeyIcons();
        this.canvas.setKeyIcons((byte) -1, (byte) -1);
    }

    /**
     * Every id must be a valid index into menuLabels, otherwise the lookup throws.
     */
    private String[] labelsFor(byte[] ids) {
        String[] labels = new String[ids.length];

        for (int i = 0; i < labels.length; ++i) {
            labels[i] = this.menuLabels[ids[i]];
        }

        return labels;
    }

    /**
     * Both branches give the full screen height, so the transition flag does not change the
     * result.
     */
    private int currentHeight() {
        if (this.transitioning) {
            return this.screenHeight;
        } else {
            return this.screenHeight;
        }
    }

    /**
     * When silent is true, only the backdrop and the object list are rebuilt: no map script is
     * loaded, the player is not registered and script 0 is not run. Music mode 2 is stopped first.
     * The collection and 50 ms pause come before GameObject.init builds on the new backdrop.
     */
    private void enterScene(byte sceneNo, boolean silent) {
        MidiPlayer.stop(2);
        this.mapId = sceneNo;
        String sceneName = sceneNo + "";
        this.transitioning = true;
        this.canvas.clearKeyIcons();
        if (!silent) {
            ScriptLoader.load("/map/s" + sceneNo + ".dat", this);
        }

        this.scene = new Backdrop(sceneName, this);
        System.gc();
        pause(50L);
        GameObject.init(this.scene);
        // The player is made as entry 0 of a fresh four-slot array when there is none yet (a new
        // game or a load); a warp keeps it, with the position and facing that warpTo set.
        if (this.npcs == null) {
            this.npcs = new Npc[4];
            this.npcs[0] = new Npc((byte) 0, "\u97e9\u51ef", (byte) 0);
        }
        // The player's next field is cleared each time, whatever it held in the previous scene,
        // before it is registered again.
        this.npcs[0].next = null;
        if (!silent) {
            GameObject.register(this.npcs[0]);
        }

        if (!silent) {
            ScriptLoader.runScript((byte) 0);
        }

        this.canvas.setKeyIcons((byte) -1, (byte) -1);
    }

    private void clearLayers() {
        this.canvas.clearLayers();
        this.menuScreen = null;
    }

    private synchronized void showMessage(String text) {
        this.showDialog(text);
    }

    /**
     * Raises a stat with a ceiling of 100. For example, 95 plus 10 stores 100, and a value already
     * above 100 is also set to 100 here.
     */
    private void addStat(int index, int amount) {
        if (this.statValues[index] + amount < 100) {
            this.statValues[index] += amount;
        } else {
            this.statValues[index] = 100;
        }

    }

    /**
     * An amount of 0 resets the stat to zero instead of leaving it unchanged. Otherwise the result
     * is clamped at 0; for example, 5 minus 8 stores 0.
     */
    private void subStat(int index, int amount) {
        if (amount == 0) {
            this.statValues[index] = 0;
        } else {
            this.statValues[index] -= amount;
            if (this.statValues[index] < 0) {
                this.statValues[index] = 0;
            }
        }

    }

    /**
     * Central dispatcher for menu command ids. Submenus it opens send their choice back here, so
     * menus nest by recursion and unwind once a command with no submenu ends. Ids with an empty
     * case, or with no case at all, do nothing.
     */
    final void handleCommand(byte cmd) {
        switch (cmd) {
            case -3:
                this.showValueAddedMenu();
                return;
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                // The system submenu offers save, load, options and exit as ids 4 to 7.
                this.showCommandMenu(new byte[]{4, 5, 6, 7}, this.menuLabels[3]);
                return;
            case 4:
                this.showSaveMenu();
                return;
            case 5:
                this.showLoadMenu();
                return;
            case 6:
                this.showOptionsMenu();
                return;
            case 7:
                // A result of 0 confirms. Two layers are popped before the fade so the menus are
                // not drawn into it, and the first-animation flag is reset before the title is
                // requested.
                if (this.confirmChoice("\u4f60\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", (byte) 0, (byte) 1, true, true, true) == 0) {
                    this.canvas.popLayer();
                    this.canvas.popLayer();
                    this.fadeTransition(this.graphics);
                    GameObject.useFirstAnimation = false;
                    this.exitToTitle();
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
                // Ids 8, 9 and 10 map to slots 0, 1 and 2.
                this.saveSlot(cmd - 8);
                return;
            case 11:
            case 12:
            case 13:
                byte slot = (byte) (cmd - 11);
                // Only a slot whose header byte is 1 can be loaded. Otherwise the choice does
                // nothing.
                if (saveHeader[slot + 1] == 1) {
                    this.canvas.popLayer();
                    this.canvas.popLayer();
                    this.fadeTransition(this.graphics);
                    // Nulling npcs makes enterScene create a fresh player. Stats are zeroed first
                    // so a record with a wrong version, which loadSlot leaves unread, cannot keep
                    // values from the current game.
                    this.npcs = null;
                    this.releaseResources();

                    for (int i = 0; i < 128; ++i) {
                        this.statValues[i] = 0;
                    }

                    currentSlot = slot;
                    this.loadSlot(slot);
                    this.enterScene(this.sceneId, false);
                    this.canvas.setKeyIcons((byte) -1, (byte) -1);
                    return;
                }
                break;
            case 14:
                setSoundOption((byte) 0, this.extendedMenu);
                return;
            case 15:
                setSoundOption((byte) 1, this.extendedMenu);
                return;
            case 16:
                setSpeedOption((byte) 8);
                return;
            case 17:
                setSpeedOption((byte) 4);
                return;
            case 26:
                break;
            case 27:
                break;
            case 28:
                this.centerViewport();
                return;
            case 29:
                this.runMenuLoop();
                return;
            case 30:
                break;
            case 31:
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                break;
            case 36:
                break;
            case 38:
                break;
            case 45:
                // sends the outstanding payment messages one at a time
                byte result = 0;
                PaymentPoller poller;
                // poller.status is read once as the starting count. prev comes from RecordStorage
                // at offset 12 using that count, and remaining is the difference between the two.
                int payStatus = (poller = new PaymentPoller(this.canvas)).status;
                int prev = RecordStorage.readRecordOffset(12, payStatus);
                int remaining = payStatus - prev;
                if (prev > 0) {
                    // Nothing is sent unless prev is positive and this first prompt returns 0. The
                    // line count passed fills the screen except for two lines.
                    payStatus = this.runConfirm(this.screenHeight / GameView.fontHeight - 2, poller.orderNo + "\u662f\u5426\u7ee7\u7eed\uff1f", (byte) 3, (byte) 1, false, this.screenWidth, this.screenHeight);
                    if (payStatus != 0) {
                        return;
                    }

                    payStatus = 0;

                    // payStatus now counts successful sends from 0 up to prev. A zero result is a
                    // success. Any other result shows poller.productName and continues only if
                    // that dialog returns 0.
                    while (true) {
                        if (payStatus >= prev) {
                            return;
                        }

                        if ((result = poller.awaitResult()) == 0) {
                            // The final success sets item slot 120 and writes both record bytes 12
                            // and 13. Each earlier success stores remaining plus the count so far
                            // at byte 12, then asks whether to go on.
                            if (++payStatus == prev) {
                                this.confirmChoice("\u53d1\u9001\u6210\u529f\uff0c\u53ef\u4ee5\u4f7f\u7528\u89e6\u6478\u529f\u80fd\uff01", (byte) 0, (byte) 1, true, true, false);
                                this.itemSlots[120] = 1;
                                RecordStorage.writeRecordByte(12, prev);
                                RecordStorage.writeRecordByte(13, 4);
                            } else {
                                RecordStorage.writeRecordByte(12, remaining + payStatus);
                                if (this.runConfirm(this.screenHeight / GameView.fontHeight - 2, poller.orderNo + "\u60a8\u5df2\u6210\u529f\u53d1\u9001" + (remaining + payStatus) + "\u6761\u4fe1\u606f\uff0c\u8fd8\u9700\u53d1\u9001" + (prev - payStatus) + "\u6761\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", (byte) 0, (byte) 1, false, this.screenWidth, this.screenHeight) != 0) {
                                    return;
                                }
                            }
                        } else if (this.confirmChoice(poller.productName, (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                    }
                }
                break;
        }

    }

    /**
     * earlyReturn and drawBackground are not used. switchScreen is passed on to the dialog, and
     * the size is always the base menu size with three lines.
     */
    final int confirmChoice(String question, byte confirmKey, byte cancelKey, boolean earlyReturn, boolean drawBackground, boolean switchScreen) {
        return this.runConfirm(3, question, confirmKey, cancelKey, switchScreen, MenuPanel.baseWidth, MenuPanel.baseHeight);
    }

    /**
     * Maps the dialog's boolean to 0 for confirm and 1 otherwise, which is why every caller
     * compares with 0.
     */
    private int runConfirm(int lines, String prompt, byte confirmKey, byte cancelKey, boolean switchScreen, int width, int height) {
        return DialogUtil.showDialog(prompt, lines, confirmKey, cancelKey, (byte) 0, this.canvas, switchScreen, width, height) ? 0 : 1;
    }

    /**
     * Interruption or any other exception is printed, and the caller carries on after a shorter
     * wait.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onSelect(Widget widget) {
    }

    /**
     * Only the game menu and the profile popup are closed here. The matching field is nulled
     * before the layer is popped, and any other widget is ignored.
     */
    public final void onLeftKey(Widget widget) {
        if (widget == this.menuScreen) {
            this.menuScreen = null;
            this.canvas.popLayer();
        } else if (widget == this.popup) {
            this.popup = null;
            this.canvas.popLayer();
        }

    }

    /**
     * onSelect is empty, so the right key has no effect on any widget.
     */
    public final void onRightKey(Widget widget) {
        this.onSelect(widget);
    }

    /**
     * Key icons are hidden in extended menu mode and on map 100. Every other map shows the default
     * icons.
     */
    public final void onShow() {
        if (this.extendedMenu || this.mapId == 100) {
            this.canvas.clearKeyIcons();
            return;
        }

        this.canvas.setKeyIcons((byte) -1, (byte) -1);
    }

    public final void onHide() {
        this.releaseResources();
    }

    /**
     * Tears the scene down in order: music stopped, animation caches cleared, each object's
     * animation references dropped, objects cleared, scripts unloaded, then the backdrop released.
     * scene must be non-null here because release is called on it unconditionally. npcs is not
     * touched, so the player survives a warp.
     */
    private void releaseResources() {
        showLevelMenu = false;
        stopMusic((byte) 100);
        Animation.clearAll();
        Animation.entries.clear();
        Enumeration objects = GameObject.objects.elements();

        while (objects.hasMoreElements()) {
            GameObject obj;
            (obj = (GameObject) objects.nextElement()).currentAnimation = null;
            if (obj.animations != null) {
                for (int i = 0; i < obj.animations.length; ++i) {
                    obj.animations[i] = null;
                }

                obj.animations = null;
            }
        }

        GameObject.clearAll();
        ScriptLoader.unload();
        this.scene.release();
        this.portrait = null;
        this.portraitId = 0;
        this.portraitVariant = 0;
        this.scene = null;
        System.gc();
    }

    /**
     * The panel height counts one extra row for the title when there is one. The chosen id goes
     * straight back to handleCommand.
     */
    private void showCommandMenu(byte[] ids, String title) {
        String[] labels = this.labelsFor(ids);
        MenuPanel menu = new MenuPanel(MenuPanel.baseWidth, labels.length + (title != null ? 1 : 0), title, labels, null, ids, this.canvas, this);
        menu.setKeyCodes((byte) 0, (byte) 1);
        this.handleCommand(MenuPanel.runMenu(true, menu, this.canvas));
    }

    /**
     * The current slot labels are shown with ids 8 to 10, so picking one reaches the save cases in
     * handleCommand.
     */
    private void showSaveMenu() {
        String[] labels = new String[]{slotNames[0], slotNames[1], slotNames[2]};
        byte[] ids = new byte[]{8, 9, 10};
        MenuPanel menu = new MenuPanel(MenuPanel.baseWidth, labels.length + 1, this.menuLabels[4], labels, null, ids, this.canvas, this);
        menu.setKeyCodes((byte) 0, (byte) 1);
        this.handleCommand(MenuPanel.runMenu(true, menu, this.canvas));
    }

    /**
     * Same list as the save menu, but with ids 11 to 13, which go to the load cases.
     */
    private void showLoadMenu() {
        String[] labels = new String[]{slotNames[0], slotNames[1], slotNames[2]};
        byte[] ids = new byte[]{11, 12, 13};
        MenuPanel menu = new MenuPanel(MenuPanel.baseWidth, labels.length + 1, this.menuLabels[5], labels, null, ids, this.canvas, this);
        menu.setKeyCodes((byte) 0, (byte) 1);
        this.handleCommand(MenuPanel.runMenu(true, menu, this.canvas));
    }

    /**
     * The sound entry shows the action it will perform: with sound on, entry 14 is listed, and
     * choosing it calls setSoundOption with 0, which clears bit 0. The speed entry likewise shows
     * 17 while fast and 16 while slow.
     */
    final void showOptionsMenu() {
        byte[] options = null;
        if (this.extendedMenu) {
            options = new byte[3];
            options[0] = (byte) (isSoundOn() ? 14 : 15);
            options[1] = (byte) (isFastSpeed() ? 17 : 16);
            options[2] = 7;
        } else {
            options = new byte[1];
            options[0] = (byte) (isSoundOn() ? 14 : 15);
        }

        String[] labels = this.labelsFor(options);
        MenuPanel menu = new MenuPanel(MenuPanel.baseWidth, labels.length + 1, this.menuLabels[6], labels, null, options, this.canvas, this);
        menu.setKeyCodes((byte) 0, (byte) 1);
        this.handleCommand(MenuPanel.runMenu(true, menu, this.canvas));
    }

    /**
     * Centres menus on canvases larger than the base menu size. Subtraction binds tighter than the
     * shift: a 240-wide canvas and a 176-wide menu give (240 - 176) >> 1 = 32.
     */
    private void centerViewport() {
        if (this.canvas.getWidth() > MenuPanel.baseWidth) {
            MenuPanel.baseOffsetX = this.canvas.getWidth() - MenuPanel.baseWidth >> 1;
        }

        if (this.canvas.getHeight() > MenuPanel.baseHeight) {
            MenuPanel.baseOffsetY = this.canvas.getHeight() - MenuPanel.baseHeight >> 1;
        }

    }

    /**
     * Polls the key state every 20 ms and passes each value to the screen, including 0. Key 64
     * resets the keys, pops the screen and ends the loop.
     */
    private void runMenuLoop() {
        HeartbeatScreen screen = new HeartbeatScreen(this, this.canvas, this.screenWidth, this.currentHeight());
        screen.setListener(this);
        screen.setKeyCodes((byte) -1, (byte) 1);
        this.canvas.pushLayer(screen);

        while (screen != null) {
            int key;
            if ((key = this.canvas.keyState) == 64) {
                this.canvas.resetKeys();
                screen = null;
                this.canvas.popLayer();
            } else {
                screen.onKey(key);
            }

            this.canvas.flushGraphics();
            pause(20L);
        }

    }

    /**
     * Each table entry is a tile position, and a tile is 16 pixels with its centre at +8. The hit
     * box runs 16 px either side of that centre and from 32 px above it to 8 px below. For entry
     * (2,3) the centre is (40,56), so x must be in 24 to 55 and y in 24 to 63. Nothing is hit
     * while positions are hidden.
     */
    public final boolean onPointer(int x, int y) {
        if (!this.positionsVisible) {
            return false;
        } else {
            for (int idx = 0; idx < 3; ++idx) {
                int tx;
                if ((x >= (tx = this.positionTable[idx][0] * 16 + 8) - 16) && x < tx + 16) {
                    int ty;
                    if (y >= (ty = this.positionTable[idx][1] * 16 + 8) - 32 && y < ty + 8) {
                        if (this.selectedPos != idx) {
                            this.selectedPos = idx;
                        }

                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * The ids are collected in a Vector and copied into a byte array, then shown as a titled
     * command menu, so the choice is passed to handleCommand.
     */
    private void showValueAddedMenu() {
        Vector entries = new Vector();
        entries.addElement(new Byte((byte) 44));
        byte[] ids = new byte[entries.size()];

        for (int idx = 0; idx < ids.length; ++idx) {
            ids[idx] = (Byte) entries.elementAt(idx);
        }

        this.showCommandMenu(ids, "\u589e\u503c\u670d\u52a1");
    }

    public final void onKey(int key) {
        // Keys 25 and 16 may force a collection, but at most one every two seconds.
        if ((key == 25 || key == 16) && System.currentTimeMillis() - this.lastGcTime > 2000L) {
            this.lastGcTime = System.currentTimeMillis();
            System.gc();
        }

        // While a CG scene is showing, only keys 25 or 16 leave it. That rebuilds the map backdrop
        // from mapId, puts the player back at savedCol, savedRow and savedDir, and reruns script 0.
        if (pendingReturn) {
            if (key == 25 || key == 16) {
                pendingReturn = false;
                this.chatLog = null;
                this.chatActive = false;
                this.scene.release();
                this.portrait = null;
                this.portraitId = 0;
                this.portraitVariant = 0;
                this.scene = null;
                this.scene = new Backdrop(this.mapId + "", this);
                GameObject.init(this.scene);
                this.npcs[this.playerIndex].col = this.savedCol;
                this.npcs[this.playerIndex].row = this.savedRow;
                this.npcs[this.playerIndex].setDirection(this.savedDir);
                GameObject.register(this.npcs[this.playerIndex]);
                this.viewMode = 0;
                ScriptLoader.runScript((byte) 0);
                this.onShow();
            }
        } else if (showLevelMenu) {
            this.portrait = null;
            this.portraitId = 0;
            this.portraitVariant = 0;
            this.menuScreen = new GameMenuScreen(this, this.canvas);
            this.canvas.pushLayer(this.menuScreen);
            this.menuScreen.showMenu();
        } else {
            // Key 64 opens the game menu and drops the portrait. Script 2 then runs for every key
            // in normal play, whether or not the menu was opened.
            if (key == 64) {
                this.portrait = null;
                this.portraitId = 0;
                this.portraitVariant = 0;
                this.menuScreen = new GameMenuScreen(this, this.canvas);
                this.canvas.pushLayer(this.menuScreen);
                this.menuScreen.showMenu();
            }

            ScriptLoader.runScript((byte) 2);
        }

        // A frame is drawn after every key, whichever branch ran.
        this.render(this.graphics);
    }

    /**
     * Slot 0 is 8:00AM and each slot adds half an hour; slots above 9 restart the hour count at 1
     * and use PM. For example, 3 gives 8 + 1 = 9 and an odd slot, so "9:30AM", and 13 gives 1 + 1
     * = 2, so "2:30PM". The parts are also left in hourText, minuteText and ampm.
     */
    public final String formatTime(int timeSlot) {
        this.ampm = "PM";
        if (timeSlot <= 9) {
            this.hourText = 8 + timeSlot / 2 + "";
            this.ampm = "AM";
        } else {
            this.hourText = 1 + (timeSlot - 10) / 2 + "";
        }

        this.minuteText = timeSlot % 2 == 0 ? "00" : "30";
        return this.hourText + ":" + this.minuteText + this.ampm;
    }

    public static String weekdayName(int dayIndex) {
        // Index 0 is the first name, and any count of days wraps by 7. The default is reached only
        // for a negative count, since Java's remainder keeps the sign: -1 % 7 is -1.
        switch (dayIndex % 7) {
            case 0:
                return "\u661f\u671f\u65e5";
            case 1:
                return "\u661f\u671f\u4e00";
            case 2:
                return "\u661f\u671f\u4e8c";
            case 3:
                return "\u661f\u671f\u4e09";
            case 4:
                return "\u661f\u671f\u56db";
            case 5:
                return "\u661f\u671f\u4e94";
            case 6:
                return "\u661f\u671f\u516d";
            default:
                return "\u661f\u671f\u4e00";
        }
    }

    /**
     * In view mode 0 without extended menu, the frame is either the chat scene with a continue
     * prompt, or the map backdrop with the place name at the top right and the weekday and clock
     * at the top left. The clock starts after the width of a three-character string.
     */
    public final void render(Graphics g) {
        if (this.viewMode == 0) {
            if (!this.extendedMenu) {
                if (pendingReturn) {
                    this.scene.drawCg(g);
                    GameView.drawShadowText("\u6309\u5de6\u529f\u80fd\u952e\u7ee7\u7eed", this.screenWidth >> 1, this.screenHeight - 20, 16777215, 0, Graphics.HCENTER | Graphics.TOP, g);
                } else {
                    this.scene.drawBackground(g);
                    if (this.scene.placeName != null) {
                        g.setColor(7929856);
                        g.drawString(this.scene.placeName, this.screenWidth - GameView.textWidth(this.scene.placeName) - 3, 2, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawString(weekdayName(this.statValues[5]), 3, 2, Graphics.TOP | Graphics.LEFT);
                    String timeText = this.formatTime(this.statValues[6]);
                    g.drawString(timeText, 3 + GameView.textWidth("\u4e00\u4e8c\u4e09") + 3, 2, Graphics.TOP | Graphics.LEFT);
                    // During a grid selection, the first frame only measures the portrait layout
                    // and later frames draw it centred with its bottom edge at bounds[3]. Outside
                    // a selection the stored bounds are dropped, so the next selection measures
                    // again.
                    if (this.portrait != null) {
                        if (this.inSelection) {
                            if (this.portraitBounds == null) {
                                this.portraitBounds = this.portrait.layoutFor(this.portrait.frameIndex);
                            } else {
                                Animation anim;
                                int baseY;
                                if (this.screenHeight > 360) {
                                    anim = this.portrait;
                                    baseY = (this.screenHeight >> 1) + 125;
                                    anim.drawAt(this.screenWidth >> 1, baseY - this.portraitBounds[3], g);
                                } else {
                                    anim = this.portrait;
                                    baseY = this.screenHeight;
                                    anim.drawAt(this.screenWidth >> 1, baseY - this.portraitBounds[3], g);
                                }
                            }
                        } else {
                            if (this.portraitBounds != null) {
                                this.portraitBounds = null;
                            }

                            Animation anim = this.portrait;
                            int x;
                            int y = this.screenHeight - this.textBoxHeight;
                            int offset;
                            // Beside a text box, the portrait is placed by screen height: below
                            // 320 it sits 40 px from the right edge and 10 px above the box. From
                            // 320 to 360 it sits 70 px from the edge and 70 px up. Above 360 the
                            // offset grows with the screen, so a height of 640 gives 116 + (320 -
                            // 240) = 196.
                            if (this.screenHeight < 320) {
                                x = this.screenWidth - 40;
                                offset = 10;
                            } else {
                                x = this.screenWidth - 70;
                                offset = this.screenHeight > 360 ? 116 + ((this.screenHeight >> 1) - 240) : 70;
                            }

                            anim.drawAt(x, y - offset, g);
                        }

                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                }
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }

        // The chat overlay is painted whatever the view mode, and it stops being painted once its
        // log runs out of messages.
        if (this.chatActive) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.chatLog.paint(g);
            this.chatActive = this.chatLog.hasMessages();
        }

    }

    /**
     * Draws one loading frame. logLines is rebuilt only when the id changes and at least 500 ms
     * have passed since the last rebuild; it must be non-null before the draw loop, which the
     * first call ensures because lastProgressTime starts at 0.
     */
    final void showProgress(int progressId, int done, int total, Image[] images, String title) {
        if (progressId != this.lastProgressId && System.currentTimeMillis() - this.lastProgressTime >= 500L) {
            Vector lines = new Vector();
            this.logLines = new String[lines.size()];

            for (int i = 0; i < this.logLines.length; ++i) {
                this.logLines[i] = (String) lines.elementAt(i);
            }

            this.lastProgressId = (byte) progressId;
            this.lastProgressTime = System.currentTimeMillis();
        }

        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int bottom = this.screenHeight - GameView.fontHeight - GameView.fontHeight;
        this.graphics.setColor(16777215);
        int lineY = bottom - 4;

        // The lines are drawn from the last one upward, each one font height plus one pixel above
        // the one before it.
        for (int i = this.logLines.length - 1; i >= 0; --i) {
            this.graphics.drawString(this.logLines[i], 4, lineY, Graphics.BOTTOM | Graphics.LEFT);
            lineY -= GameView.fontHeight + 1;
        }

        // With total 0 the bar and title are skipped and nothing is flushed, which also avoids
        // dividing by zero. Otherwise images[1] is clipped to done/total of the frame width: 3 of
        // 10 on a 200 px frame shows 60 px.
        if (total != 0) {
            this.graphics.drawImage(images[0], (this.screenWidth >> 1) - (images[0].getWidth() >> 1), (this.screenHeight >> 1) - (images[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            int barWidth = done * images[0].getWidth() / total;
            GameView.drawImageClipped(this.graphics, images[1], (this.screenWidth >> 1) - (images[0].getWidth() >> 1), (this.screenHeight >> 1) - (images[0].getHeight() >> 1), 0, 0, barWidth, images[0].getHeight());
            GameView.drawShadowText(title, GameView.screenWidth >> 1, 25, 16777215, 16436145, Graphics.HCENTER | Graphics.TOP, this.graphics);
            this.canvas.flushGraphics();
        }
    }

    /**
     * Closes the view: phase 0 resets the step and phase 1 draws squares that grow from each
     * cell's centre over the rendered scene. When they cover every cell the screen is filled black
     * and the loop ends. The phase and step are reset at the end so the next fade starts clean.
     */
    private void fadeTransition(Graphics g) {
        while (this.fadePhase < 3) {
            this.render(g);
            switch (this.fadePhase) {
                case 0:
                    fadeStep = 0;
                    this.fadePhase = 1;
                    break;
                case 1:
                    if (drawFadeStep(g, this.screenWidth, this.screenHeight, 10, 6, 0, 10, true)) {
                        this.fadePhase = 3;
                        fadeStep = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    break;
                case 2:
                    this.fadePhase = 3;
            }

            ++fadeStep;
            this.canvas.flushGraphics();
            pause(5L);
        }

        fadeStep = 0;
        this.fadePhase = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Opens the view: one black frame is drawn, then phase 2 renders the scene under black squares
     * that shrink each frame until none remain. With showTitle, the loop also keeps drawing the
     * place name until offset reaches 48 and 500 ms have passed, but offset moves only when
     * extendedMenu is off.
     */
    private void fadeLoop(Graphics g, boolean showTitle) {
        int distance = 0;
        int speed = 0;
        long startTime = 0L;
        if (showTitle) {
            distance = (Widget.getOffsetY() << 1) + GameView.fontHeight + 2;
            speed = 10;
            startTime = System.currentTimeMillis();
        }

        int offset = -distance;

        while (this.fadePhase < 3 || showTitle && (offset < 48 || System.currentTimeMillis() - startTime < 500L)) {
            switch (this.fadePhase) {
                case 0:
                    fadeStep = 0;
                    this.fadePhase = 1;
                    break;
                case 1:
                    this.render(g);
                    this.fadePhase = 2;
                    fadeStep = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    break;
                case 2:
                    this.render(g);
                    if (drawFadeStep(g, this.screenWidth, this.screenHeight, 10, 6, 0, 10, false)) {
                        this.fadePhase = 3;
                    }
            }

            if (showTitle) {
                int centerX = this.screenWidth >> 1;
                int top = this.screenHeight >> 2;
                if (!this.extendedMenu) {
                    g.setColor(0);
                    g.fillRect(0, top - GameView.halfFontHeight - 2 + this.yShift, this.screenWidth, GameView.fontHeight + 4);
                    g.setColor(16777215);
                    g.drawString(this.scene.placeName, centerX, top - GameView.halfFontHeight + this.yShift, Graphics.HCENTER | Graphics.TOP);
                    offset += speed;
                    if (speed > 3) {
                        speed -= 2;
                    }

                    ++fadeStep;
                    this.canvas.flushGraphics();
                }

                if (offset == 0) {
                    pause(5L);
                }
            } else {
                ++fadeStep;
                this.canvas.flushGraphics();
                pause(5L);
            }
        }

        fadeStep = 0;
        this.fadePhase = 0;
    }

    /**
     * Splits the screen into rows by cols cells, and each call draws one frame of the fade in
     * every cell. Each step moves 1/(2*steps) of the cell size, at least 1 px. For example, 240 px
     * and 6 columns give 40 px cells and 2 px steps; 320 px and 10 rows give 32 px cells and 1 px
     * steps.
     */
    private static boolean drawFadeStep(Graphics g, int width, int height, int rows, int cols, int color, int steps, boolean inward) {
        g.setColor(color);
        int w = width / cols;
        int h = height / rows;
        int stepX = w / (2 * steps);
        int stepY = h / (2 * steps);
        if (stepX < 1) {
            stepX = 1;
        }

        if (stepY < 1) {
            stepY = 1;
        }

        int i;
        int j;
        int rectW;
        int rectH;
        // Inward, the rectangle grows from the cell centre and the fade ends when both edges reach
        // the cell corner. With the cells above that takes step 16, because the vertical edge
        // needs 16 one-pixel steps. Outward, it shrinks from the full cell and ends when both
        // sizes are at or below 0, also step 16 there.
        if (inward) {
            i = (w >> 1) - fadeStep * stepX;
            j = (h >> 1) - fadeStep * stepY;
            rectW = 2 * fadeStep * stepX;
            rectH = 2 * fadeStep * stepY;
            if (i <= 0 && j <= 0) {
                return true;
            }
        } else {
            i = fadeStep * stepX;
            j = fadeStep * stepY;
            rectW = w - 2 * fadeStep * stepX;
            rectH = h - 2 * fadeStep * stepY;
            if (rectW <= 0 && rectH <= 0) {
                return true;
            }
        }

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                g.fillRect(i + col * w, j + row * h, rectW, rectH);
            }
        }

        return false;
    }

    /**
     * True only when an object with this id exists and is the player's parent. The object is cast
     * to Actor, so it must be one.
     */
    final boolean isNpcHere(byte id) {
        Actor actor;
        if ((actor = (Actor) GameObject.find(id)) != null) {
            if (this.npcs[this.playerIndex].parent == actor) {
                return true;
            }

            return false;
        }

        return false;
    }

    final boolean confirmCommand(String question) {
        return this.confirmChoice(question, (byte) 0, (byte) 1, false, false, true) == 0;
    }

    final boolean slotIs(byte idx, byte value) {
        if (this.itemSlots[idx] == value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches only the first flagCount entries, so values in later entries never match.
     */
    final boolean hasFlag(byte flag) {
        for (int i = 0; i < this.flagCount; ++i) {
            if (this.unlockFlags[i] == flag) {
                return true;
            }
        }

        return false;
    }

    static boolean isLocked() {
        return false;
    }

    /**
     * GameObject.find must return an object for this id, or the status read fails.
     */
    static boolean isLevel(byte who, byte level) {
        return GameObject.find(who).status == level;
    }

    final boolean slotBelow(byte idx, byte value) {
        if (this.itemSlots[idx] < value) {
            return true;
        } else {
            return false;
        }
    }

    final boolean slotAbove(byte idx, byte value) {
        if (this.itemSlots[idx] > value) {
            return true;
        } else {
            return false;
        }
    }

    final boolean statAtLeast(byte idx, byte value) {
        if (this.statValues[idx] >= value) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isOpen() {
        return true;
    }

    /**
     * Deducts only when the stat can pay the full amount. For example, 30 spending 50 returns
     * false and leaves 30.
     */
    final boolean spendStat(byte idx, byte amount) {
        if (this.statValues[idx] >= amount) {
            this.statValues[idx] -= amount;
            return true;
        } else {
            return false;
        }
    }

    final boolean flagCountAtLeast(byte count) {
        if (this.flagCount >= count) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isReady() {
        return true;
    }

    /**
     * Always succeeds, so the assignment can be used where a true result is needed.
     */
    final boolean assignSlotOk(byte idx, byte value) {
        this.itemSlots[idx] = value;
        return true;
    }

    final void showText(String text) {
        this.showMessage(text);
    }

    /**
     * Order matters: the fade draws the old scene, releaseResources clears it but keeps npcs, then
     * the player gets its new tile and facing, and enterScene registers that same player in the
     * new scene. npcs must already exist.
     */
    final void warpTo(byte sceneNo, int col, int row, byte direction) {
        this.spawnDirection = direction;
        this.canvas.resetKeys();
        this.fadeTransition(this.graphics);
        this.releaseResources();
        System.gc();
        pause(80L);
        this.npcs[this.playerIndex].col = col;
        this.npcs[this.playerIndex].row = row;
        this.npcs[this.playerIndex].setDirection(this.spawnDirection);
        this.enterScene(sceneNo, false);
        this.clearLayers();
    }

    /**
     * The id is narrowed to a byte. Type -1 registers the object as inactive.
     */
    static void addObject(String name, int id, byte type, byte status) {
        GameObject obj = new Actor((byte) id, name, type);
        obj.status = status;
        if (type == -1) {
            obj.active = false;
        }

        GameObject.register(obj);
        System.gc();
    }

    /**
     * Shows text for the object with this id and returns when key 16 arrives at the end of the
     * text. If no such object exists, only the layers are cleared. On screens taller than 360 the
     * box is lifted by half the height minus 240, for example 80 px at 640.
     */
    final void showActorText(int id, String text, byte variant) {
        GameObject target;
        if ((target = GameObject.find(id)) != null) {
            TextDialog popup = new TextDialog(this.canvas);
            popup.setListener(this);
            popup.setTextIndented(text, 2, 10);
            if (this.screenHeight > 360) {
                popup.setPos(0, this.screenHeight - popup.getHeight() + this.yShift - ((this.screenHeight >> 1) - 240));
            } else {
                popup.setPos(0, this.screenHeight - popup.getHeight() + this.yShift);
            }

            this.textBoxHeight = popup.getHeight();
            // The portrait is reloaded only for an object with positive status, and only when the id
            // or variant differs from the one already showing.
            if (target.status > 0 && this.portraitId != target.id) {
                this.portraitId = (byte) target.id;
                this.portraitVariant = variant;
                this.portrait = target.loadAnimation(variant);
            } else if (target.status > 0 && this.portraitId == target.id && this.portraitVariant != variant) {
                this.portraitId = (byte) target.id;
                this.portraitVariant = variant;
                this.portrait = target.loadAnimation(variant);
            }

            popup.showHint = true;
            this.canvas.pushLayer(popup);

            boolean running = true;
            int keyHandled = 0;

            int key;
            while (running) {
                GameObject.visitAll();
                this.render(this.graphics);
                // keyHandled is reset by every non-zero key and set after one key is passed on. So
                // the popup gets each non-zero poll, and zero only on the first loop pass.
                if ((key = this.canvas.keyState) != 0) {
                    keyHandled = 0;
                }

                if (key == 16 && popup.isAtEnd()) {
                    this.canvas.popLayer();
                    running = false;
                } else {
                    // Key 64 ends the talk at once: the object's tick gets null, the menu flag is
                    // set for the next onKey, and the layers are not cleared on this path.
                    if (key == 64) {
                        target.tick(null);
                        this.canvas.popLayer();
                        this.canvas.resetKeys();
                        showLevelMenu = true;
                        return;
                    }

                    if (keyHandled == 0) {
                        popup.onKey(key);
                        keyHandled = 1;
                    }
                }

                // The name tab is drawn above the box, three characters plus 32 px wide, with the
                // name centred in it and resting on the box top.
                int[] colors = buildHighlightColors();
                if (this.screenHeight > 360) {
                    Widget.drawColorBorder(colors[0], colors[1], colors[2], 3, this.screenHeight - popup.getHeight() - GameView.fontHeight - 2 - ((this.screenHeight >> 1) - 240), GameView.measureString("\u4e00\u4e8c\u4e09") + 32, GameView.fontHeight + 3, this.graphics);
                    this.graphics.setColor(colors[0]);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(target.name, (GameView.measureString("\u4e00\u4e8c\u4e09") + 32 >> 1) + 3, popup.getPosY(), Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    Widget.drawColorBorder(colors[0], colors[1], colors[2], 3, this.screenHeight - popup.getHeight() - GameView.fontHeight - 3, GameView.measureString("\u4e00\u4e8c\u4e09") + 32, GameView.fontHeight + 3, this.graphics);
                    this.graphics.setColor(colors[0]);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(target.name, (GameView.measureString("\u4e00\u4e8c\u4e09") + 32 >> 1) + 3, popup.getPosY(), Graphics.HCENTER | Graphics.BOTTOM);
                }

                this.canvas.flushGraphics();
                pause(20L);
            }
        }

        this.clearLayers();
    }

    /**
     * A new array on each call, with the same colour for both outer entries.
     */
    private static int[] buildHighlightColors() {
        int[] colors = new int[3];
        colors[0] = 15496068;
        colors[1] = 15971770;
        colors[2] = 15496068;
        return colors;
    }

    /**
     * Like showActorText, but with no speaker name and the portrait cleared first. Every polled
     * key, including 0, goes to the popup.
     */
    private void showDialog(String text) {
        this.portrait = null;
        this.portraitId = 0;
        this.portraitVariant = 0;
        TextDialog popup = new TextDialog(this.canvas);
        popup.setListener(this);
        popup.setTextIndented(text, 2, 10);
        if (this.screenHeight > 360) {
            popup.setPos(0, this.screenHeight - popup.getHeight() + this.yShift - ((this.screenHeight >> 1) - 240));
        } else {
            popup.setPos(0, this.screenHeight - popup.getHeight() + this.yShift);
        }

        popup.showHint = true;
        this.canvas.pushLayer(popup);

        boolean running = true;
        while (running) {
            GameObject.visitAll();
            this.render(this.graphics);
            int key;
            if ((key = this.canvas.keyState) == 16 && popup.isAtEnd()) {
                this.canvas.popLayer();
                running = false;
            } else if (key == 64) {
                this.canvas.popLayer();
                this.canvas.resetKeys();
                showLevelMenu = true;
                return;
            } else {
                popup.onKey(key);
            }

            this.canvas.flushGraphics();
            pause(20L);
        }

        this.clearLayers();
    }

    /**
     * The parent applies its offset before the link is cut. Layers are cleared whether or not a
     * parent was set.
     */
    final void detachNpc() {
        if (this.npcs[this.playerIndex].parent != null) {
            ((Actor) this.npcs[this.playerIndex].parent).applyOffset();
            this.npcs[this.playerIndex].parent = null;
        }

        this.clearLayers();
    }

    /**
     * The list is created on first use and, outside extended menu mode, starts with command 124
     * ahead of the first added one.
     */
    final void addCommand(byte command) {
        if (this.pendingCommands == null) {
            this.pendingCommands = new Vector();
            if (!this.extendedMenu) {
                this.pendingCommands.addElement(new Byte((byte) 124));
            }
        }

        this.pendingCommands.addElement(new Byte(command));
    }

    final void assignSlot(byte idx, byte value) {
        this.itemSlots[idx] = value;
    }

    /**
     * Only a change from hidden to visible plays the opening fade; hiding, or setting the same
     * state again, draws nothing.
     */
    final void setSceneVisible(boolean visible) {
        byte previous = this.viewMode;
        this.viewMode = (byte) (visible ? 0 : 2);
        if (previous != 0 && this.viewMode == 0) {
            this.fadeLoop(this.graphics, false);
        }

    }

    /**
     * One frame: objects visited, rendered and flushed, then a sleep. Interruption is printed and
     * the frame still counts.
     */
    final void renderAndWait(long intervalMs) {
        try {
            GameObject.visitAll();
            this.render(this.graphics);
            this.canvas.flushGraphics();
            Thread.sleep(intervalMs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Animation names are built from the id: 7 loads "bq7" and uses its frame set "bq7_0". Loading
     * happens only when that set is not cached. The object for who must exist.
     */
    static void attachAnim(byte who, byte animId) {
        GameObject target = GameObject.find(who);
        Animation anim;
        if ((anim = Animation.find("bq" + animId + "_0", false)) == null) {
            Animation.load("bq" + animId, null, false, (byte) 0);
            anim = Animation.find("bq" + animId + "_0", false);
        }

        target.tick(anim);
    }

    static void selectImage(byte who, byte index) {
        GameObject target;
        if ((target = GameObject.find(who)) != null) {
            target.setDirection(index);
        }

    }

    static void removeObject(byte id) {
        GameObject.removeById(id);
    }

    /**
     * The chat log is made only once, so later calls keep the first message. The closing fade runs
     * only when item slot 0 is non-zero. Objects, animations and the backdrop are dropped but npcs
     * is kept. The chat backdrop is loaded from cgId and faded in, and onKey's pendingReturn
     * branch restores the map afterwards.
     */
    final void startChat(short cgId, String text) {
        playTrack("/1.mid", (byte) -1);
        this.canvas.clearKeyIcons();
        if (this.chatLog == null) {
            System.out.println(text);
            this.chatLog = new ChatLog(this.canvas);
            this.chatLog.addMessage(text, "11");
        }

        if (this.itemSlots[0] != 0) {
            this.fadeTransition(this.graphics);
        }

        pendingReturn = true;
        this.scene.release();
        this.portrait = null;
        this.portraitId = 0;
        this.portraitVariant = 0;
        GameObject.clearAll();
        Animation.clearAll();
        this.scene = null;
        pause(80L);
        System.gc();
        this.scene = new Backdrop(cgId, this);
        this.fadeLoop(this.graphics, false);
        this.chatActive = true;
    }

    public final void run() {
    }

    /**
     * A negative delta subtracts its magnitude, which is never 0 there, so subStat's reset-to-zero
     * case is not reached. A delta of 0 adds nothing.
     */
    final void changeStat(byte idx, byte delta) {
        if (delta < 0) {
            this.subStat(idx, -delta);
        } else {
            this.addStat(idx, delta);
        }

    }

    final void addGold(int amount) {
        // -999 halves the value, and a half below 2 becomes 0: 10 gives 5, 4 gives 2, 3 gives 0.
        // Any other amount is added, and the result is kept at or above 0.
        if (amount == -999) {
            this.statValues[0] = this.statValues[0] >> 1 < 2 ? 0 : this.statValues[0] >> 1;
        } else {
            this.statValues[0] += amount;
        }

        if (this.statValues[0] < 0) {
            this.statValues[0] = 0;
        }

    }

    final void setStatusText(String text) {
        this.scene.placeName = text;
    }

    static void setObjectText(byte who, String text) {
        GameObject target;
        if ((target = GameObject.find(who)) != null) {
            target.name = text;
        }

    }

    /**
     * choicesList holds labels separated by '#', and each label gets the id baseId + 1 + its
     * position, so "A#B#C" gives three ids from baseId + 1. A list exactly nine characters long
     * goes to the grid instead, whatever it contains. The chosen id is stored in item slot slot.
     */
    final void showChoices(byte slot, byte baseId, String hint, String choicesList) {
        if (choicesList.length() == 9) {
            this.showTouchGrid(slot, baseId, choicesList);
            return;
        }

        if (!hint.equals("")) {
            this.portrait = null;
            this.portraitId = 0;
            this.portraitVariant = 0;
            int count = 1;
            Vector parts = new Vector();
            int start = 0;

            for (int i = 0; i < choicesList.length(); ++i) {
                if (choicesList.charAt(i) == '#') {
                    ++count;
                    parts.addElement(choicesList.substring(start, i));
                    start = i + 1;
                }
            }

            if (count == 1) {
                parts.addElement(choicesList);
            } else {
                parts.addElement(choicesList.substring(start, choicesList.length()));
            }

            String[] labels = new String[count];
            byte[] ids = new byte[count];

            for (int i = 0; i < count; ++i) {
                labels[i] = (String) parts.elementAt(i);
                ids[i] = (byte) (baseId + 1 + i);
                System.out.println(i + ": " + labels[i]);
            }

            // The menu top is half the screen height minus 120, or minus 100 for heights from 209
            // to 240, so a 240 px screen puts it at 20.
            int margin = 120;
            if (this.screenHeight > 208 && this.screenHeight <= 240) {
                margin = 100;
            }

            int top = (this.screenHeight >> 1) - margin;
            MenuPanel menu;
            (menu = new MenuPanel(2, top, 7 * GameView.textWidth("\u4e00"), this.screenHeight, null, labels, ids, this.canvas, null)).setKeyCodes((byte) 0, (byte) -1);
            String[] hints = new String[ids.length];

            for (int i = 0; i < ids.length; ++i) {
                hints[i] = hint;
            }

            this.itemSlots[slot] = MenuPanel.runMenuWithHint(true, menu, hints, this.canvas);
        } else {
            int count = 1;
            Vector parts = new Vector();
            int start = 0;

            int i;
            for (i = 0; i < choicesList.length(); ++i) {
                if (choicesList.charAt(i) == '#') {
                    ++count;
                    parts.addElement(choicesList.substring(start, i));
                    start = i + 1;
                }
            }

            if (count == 1) {
                parts.addElement(choicesList);
            } else {
                parts.addElement(choicesList.substring(start, choicesList.length()));
            }

            // With no hint, one extra first entry is added. Its id follows the last label, baseId
            // + 1 + count, and every entry shows the same fixed hint.
            String[] labels = new String[count + 1];
            byte[] ids = new byte[count + 1];

            for (i = 0; i < count; ++i) {
                labels[i + 1] = (String) parts.elementAt(i);
                ids[i + 1] = (byte) (baseId + 1 + i);
            }

            labels[0] = "\u81ea\u5b9a\u4e49\u89e6\u6478";
            ids[0] = (byte) (baseId + 1 + count);
            int margin = 120;
            if (this.screenHeight > 208 && this.screenHeight <= 240) {
                margin = 100;
            }

            MenuPanel menu;
            (menu = new MenuPanel(2, (this.screenHeight >> 1) - margin, 7 * GameView.textWidth("\u4e00"), this.screenHeight, null, labels, ids, this.canvas, null)).setKeyCodes((byte) 0, (byte) -1);
            String[] hints = new String[ids.length];

            for (i = 0; i < ids.length; ++i) {
                hints[i] = "\u8bf7\u9009\u62e9\u63a5\u89e6\u90e8\u4f4d\uff01";
            }

            this.itemSlots[slot] = MenuPanel.runMenuWithHint(true, menu, hints, this.canvas);
        }
    }

    /**
     * Splits the list the same way as showChoices and shows it as a grid. inSelection stays true
     * for the whole selection, so render draws the portrait centred while it runs.
     */
    private void showTouchGrid(byte slot, byte baseId, String choicesList) {
        int count = 1;
        Vector parts = new Vector();
        int start = 0;

        int i;
        for (i = 0; i < choicesList.length(); ++i) {
            if (choicesList.charAt(i) == '#') {
                ++count;
                parts.addElement(choicesList.substring(start, i));
                start = i + 1;
            }
        }

        if (count == 1) {
            parts.addElement(choicesList);
        } else {
            parts.addElement(choicesList.substring(start, choicesList.length()));
        }

        String[] labels = new String[count];
        byte[] ids = new byte[count];

        for (i = 0; i < count; ++i) {
            labels[i] = (String) parts.elementAt(i);
            ids[i] = (byte) (baseId + 1 + i);
        }

        this.inSelection = true;
        GridPanel grid;
        (grid = new GridPanel(null, labels, ids, this.canvas, this)).setKeyCodes((byte) 0, (byte) -1);
        this.itemSlots[slot] = GridPanel.runSelection(grid, this.canvas);
        this.inSelection = false;
    }

    /**
     * Gives baseValue + 2 when stat 0 has reached the threshold and baseValue + 1 when it has not.
     */
    final void rollChance(short threshold, byte slot, byte baseValue) {
        if (this.statValues[0] >= threshold) {
            this.itemSlots[slot] = (byte) (baseValue + 2);
        } else {
            this.itemSlots[slot] = (byte) (baseValue + 1);
        }

    }

    final void randomSlot(byte slot, byte max) {
        // The remainder lies between -(max-1) and max-1, so after abs and +1 the value is from 1
        // to max; max 3 gives 1, 2 or 3. A max of 0 throws ArithmeticException.
        int value = Math.abs(new Random().nextInt() % max) + 1;
        this.itemSlots[slot] = (byte) value;
    }

    public final void openSaveMenu() {
        this.handleCommand((byte) 4);
    }

    public final void showTip(String tip) {
        this.canvas.scrollText(tip, 40L);
    }

    /**
     * The scene is hidden first, so render stops drawing it, and then screen 1 is requested.
     */
    public final void exitToTitle() {
        this.setSceneVisible(false);
        this.canvas.requestScreen((byte) 1);
    }

    static void setObjectPos(byte who, byte x, byte y) {
        GameObject target;
        if ((target = GameObject.find(who)) != null) {
            GameObject.moveTo(target, x, y);
        }

    }

    /**
     * Acts only after onPause has set soundPaused. It takes a fresh graphics object and tells the
     * view to wait for a key before play continues.
     */
    public final void onPlay() {
        if (this.soundPaused) {
            this.graphics = this.canvas.getCanvasGraphics();
            GameView.waitingForKey = true;
            this.soundPaused = false;
        }

    }

    /**
     * Music is stopped once and soundPaused is set. onPlay acts only after this, then clears the
     * flag.
     */
    public final void onPause() {
        if (!this.soundPaused) {
            MidiPlayer.stopSafely();
            this.soundPaused = true;
        }
    }

    /**
     * Clears the key wait, and music restarts only when the sound bit is set.
     */
    public final void onRelease() {
        GameView.waitingForKey = false;
        if ((saveHeader[0] & 1) != 0) {
            MidiPlayer.restart();
        }
    }
}
