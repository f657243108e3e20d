/*
 * Saves progress through the SaveMenu reached from the in-game menu and loads it from there or
 * from the main menu's load entry, then checks the record stores and the static fields of
 * GameController. Each test writes stat values straight into the scene's live statValues array
 * before saving and checks them after loading, so a value that comes back proves a full round
 * trip. Most tests use in-memory stores. One test uses file stores under user.home, deleting them
 * first, so that a save outlives a restart of the game.
 */
package talradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 11 and 4: the progress slots of the in-game menu and Load game in the main menu.
 */
public class SaveLoadTest extends GameTest {
    static final String CONTROLLER = "talradex.system.GameController";
    /**
     * A time label: four-digit year, then two-digit month, day, hour and minute, the form
     * TimeLabel.current builds.
     */
    static final String LABEL = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
    Object scene;

    int[] stats() throws Exception {
        // The scene's live array, so writing into it changes the game's values without playing.
        return (int[]) game.get(scene, "statValues");
    }

    String slotName(int slot) throws Exception {
        // One name per slot, indexed by slot number.
        return ((String[]) game.get(CONTROLLER, "slotNames"))[slot];
    }

    /**
     * From the first text box of a new game: the menu, then its progress entry.
     */
    Object openProgress() throws Exception {
        game.pressFor(GameDriver.RIGHT_SOFT, "MenuPanel");
        // Three DOWN presses move a freshly opened menu from item 0 to item 3, the progress entry.
        for (int i = 0; i < 3; i++) {
            game.press(GameDriver.DOWN);
        }
        game.pressFor(GameDriver.FIRE, "SaveMenu");
        return game.topLayer();
    }

    @Test
    public void progressSavesIntoASlotNamedByTheTimeAndLoadsItBack() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        stats()[1] = 33;
        Object progress = openProgress();
        // Slot 0 is still unused, so FIRE saves at once and shows the saved text instead of asking
        // first.
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("an unused slot is saved without a question", "记录已经保存!", game.dialogText());
        game.pressFor(GameDriver.FIRE, "SaveMenu");
        assertTrue(slotName(0).matches(LABEL));
        assertEquals("the list shows the new name", slotName(0), ((String[]) game.get(progress, "options"))[0]);
        assertEquals(1, ((byte[]) game.get(CONTROLLER, "saveHeader"))[1]);
        // The store for slot n is "findlove_slot" + n. Its record 1 starts with a format byte,
        // then the scene byte.
        byte[] saved = GameDriver.record("findlove_slot0", 1);
        assertEquals("format", 1, saved[0]);
        assertEquals("scene", 1, saved[1]);

