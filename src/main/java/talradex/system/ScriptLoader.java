/*
 * Loads a binary script file into per-script arrays of entries and runs those entries against a
 * GameController. Each entry holds a list of tests and a list of commands, and the operands of
 * both are decoded using the type codes in testParamTypes and commandParamTypes. runScript walks
 * the entries of one script; executeStep evaluates an entry's tests with checkConditions and, when
 * they pass, performs its commands through runCommands. The static fields are shared by all
 * entries, so load must run before runScript, and only one loaded script set is live at a time.
 */
package talradex.system;

import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptLoader {
	/**
	 * Operand layouts for test opcodes 0 to 22, with one type code per operand: 0 byte, 1 int, 2
	 * boolean, 3 char, 4 short, 5 long, 6 UTF string. For example, opcode 9's layout {0,0,0,0,4}
	 * reads four bytes and then a short.
	 */
	static final byte[][] testParamTypes = new byte[][]{{0, 0}, {0},
			{6}, {0, 0}, {0}, {0, 0},
			{0}, {0, 0}, {0, 0},
			{0, 0, 0, 0, 4}, {0, 0}, {0, 0},
			{0}, {0, 0}, {0, 0}, {0},
			{6, 0}, {0, 0}, new byte[]{},
			{0, 0}, {0, 0}, {0, 0},
			{0, 0}};
	/**
	 * Operand layouts for command opcodes 0 to 52, with the same type codes as testParamTypes. A
	 * type code without a case in readEntry consumes no bytes.
	 */
	static final byte[][] commandParamTypes = new byte[][]{{6}, {0, 0, 0, 0},
			{6, 4, 0, 0, 0, 0, 2, 0}, {0, 6, 0}, new byte[]{},
			{0, 0}, new byte[]{}, {0, 0},
			{6, 0}, {0, 4}, {0, 4},
			new byte[]{}, new byte[]{}, {2}, {5},
			{0, 0}, {0, 0}, {0, 2, 0, 0, 0},
			{0}, {0, 0}, {4},
			{0, 0}, {1}, {0, 2, 0, 0, 0},
			{6}, {6, 0, 0, 0, 0, 0, 2, 0},
			{0, 6}, {0, 0}, {0}, {0},
			{0, 0, 6, 6}, {4, 0, 0}, new byte[]{},
			{0, 0, 0}, {0, 0}, {0, 0}, new byte[]{},
			{6}, {38}, {0, 0}, {0, 0, 0, 0, 0},
			new byte[]{}, {0, 0, 0}, {0, 0}, {0, 0, 2},
			{4, 6}, {2, 0}, {2, 0},
			{2, 0, 0}, {0, 4}, {2, 0},
			{0, 0}, {0, 0}};
	/**
	 * Indexed first by script id and then by entry order. It is null until load runs and again
	 * after unload, and runScript does nothing while it is null.
	 */
	static ScriptLoader[][] scripts = null;
	/**
	 * Total command count of each script, summed from the command count of every entry as it was
	 * read.
	 */
	static int[] scriptSizes;
	/**
	 * Running command tally per script: runCommands adds one for each command it gets through, and
	 * executeStep adds an entry's whole command count when that entry's tests fail.
	 */
	static int[] commandCounts;
	/**
	 * Sum used only while readScripts reads one script; it is reset at the start of each script.
	 */
	static int pendingCount;
	/**
	 * Script whose commandCounts slot is advanced by executeStep and runCommands; runScript sets
	 * it.
	 */
	static int currentScript;
	/**
	 * opcodes, flags and operands describe the tests; commandOps and commandOperands hold the
	 * commands run when the tests pass.
	 */
	byte[] opcodes;
	byte[] flags;
	Vector[] operands = null;
	byte[] commandOps;
	Vector[] commandOperands = null;
	/**
	 * Controller that receives every test and every command of this entry.
	 */
	GameController context;

	private ScriptLoader(GameController controller) {
		this.context = controller;
	}

	/**
	 * Reads the resource at path. Any error is printed, and whatever readScripts had already built
	 * before the error stays in the static fields.
	 */
	public static void load(String path, GameController controller) {
		DataInputStream stream = null;
		try {
			readScripts(stream =
							new DataInputStream(
									path.getClass().getResourceAsStream(
											path)),
					controller);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// A failure while closing, including one from a stream that was never opened, is
				// ignored.
				stream.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Layout: one signed byte giving the script count, then for each script a short entry count
	 * followed by that many entries in readEntry's format. A negative count makes the array
	 * allocation throw, which ends the load.
	 */
	private static void readScripts(DataInputStream stream,
									GameController controller) throws Exception {
		byte scriptCount;
		scripts = new ScriptLoader[scriptCount = stream.readByte()][];
		scriptSizes = new int[scriptCount];
		commandCounts = new int[scriptCount];

		for (int scriptIndex = 0; scriptIndex < scriptCount; ++scriptIndex) {
			// Without this reset, each size would include the commands of earlier scripts. For
			// example, a script whose entries carry 3 and 2 commands gets a size of 5.
			pendingCount = 0;
			short entryCount = stream.readShort();
			scripts[scriptIndex] = new ScriptLoader[entryCount];

			for (int entryIndex = 0; entryIndex < entryCount;
				 ++entryIndex) {
				scripts[scriptIndex][entryIndex] = new ScriptLoader(
						controller);
				scripts[scriptIndex][entryIndex].readEntry(stream);
			}

			scriptSizes[scriptIndex] = pendingCount;
		}

	}

	/**
	 * Only scripts is dropped; scriptSizes and commandCounts keep their last values.
	 */
	public static void unload() {
		scripts = null;
	}

	/**
	 * Only a null table or a null script is checked, so a scriptId outside the loaded range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void runScript(byte scriptId) {
		if (scripts == null) {
			return;
		}
		if (scripts[scriptId] == null) {
			return;
		}
		int entryCount = scripts[scriptId].length;
		ScriptLoader entry;
		// Script 0 resets its counter and runs every entry whose tests pass; pendingReturn does
		// not hold it back.
		if (scriptId == 0) {
			currentScript = 0;
			commandCounts[currentScript] = 0;

			for (int entryIndex = 0; entryIndex < entryCount;
				 ++entryIndex) {
				entry = scripts[scriptId][entryIndex];
				entry.executeStep();
			}

		} else {
			if (GameController.pendingReturn) {
				return;
			}
			// Unlike script 0, this script's commandCounts slot is not reset here, so it keeps
			// growing across runs.
			currentScript = scriptId;

			// Only the first entry whose conditions hold is run
			for (int entryIndex = 0; entryIndex < entryCount;
				 ++entryIndex) {
				entry = scripts[scriptId][entryIndex];
				if (entry.executeStep()) {
					break;
				}
			}

		}
	}

	/**
	 * Returns whether the tests passed. A failed entry still advances the tally by its full
	 * command count, so an entry with 4 commands adds 4 whether it runs or not.
	 */
	private boolean executeStep() {
		if (checkConditions(this.opcodes, this.flags, this.operands,
				this.context)) {
			runCommands(this.commandOps, this.commandOperands, this.context);
			return true;
		} else {
			commandCounts[currentScript] += this.commandOps.length;
			return false;
		}
	}

	/**
	 * Layout: a byte test count; for each test an opcode byte, a connector byte and its operands;
	 * then a byte command count; for each command an opcode byte and its operands. An opcode
	 * outside a table's range throws and ends the whole load.
	 */
	private void readEntry(DataInputStream stream) throws Exception {
		byte count = stream.readByte();
		this.opcodes = new byte[count];
		this.flags = new byte[count];
		this.operands = new Vector[count];

		int length;
		int paramIndex;
		byte commandCount;
		for (int i = 0; i < count; ++i) {
			this.operands[i] = new Vector();
			this.opcodes[i] = stream.readByte();
			this.flags[i] = stream.readByte();
			// The opcode selects the layout. Test opcode 7 reads two bytes, and opcode 2 reads one
			// UTF string.
			length = testParamTypes[this.opcodes[i]].length;

			for (paramIndex = 0; paramIndex < length; ++paramIndex) {
				switch (testParamTypes[this.opcodes[i]][paramIndex]) {
					case 0:
						this.operands[i].addElement(new Byte(stream.readByte()));
						break;
					case 1:
						this.operands[i].addElement(
								new Integer(stream.readInt()));
						break;
					case 2:
						this.operands[i].addElement(
								new Boolean(stream.readBoolean()));
						break;
					case 3:
						this.operands[i].addElement(
								new Character(stream.readChar()));
						break;
					case 4:
						this.operands[i].addElement(
								new Short(stream.readShort()));
						break;
					case 5:
						this.operands[i].addElement(new Long(stream.readLong()));
						break;
					case 6:
						// readUTF reads a two-byte length followed by that many bytes of modified
						// UTF-8.
						this.operands[i].addElement(stream.readUTF());
				}
			}
		}

		commandCount = stream.readByte();
		// Accumulates into the total for the script being read, which readScripts then stores in
		// scriptSizes.
		pendingCount += commandCount;
		this.commandOps = new byte[commandCount];
		this.commandOperands = new Vector[commandCount];

		int i;
		for (i = 0; i < commandCount; ++i) {
			this.commandOperands[i] = new Vector();
			this.commandOps[i] = stream.readByte();
			// Operands are boxed into the Vector in layout order, so the casts in runCommands must
			// match the layout for the same opcode.
			length = commandParamTypes[this.commandOps[i]].length;

			for (paramIndex = 0; paramIndex < length; ++paramIndex) {
				switch (commandParamTypes[this.commandOps[i]][paramIndex]) {
					case 0:
						this.commandOperands[i].addElement(
								new Byte(stream.readByte()));
						break;
					case 1:
						this.commandOperands[i].addElement(
								new Integer(stream.readInt()));
						break;
					case 2:
						this.commandOperands[i].addElement(
								new Boolean(stream.readBoolean()));
						break;
					case 3:
						this.commandOperands[i].addElement(
								new Character(stream.readChar()));
						break;
					case 4:
						this.commandOperands[i].addElement(
								new Short(stream.readShort()));
						break;
					case 5:
						this.commandOperands[i].addElement(
								new Long(stream.readLong()));
						break;
					case 6:
						this.commandOperands[i].addElement(stream.readUTF());
				}
			}
		}

	}

	/*
	 * Connectors: 0 = test must hold, 1 = test must fail,
	 * 2 = at least one test of the group must hold,
	 * 3 = at least one test of the group must fail.
	 */
	private static boolean checkConditions(byte[] opcodes, byte[] connectors,
										   Vector[] operands,
										   GameController controller) {
		// result holds the value of the most recent test that has a case here. An opcode without a
		// case, such as 0, 5 or 9, keeps the previous test's value, or false if it is the first
		// test.
		boolean result = false;
		// Set to 1 while a group of connector-2 or connector-3 tests is open, and back to 0 when a
		// connector-0 or connector-1 test closes the group.
		int anyTrueGroup = 0;
		boolean anyTrueResult = false;
		int anyFalseGroup = 0;
		boolean anyFalseResult = false;

		try {
			int count = opcodes.length;

			for (int index = 0; index < count; ++index) {
				switch (opcodes[index]) {
					case 1:
						result = controller
								.hasFlag(((Byte) operands[index].elementAt(0)).byteValue());
						break;
					case 2:
						result = controller.confirmCommand((String) operands[index]
								.elementAt(0));
						break;
					case 3:
						result = controller.slotIs(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 4:
						result = controller.isNpcHere(
								((Byte) operands[index].elementAt(0)).byteValue());
						break;
					case 6:
						((Byte) operands[index].elementAt(0)).byteValue();
						result = GameController.isLocked();
						break;
					case 7:
						result = GameController.isLevel(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 8:
						result = controller.slotBelow(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 11:
						result = controller.slotAbove(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 13:
						result = controller.statAtLeast(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 15:
						result = controller.flagCountAtLeast(
								((Byte) operands[index].elementAt(0)).byteValue());
						break;
					case 16:
						operands[index].elementAt(0);
						((Byte) operands[index].elementAt(1)).byteValue();
						result = GameController.isOpen();
						break;
					case 18:
						result = GameController.isReady();
						break;
					case 19:
						result = controller.spendStat(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 20:
						result = controller.assignSlotOk(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
				}

				byte connector;
				// A plain test must hold, and it also closes any open group, which fails the entry
				// if the group found no match. With connectors 2,2,0 and results false,true,true,
				// the group records true and the third test closes it, so evaluation continues.
				if ((connector = connectors[index]) == 0) {
					if (!result) {
						return false;
					}

					if (anyTrueGroup != 0) {
						if (!anyTrueResult) {
							return false;
						}

						anyTrueGroup = 0;
						anyTrueResult = false;
					}

					if (anyFalseGroup != 0) {
						if (!anyFalseResult) {
							return false;
						}

						anyFalseGroup = 0;
						anyFalseResult = false;
					}
				} else {
					if (connector != 1) {
						if (connector == 2) {
							if (anyTrueGroup == 0) {
								anyTrueGroup = 1;
							}

							// Once any test in the group has held, later failures cannot clear the
							// flag.
							anyTrueResult = anyTrueResult ? true : result;
						} else if (connector == 3) {
							if (anyFalseGroup == 0) {
								anyFalseGroup = 1;
							}

							// Once any test in the group has failed, later successes cannot clear
							// the flag.
							anyFalseResult = anyFalseResult ? true : !result;
						}

						// Group tests never end evaluation early; the decision waits for a closing
						// test or the end of the list. A connector outside 0 to 3 also arrives
						// here and has no effect.
						continue;
					}

					// A negated test fails the entry if it held, and it closes open groups the
					// same way a plain test does.
					if (result) {
						return false;
					}

					if (anyTrueGroup != 0) {
						if (!anyTrueResult) {
							return false;
						}

						anyTrueGroup = 0;
						anyTrueResult = false;
					}

					if (anyFalseGroup != 0) {
						if (!anyFalseResult) {
							return false;
						}

						anyFalseGroup = 0;
						anyFalseResult = false;
					}
				}
			}
		} catch (Exception e) {
			// An exception, such as a failed operand cast, leaves the remaining tests unchecked
			// and falls through to the group check below, so the entry can still pass.
			e.printStackTrace();
		}

		// With both groups open at the end, both must be met. An entry with no tests always
		// passes.
		if (anyTrueGroup != 0 || anyFalseGroup != 0) {
			boolean groupResult;
			if (anyTrueGroup != 0) {
				groupResult = anyTrueResult && (anyFalseGroup == 0 || anyFalseResult);
			} else if (anyFalseGroup != 0) {
				groupResult = anyFalseResult;
			} else {
				groupResult = true;
			}

			return groupResult;
		} else {
			return true;
		}
	}

	/**
	 * Runs commands in order while showLevelMenu is unset, checked before each one, so a command
	 * can stop those after it. Always returns true; an exception is printed and skips the
	 * remaining commands.
	 */
	private static boolean runCommands(byte[] opcodes, Vector[] operands,
									   GameController controller) {
		try {
			int count = opcodes.length;

			for (int index = 0;
				 index < count && !GameController.showLevelMenu; ++index) {
				// An opcode without a case, such as 6 or 8, still consumed its operands at load
				// time and is still counted below, but has no effect here.
				switch (opcodes[index]) {
					case 0:
						controller.showText(
								(String) operands[index].elementAt(0));
						break;
					case 1:
						controller.warpTo(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue(),
								((Byte) operands[index].elementAt(2)).byteValue(),
								((Byte) operands[index].elementAt(3))
										.byteValue());
						break;
					case 2:
						// The positions follow commandParamTypes[2] = {6,4,0,0,0,0,2,0}, so
						// element 1 is a Short and element 6 is a Boolean.
						String objectName = (String) operands[index].elementAt(0);
						short objectId =
								((Short) operands[index].elementAt(1))
										.shortValue();
						byte objectType =
								((Byte) operands[index].elementAt(2)).byteValue();
						((Byte) operands[index].elementAt(3)).byteValue();
						((Byte) operands[index].elementAt(4)).byteValue();
						((Byte) operands[index].elementAt(5)).byteValue();
						((Boolean) operands[index].elementAt(6)).booleanValue();
						byte objectStatus = ((Byte) operands[index].elementAt(7))
								.byteValue();
						GameController.addObject(objectName, objectId, objectType, objectStatus);
						break;
					case 3:
						controller.showActorText(
								((Byte) operands[index].elementAt(0)).byteValue(),
								(String) operands[index].elementAt(1),
								((Byte) operands[index].elementAt(2))
										.byteValue());
						break;
					case 4:
						controller.detachNpc();
						break;
					case 5:
						byte actorId =
								((Byte) operands[index].elementAt(0)).byteValue();
						((Byte) operands[index].elementAt(1)).byteValue();
						controller.addCommand(actorId);
						break;
					case 7:
						controller.assignSlot(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 13:
						controller.setSceneVisible(
								((Boolean) operands[index].elementAt(0))
										.booleanValue());
						break;
					case 14:
						// Layout {5} makes the single operand a Long.
						controller.renderAndWait(
								((Long) operands[index].elementAt(0)).longValue());
						break;
					case 15:
						GameController.attachAnim(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 16:
						GameController.selectImage(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 18:
						GameController.removeObject(
								((Byte) operands[index].elementAt(0)).byteValue());
						break;
					case 21:
						controller.changeStat(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 22:
						// Layout {1} makes the single operand an Integer.
						controller.addGold(
								((Integer) operands[index].elementAt(0))
										.intValue());
						break;
					case 24:
						controller
								.setStatusText((String) operands[index].elementAt(0));
						break;
					case 26:
						GameController.setObjectText(
								((Byte) operands[index].elementAt(0)).byteValue(),
								(String) operands[index].elementAt(1));
						break;
					case 27:
						GameController.playMusic(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue());
						break;
					case 28:
						GameController.stopMusic(
								((Byte) operands[index].elementAt(0)).byteValue());
						break;
					case 30:
						controller.showChoices(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue(),
								(String) operands[index].elementAt(2),
								(String) operands[index].elementAt(3));
						break;
					case 31:
						// Layout {4,0,0} holds a short followed by two bytes.
						controller.rollChance(
								((Short) operands[index].elementAt(0))
										.shortValue(),
								((Byte) operands[index].elementAt(1)).byteValue(),
								((Byte) operands[index].elementAt(2))
										.byteValue());
						break;
					case 34:
						controller.randomSlot(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1))
										.byteValue());
						break;
					case 35:
						((Byte) operands[index].elementAt(0)).byteValue();
						((Byte) operands[index].elementAt(1)).byteValue();
						break;
					case 36:
						controller.openSaveMenu();
						break;
					case 37:
						controller
								.showTip((String) operands[index].elementAt(0));
						break;
					case 38:
						controller.exitToTitle();
						break;
					case 42:
						GameController.setObjectPos(
								((Byte) operands[index].elementAt(0)).byteValue(),
								((Byte) operands[index].elementAt(1)).byteValue(),
								((Byte) operands[index].elementAt(2))
										.byteValue());
						break;
					case 45:
						// Layout {4,6} holds a short followed by a string.
						controller.startChat(
								((Short) operands[index].elementAt(0))
										.shortValue(),
								(String) operands[index].elementAt(1));
				}

				// One is counted after each command, whatever its opcode. A command that throws is
				// not counted, and neither are the commands after it.
				commandCounts[currentScript]++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
}
