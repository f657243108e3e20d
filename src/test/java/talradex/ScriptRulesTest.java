/*
 * Calls ScriptLoader's static methods by reflection on hand-built arrays and byte streams, against
 * one GameController made in the game's class loader. One game serves the whole class: it starts
 * before the first test and stops after the last. check builds one opcode-3 test per expected
 * result and points each at an item slot from 100 up, so the truth of every test is set directly
 * in the slots. scriptFile writes whole script tables in the byte layout that readScripts reads.
 * The tests share the controller's slots and GameObject's static table, so a value one test leaves
 * behind can be seen by the next.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScriptLoader's rules on small hand-made script data: the test connectors and which entries a
 * script runs. Each test is "item slot n holds 1" (opcode 3), so a slot set to 1 makes it hold.
 */
public class ScriptRulesTest {
    static final String LOADER = "talradex.system.ScriptLoader";
    static final String OBJECT = "talradex.system.GameObject";
    static GameDriver game;
    static Object controller;
    static Class<?> controllerClass;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.start(GameDriver.RIGHT_SOFT);
        controllerClass = game.gameClass("talradex.system.GameController");
        // Made through the class from the game's loader so that it matches the controller
        // parameter of the reflected methods; it is a new instance, not the running game's
        // controller.
        controller = controllerClass.getConstructor().newInstance();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        game.stop();
    }

    /**
     * Tests i = 0.. look at slot 100 + i, which holds 1 when results[i] is true.
     */
    static boolean check(boolean[] results, int... connectors) throws Exception {
        // The controller's live array, so the slot values written below are the ones the tests
        // read.
        byte[] slots = (byte[]) game.get(controller, "itemSlots");
        byte[] opcodes = new byte[results.length];
        Vector<?>[] operands = new Vector<?>[results.length];
        for (int i = 0; i < results.length; i++) {
            // For example results(false, true) sets slot 100 to 0 and slot 101 to 1.
            slots[100 + i] = (byte) (results[i] ? 1 : 0);
            opcodes[i] = 3;
            Vector<Byte> values = new Vector<Byte>();
            // Each test's operands are its slot, then the value 1 that the slot must hold.
            values.addElement((byte) (100 + i));
            values.addElement((byte) 1);
            operands[i] = values;
        }
        byte[] connectorBytes = new byte[connectors.length];
        for (int i = 0; i < connectors.length; i++) {
            connectorBytes[i] = (byte) connectors[i];
        }
        // checkConditions takes opcodes, connectors and operands as parallel arrays, one place per
        // test; results() with no connectors passes three empty arrays.
        return (Boolean) game.call(null, LOADER, "checkConditions",
                new Class<?>[] {byte[].class, byte[].class, Vector[].class, controllerClass},
                opcodes, connectorBytes, operands, controller);
    }

    static boolean[] results(boolean... values) {
        return values;
    }

    @Test
    public void connectorZeroNeedsTheTestToHoldAndOneNeedsItToFail() throws Exception {
        assertTrue(check(results(true), 0));
        assertFalse(check(results(false), 0));
        assertFalse(check(results(true), 1));
        assertTrue(check(results(false), 1));
        assertTrue("an entry with no tests runs", check(results()));
    }

    @Test
    public void connectorTwoGroupsNeedOneTestThatHolds() throws Exception {
        // false, true, true with 2, 2, 0: the connector-2 group holds through its second test and
        // the closing 0 test holds, so the result is true. With false, false in the group no test
        // in it holds, so the result is false even though the third test holds.
        assertTrue(check(results(false, true, true), 2, 2, 0));
        assertFalse("the group is judged when a 0 test closes it", check(results(false, false, true), 2, 2, 0));
        assertFalse("or at the end", check(results(true, false, false), 0, 2, 2));
        assertTrue(check(results(true, false, true), 0, 2, 2));
    }

    @Test
    public void connectorThreeGroupsNeedOneTestThatFails() throws Exception {
        // true, false with 3, 3: the second test fails, which meets the group. With true, true,
        // true and 3, 3, 0 no test fails, so the result is false.
        assertTrue(check(results(true, false), 3, 3));
        assertFalse(check(results(true, true, true), 3, 3, 0));
        // A connector-2 group that holds and a connector-3 group with no failing test are both
        // still open at the end, and the second one is not met.
        assertFalse("with both groups open at the end both must be met", check(results(true, true), 2, 3));
    }

    /**
     * The object table that the scripts' commands work on, empty and at its 19 objects: script 0
     * adds objects 1 to 19 (command 2) and removes object 1 (command 18).
     */
    @Test
    public void theObjectTableVisitsNothingWhenEmptyAndDropsAnyOfNineteenObjects() throws Exception {
        game.call(null, OBJECT, "clearAll", new Class<?>[0]);
        // visitAll on an empty table leaves current as null.
        game.call(null, OBJECT, "visitAll", new Class<?>[0]);
        assertNull(game.get(OBJECT, "current"));
        Constructor<?> backdrop = game.gameClass("talradex.system.Backdrop").getDeclaredConstructor(short.class, controllerClass);
        backdrop.setAccessible(true);
        // The table is set up with a Backdrop built for id 1 on the test's controller before any
        // script is read.
        game.call(null, OBJECT, "init", new Class<?>[] {backdrop.getDeclaringClass()}, backdrop.newInstance((short) 1, controller));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same layout as scriptFile: 1 script, a short entry count of 1, a 0 for no tests, then a
        // count of 20 commands, which are 19 adds and 1 removal.
        out.write(new byte[] {1, 0, 1, 0, 20});
        for (int id = 1; id <= 19; id++) {
            out.writeByte(2);
            // Command 2 takes an empty UTF string, a short object id and six zero bytes.
            out.writeUTF("");
            out.writeShort(id);
            out.write(new byte[] {0, 0, 0, 0, 0, 0});
        }
        out.write(new byte[] {18, 1});
        game.call(null, LOADER, "readScripts", new Class<?>[] {DataInputStream.class, controllerClass},
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), controller);
        game.call(null, LOADER, "runScript", new Class<?>[] {byte.class}, (byte) 0);
        assertNull(game.call(null, OBJECT, "find", new Class<?>[] {int.class}, 1));
        assertEquals(18, ((Integer[]) game.get(OBJECT, "ids"))[0].intValue());
        game.call(null, OBJECT, "visitAll", new Class<?>[0]);
        // The table visits objects up to the last one added, id 19, which is left as current.
        assertEquals("the last added", 19, game.integer(game.get(OBJECT, "current"), "id"));
    }

    /**
     * Writes a map file whose entries each set one slot to 1 (command 7); a tested entry holds
     * only when slot 100 holds 1.
     */
    static byte[] scriptFile(int[][] scripts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: one byte for the script count; per script a short entry count; per entry a byte
        // for its number of tests (0 or 1), the test itself when there is one, a command count of
        // 1 and the command.
        out.writeByte(scripts.length);
        for (int[] entries : scripts) {
            // Each entry takes two ints: whether it is tested, then the slot that its command
            // sets.
            out.writeShort(entries.length / 2);
            for (int i = 0; i < entries.length; i += 2) {
                boolean tested = entries[i] != 0;
                out.writeByte(tested ? 1 : 0);
                if (tested) {
                    // Opcode 3, connector 0, then slot 100 and value 1, the same operands that
                    // check uses.
                    out.write(new byte[] {3, 0, 100, 1});
                }
                out.writeByte(1);
                out.write(new byte[] {7, (byte) entries[i + 1], 1});
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void scriptZeroRunsEveryEntryThatHoldsAndOtherScriptsOnlyTheFirst() throws Exception {
        // Script 0 has an untested entry for slot 40, a tested one for 41 and an untested one for
        // 42. Script 1 is empty. Script 2 has a tested entry for 50 and untested ones for 51 and
        // 52.
        byte[] file = scriptFile(new int[][] {{0, 40, 1, 41, 0, 42}, {}, {1, 50, 0, 51, 0, 52}});
        game.call(null, LOADER, "readScripts", new Class<?>[] {DataInputStream.class, controllerClass},
                new DataInputStream(new ByteArrayInputStream(file)), controller);
        byte[] slots = (byte[]) game.get(controller, "itemSlots");
        // With slot 100 at 0, every tested entry fails.
        slots[100] = 0;
        // Script 0 runs each entry that holds, so slots 40 and 42 become 1 and slot 41 stays 0.
        game.call(null, LOADER, "runScript", new Class<?>[] {byte.class}, (byte) 0);
        assertEquals(1, slots[40]);
        assertEquals("its test failed", 0, slots[41]);
        assertEquals(1, slots[42]);
        // Script 2 runs only the first entry that holds: entry 50 fails, 51 runs and 52 is
        // skipped.
        game.call(null, LOADER, "runScript", new Class<?>[] {byte.class}, (byte) 2);
        assertEquals(0, slots[50]);
        assertEquals("the first entry that holds", 1, slots[51]);
        assertEquals("not run after it", 0, slots[52]);
    }
}