        // Changed after the save, so only a real load can bring back 33.
        stats()[1] = 77;
        // RIGHT moves the slider from 0 to 1, the load side; slot 0 stays selected, so FIRE loads
        // it.
        game.press(GameDriver.RIGHT);
        assertEquals("load", 1, game.integer(progress, "sliderValue"));
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("the saved heartbeat", 33, stats()[1]);
        assertEquals(0, currentSlot());
    }

    int currentSlot() throws Exception {
        return ((Number) game.get(CONTROLLER, "currentSlot")).intValue();
    }

    static void deleteFileStores() {
        // File-mode stores live under user.home/.microemulator; deleting that tree makes the game
        // start with no saves.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // each file is deleted after its children.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void loadGameStartsANewGameWithoutSavesAndResumesASlotAfterARestart() throws Exception {
        deleteFileStores();
        game = GameDriver.start(GameDriver.RIGHT_SOFT, "file");
        // RIGHT moves the main menu to the load entry. With no saves it starts a new game, so the
        // screen is a GameController with current slot -1.
        game.press(GameDriver.RIGHT);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        scene = game.screen();
        assertEquals("no save: a new game", CONTROLLER, scene.getClass().getName());
        assertEquals(-1, currentSlot());
        stats()[2] = 44;
        openProgress();
        // One DOWN moves the SaveMenu from slot 0 to slot 1 before saving.
        game.press(GameDriver.DOWN);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        String label = slotName(1);
        // Ends this game so that the next start must read the saves back from the file stores.
        game.stop();

        game = GameDriver.start(GameDriver.RIGHT_SOFT, "file");
        assertEquals("the name survived the restart", label, slotName(1));
        assertEquals("the cursor starts on Load game", 1, ((Number) game.get("talradex.system.MainMenuScreen", "selectedIndex")).intValue());
        game.pressFor(GameDriver.FIRE, "MenuPanel");
        assertArrayEquals(new String[] {"无", label, "无"}, (String[]) game.get(game.topLayer(), "items"));
        // A plain press, because leaving the list opens no new layer.
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals("the right soft key leaves the list", null, game.topLayer());
        game.pressFor(GameDriver.FIRE, "MenuPanel");
        game.press(GameDriver.DOWN);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        scene = game.screen();
        assertEquals(1, currentSlot());
        assertEquals("the saved heartbeat", 44, stats()[2]);
    }

    @Test
    public void aUsedSlotAsksBeforeOverwritingAndAnotherSlotGetsACopyOfTheCurrentOne() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        openProgress();
        game.pressFor(GameDriver.FIRE, "TextDialog");
        // Saves once into the empty slot 0 and keeps its record for a byte-by-byte comparison
        // later.
        game.pressFor(GameDriver.FIRE, "SaveMenu");
        byte[] first = GameDriver.record("findlove_slot0", 1);

        stats()[3] = 9;
        // Slot 0 is now in use, so FIRE asks before overwriting it.
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("你确定要覆盖原来的记录吗?", game.dialogText());
        // The right soft key answers no. The record stays as it was, although stat 3 has changed
        // since the save.
        game.pressFor(GameDriver.RIGHT_SOFT, "SaveMenu");
        assertArrayEquals("no keeps the old record", first, GameDriver.record("findlove_slot0", 1));

        RecordStore slot0 = RecordStore.openRecordStore("findlove_slot0", false);
        // Puts a marker into record 2 of slot 0, the current slot, straight through RMS; setRecord
        // needs record 2 to exist already.
        slot0.setRecord(2, new byte[] {42}, 0, 1);
        slot0.closeRecordStore();
        game.press(GameDriver.DOWN);
        game.pressFor(GameDriver.FIRE, "TextDialog");
        assertEquals("记录已经保存!", game.dialogText());
        assertArrayEquals("the current slot's other records are copied", new byte[] {42}, GameDriver.record("findlove_slot1", 2));
        // Stat i is an int at offset 130 + 4 * i of record 1; for stat 3 the four bytes from
        // offset 142 read 9.
        assertEquals("the new values", 9, new DataInputStream(new ByteArrayInputStream(GameDriver.record("findlove_slot1", 1), 130 + 3 * 4, 4)).readInt());
        game.pressFor(GameDriver.FIRE, "SaveMenu");
        assertEquals(1, currentSlot());
    }

    @Test
    public void recordsOfAnotherFormatAreNotRead() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        scene = game.newGame();
        RecordStore slot2 = RecordStore.openRecordStore("findlove_slot2", true);
        slot2.addRecord(new byte[] {2, 9, 9, 9}, 0, 4);
        slot2.closeRecordStore();
        stats()[0] = 7;
        // Set by hand because loadSlot is called directly. The value is boxed as a Byte, since
        // Field.set cannot narrow an Integer into a byte field.
        game.set(null, CONTROLLER, "currentSlot", (byte) 2);
        game.call(scene, CONTROLLER, "loadSlot", new Class<?>[] {int.class}, 2);
        // A record in format 2 is rejected: the slot is dropped to -1, the stats and sceneId keep
        // their values.
        assertEquals("the slot is dropped", -1, currentSlot());
        assertEquals("and the values kept", 7, stats()[0]);
        assertEquals(1, game.integer(scene, "sceneId"));

        Class<?> storage = game.gameClass("talradex.system.RecordStorage");
        byte[] header = ((byte[]) game.get(CONTROLLER, "saveHeader")).clone();
        // Opens record 1 of the settings store through RecordStorage before loadData and closes it
        // afterwards; the test then finds that record written again.
        game.call(null, storage.getName(), "openStore", new Class<?>[] {String.class, int.class, byte[][].class},
                "EFglobal_003", 1, null);
        game.call(null, CONTROLLER, "loadData", new Class<?>[] {DataInputStream.class},
                new DataInputStream(new ByteArrayInputStream(new byte[] {2, 1, 1})));
        game.call(null, storage.getName(), "closeStore", new Class<?>[0]);
        assertArrayEquals("the header is not read", header, (byte[]) game.get(CONTROLLER, "saveHeader"));
        byte[] settings = GameDriver.record("EFglobal_003", 1);
        assertEquals("the record is written again in format 3", 3, settings[0]);
        // The rewritten record carries saveHeader's first byte at offset 2.
        assertEquals(header[0], settings[2]);
    }
}
