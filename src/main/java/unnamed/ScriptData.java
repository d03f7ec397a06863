/*
 * A small bytecode interpreter. load reads a compiled script resource into config slot 0: its
 * instructions, string table, labels and hook names. run then executes instructions for about 10
 * ms per call, and instruction 0x1E dispatches by name to the ScriptRunner objects that init
 * creates and registerRunners names. Values live as (value, type) int pairs on the config's int
 * stack, with per-thread registers in state. init must come first, before load, activate or
 * jumpToName and repeated run calls. getIntArg, getStringArg, popArgs and setReturnValue give
 * outside code access to the stack and return pair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class ScriptData {

	/**
	 * Only prints the code and current thread. Callers carry on afterwards: pushValue skips its
	 * push, adjustStack keeps the moved top, and load keeps reading.
	 */
	private void logError(byte code) {
		System.out.println("VM ERROR: " + code);
		System.out.println("Could not run thread: " + currentThread); //$NON-NLS-1$
		System.out.println("=========================================================="); //$NON-NLS-1$
	}

	// Load the script bytecode from the data stream
	private static void readBytecode(int scriptId, DataInputStream file) throws IOException {
		// Each instruction row is byte 0 opcode, byte 1 operand count, then 5 bytes per operand (a
		// kind byte plus 4 data bytes), so 2 operands give a 2 + 10 = 12 byte row. The opcode is
		// stored as a short in the stream and truncated to a byte; rows go into configs[0].
		int instrCount = file.readInt();
		configs[0].rawData = new byte[instrCount][]; //Contains all the bytecode

		for (int k = -1; ++k < instrCount;) { //Read one bytecode instruction
			byte value1 = (byte) file.readShort();
			byte operandCount = file.readByte();
			configs[0].rawData[k] = new byte[(operandCount * 5) + 2];
			configs[0].rawData[k][0] = value1;
			configs[0].rawData[k][1] = operandCount;
			for (int l = -1; ++l < operandCount;) { //reading operands (5 bytes each)
				byte operandType = file.readByte();
				configs[0].rawData[k][(l * 5) + 2] = operandType;

				value1 = file.readByte();
				configs[0].rawData[k][((l * 5) + 2) + 1] = value1;
				value1 = file.readByte();
				configs[0].rawData[k][((l * 5) + 2) + 2] = value1;
				value1 = file.readByte();
				configs[0].rawData[k][((l * 5) + 2) + 3] = value1;
				value1 = file.readByte();
				configs[0].rawData[k][((l * 5) + 2) + 4] = value1;
			}
		}
	} //bytecode reading

	/**
	 * Stores the type half of the destination operand; writeValue stores the value half.
	 * Destination kinds 0x03 and 0x04 address a stack slot, and 0x08 addresses the return pair set
	 * by setReturnValue. Other kinds are not written.
	 */
	private final void writeType(int number, int value) {
		byte operType = opType(0);
		if (operType == 0x03) {
			int stackPosA = slotIndex(rawOperand(0), true);
			configs[currentThread].sizes[stackPosA] = value;
		}
		else if (operType == 0x04) {
			int stackPosA = slotIndex(indirectOperand(0), true);
			configs[currentThread].sizes[stackPosA] = value;
		}
		else if (operType == 0x08) {
			returnPair[currentThread][0] = value;
		}
	} //writes the type of the first operand

	/**
	 * Value-half counterpart of writeType, with the same three destination kinds. Slots are found
	 * with slotIndex's value mapping, and kind 0x08 sets returnPair[t][1], which readValue returns
	 * for that kind.
	 */
	private final void writeValue(int number, int value) {
		byte operType = opType(0);

		if (operType == 0x03) {
			int stackPosA = slotIndex(rawOperand(0), false);
			configs[currentThread].sizes[stackPosA] = value;
		}
		else if (operType == 0x04) {
			int stackPosA = slotIndex(indirectOperand(0), false);
			configs[currentThread].sizes[stackPosA] = value;
		}
		else if (operType == 0x08) {
			returnPair[currentThread][1] = value;
		}
	} //writes the value of the first operand

	/**
	 * Moves the stack top by offset ints and then sets the frame base to the new top, so pairs
	 * reserved this way sit below the base and are reached with negative slot numbers. A top at or
	 * past the stack length only logs -2.
	 */
	private void adjustStack(int threadNumber, int offset) {
		state[(threadNumber * 7) + 2] = state[(threadNumber * 7) + 2] + offset;
		if (state[(threadNumber * 7) + 2] >= configs[threadNumber].sizes.length) {
			logError((byte) -2);
		}
		state[(threadNumber * 7) + 3] = state[(threadNumber * 7) + 2];
	}

	private void callLabel(int threadNumber, int destination) {
		// Frame order matters to the return opcode 0x1D: the return address (ip + 1, type 0) is
		// pushed first, then the label's locals are reserved and the base moved above them.
		// Example: with ip 7, top 10 and a label with 3 locals, the pair (8, 0) lands at 10..11,
		// top and base become 18, and ip becomes the label's entry; 0x1D later finds 8 at 18 - (2
		// * 3 + 2) = 10.
		int target = configs[threadNumber].offsets[(destination * 3)];
		pushValue(currentThread, 0, ++state[(currentThread * 7)]);
		adjustStack(currentThread, (configs[threadNumber].offsets[(destination * 3) + 2]) * 2);
		callStack[currentThread][state[(currentThread * 7) + 5]] = (short) destination;
		state[(currentThread * 7) + 5] = state[(currentThread * 7) + 5] + 1;
		state[(currentThread * 7)] = target;
	}

	/**
	 * Raises number to power/2, squares that, and multiplies once more when power is odd: power(3,
	 * 5) gives 9, then 81, then 243. Results wrap on int overflow; a negative power skips the
	 * loop, giving 1 for even powers and number for odd ones.
	 */
	private static int power(int number, int power) {
		int halfPower = power / 2;
		int remainder = power % 2;
		int current = 1;
		for (int i = -1; ++i < halfPower;) {
			current *= number;
		}

		int result = current * current;
		if (remainder != 0) {
			result *= number;
		}

		return result;
	}

	/**
	 * Maps a slot number to an index in the stack array; true selects the type half of the pair
	 * and false the value half. Nonnegative numbers count from the stack bottom with the type at
	 * 2n and the value at 2n + 1 (slot 3 gives 6 and 7). Slot -k counts down from the frame base
	 * with the value at base - 2(k - 1) and the type one above (base 10, slot -2 gives value 8,
	 * type 9).
	 */
	private int slotIndex(int stackOffset, boolean absoluteSlot) {
		int stackPos;
		if (stackOffset < 0) {
			int slotDelta;

			if (absoluteSlot) {
				slotDelta = (Math.abs((stackOffset) + 1) * 2) - 1;
			}
			else {
				slotDelta = Math.abs(stackOffset + 1) * 2;
			}

			stackPos = state[(currentThread * 7) + 3] - slotDelta;
		}
		else {
			if (absoluteSlot) {
				stackPos = Math.abs(stackOffset) * 2;
			}
			else {
				stackPos = (Math.abs(stackOffset) * 2) + 1;
			}
		}

		return stackPos;
	}

	/**
	 * A count followed by that many UTF strings; values of type 0x02 are indices into this table.
	 */
	private void readStringTable(int scriptId, DataInputStream dataStream) throws IOException {
		int stringCount = dataStream.readInt();

		stringTables[0] = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			stringTables[0][i] = dataStream.readUTF();
		}
	}

	/**
	 * The index must already exist; 0x10 grows the table before storing into a new entry.
	 */
	private void setString(int index, String value) {
		stringTables[currentThread][index] = value;
	}

	/**
	 * True only for an id within configs whose isSilent flag is set; activate sets that flag, and
	 * deactivate and opcode 0x20 clear it.
	 */
	public static boolean isRunning(int scriptId) { //on or off
		return (scriptId > configs.length - 1 ? false : configs[scriptId].isSilent == true);
	}

	/**
	 * Type 0x00 returns the value as is, and type 0x02 parses the referenced string as a decimal
	 * int, throwing NumberFormatException for non-numeric text. Any other type logs -7 and yields
	 * 0.
	 */
	private int readIntOperand(int arg) {
		int result;
		byte operType = operandType(arg);
		
		switch (operType) {
			case 0x02:
				result = Integer.parseInt(stringAt(readValue(arg)));
				break;
			
			case 0x00:
				result = readValue(arg);
				break;
			
			default:
				logError((byte) -7);
				result = 0;
				break;
		}

		return result;
	}

	/**
	 * Same dispatch as readIntOperand: ints become decimal text, strings come from the table, and
	 * other types log -7 and yield "".
	 */
	private String readStringOperand(int arg) {
		String result;
		byte operType = operandType(arg);
		switch (operType) {
			case 0x02:
				result = stringAt(readValue(arg));
				break;
			
			case 0x00:
				result = String.valueOf(readValue(arg));
				break;
			
			default:
				logError((byte) -7);
				result = "";
				break;
		}

		return result;
	}

	/**
	 * The kind byte of operand arg sits at 2 + 5 * arg in the current row, so operand 1's kind is
	 * byte 7.
	 */
	private byte opType(int arg) {
		int opcode = state[(currentThread * 7)];
		return configs[currentThread].rawData[opcode][(arg * 5) + 2];
	}

	/**
	 * The 4 data bytes after the kind byte, decoded by TextUtil.readInt.
	 */
	private int rawOperand(int arg) {
		int opcode = state[(currentThread * 7)];
		byte[] buffer = configs[currentThread].rawData[opcode];
		return TextUtil.readInt(buffer, ((arg * 5) + 2) + 1);
	}

	/**
	 * The data holds two shorts: a base slot number and a slot whose value half supplies an index.
	 * The index moves away from zero, so base 4 with index 2 gives slot 6 and base -3 with index 2
	 * gives slot -5. A negative index logs -8 and is still applied; the result goes through
	 * slotIndex like a direct slot.
	 */
	private int indirectOperand(int arg) {
		int opcode = state[(currentThread * 7)];
		byte[] buffer = configs[currentThread].rawData[opcode];
		short indirectAddress = TextUtil.readShort(buffer, ((arg * 5) + 2) + 1);
		int slotOffset = TextUtil.readShort(buffer, ((arg * 5) + 2) + 3);
		int logicalSlot = slotIndex(slotOffset, false);
		int slotData = configs[currentThread].sizes[logicalSlot];

		if (slotData < 0) {
			logError((byte) -8);
		}

		int targetAddress;
		if (indirectAddress < 0) {
			targetAddress = indirectAddress - slotData;
		}
		else {
			targetAddress = indirectAddress + slotData;
		}

		return targetAddress;
	}

	/**
	 * Kind 0x03 reads the value half of a direct slot, 0x04 of an indexed slot, and 0x08 the
	 * return value. Any other kind is an immediate whose 4 data bytes are the value.
	 */
	private int readValue(int arg) {
		int operType = opType(arg);
		int operVal = 0;
		if (operType == 0x03) {
			int stackPosA = slotIndex(rawOperand(arg), false);
			operVal = configs[currentThread].sizes[stackPosA];
		}
		else if (operType == 0x04) {
			int stackPosA = slotIndex(indirectOperand(arg), false);
			operVal = configs[currentThread].sizes[stackPosA];
		}
		else if (operType == 0x08) {
			operVal = returnPair[currentThread][1];
		}
		else {
			operVal = rawOperand(arg);
		}

		return operVal;
	}

	/**
	 * Gives the value type (0x00 int, 0x02 string index) of an operand. Slot kinds read the slot's
	 * type half and 0x08 the return pair's type, while an immediate's own kind byte is taken as
	 * its type.
	 */
	private byte operandType(int arg) {
		byte operType = opType(arg);

		if (operType == 0x03) {
			int stackPosA = slotIndex(rawOperand(arg), true);
			operType = (byte) configs[currentThread].sizes[stackPosA];
		}
		else if (operType == 0x04) {
			int stackPosA = slotIndex(indirectOperand(arg), true);
			operType = (byte) configs[currentThread].sizes[stackPosA];
		}
		else if (operType == 0x08) {
			operType = (byte) returnPair[currentThread][0];
		}

		return operType;
	}

	private String stringAt(int pointer) {
		return (stringTables[currentThread][pointer]);
	}

	/**
	 * Returns 1 only when scriptId is one of the listed ids and that config is loaded (hasUpdate).
	 * An id outside the list returns 0 without touching configs.
	 */
	private static byte isValid(int scriptId) {
		int[] array = { 0, 1 };

		boolean isValid = false;
		for (int i = -1; ++i < array.length;) {
			if (scriptId == array[i]) {
				isValid = true;
			}
		}

		return ((isValid == true) && (configs[scriptId].hasUpdate == true) ? (byte) 1 : (byte) 0);
	}

	/**
	 * Each record is an entry instruction int, an argument count byte, a local count int and a
	 * name. Triples go into offsets (entry at 3i, args at 3i + 1, locals at 3i + 2) for callLabel
	 * and 0x1D, and the name goes to values[i] for jumpToName.
	 */
	private static void readLabels(int scriptId, DataInputStream inputFile) throws IOException {
		int labelCount = inputFile.readInt();
		configs[0].offsets = new int[labelCount * 3];
		configs[0].values = new String[labelCount];
		byte argCount;

		for (int i = -1; ++i < labelCount;) {
			int target = inputFile.readInt();
			argCount = inputFile.readByte();
			int localCount = inputFile.readInt();
			configs[0].values[i] = inputFile.readUTF();

			configs[0].offsets[(i * 3)] = target;
			configs[0].offsets[(i * 3) + 1] = argCount;
			configs[0].offsets[(i * 3) + 2] = localCount;
		}
	}

	/**
	 * Names table for 0x1E, indexed by that instruction's raw operand and compared with runner
	 * hook names, which registerRunners uppercases.
	 */
	private static void readNames(int scriptId, DataInputStream inputFile) throws IOException {
		int nameCount = inputFile.readInt();

		configs[0].names = new String[nameCount];
		for (int i = 0; i < nameCount; i++) {
			configs[0].names[i] = inputFile.readUTF();
		}
	}

	/**
	 * Writes the value and then the type above it, advancing the top by 2; pop (0x1B), getIntArg
	 * and 0x1D rely on this order. When top + 2 is at or past the stack length it logs -2 and
	 * pushes nothing.
	 */
	private void pushValue(int threadNumber, int type, int offset) {
		if (state[(threadNumber * 7) + 2] + 2 >= configs[threadNumber].sizes.length) {
			logError((byte) -2);
		}
		else {
			configs[threadNumber].sizes[state[(threadNumber * 7) + 2]] = offset;
			state[(threadNumber * 7) + 2] = state[(threadNumber * 7) + 2] + 1;
			configs[threadNumber].sizes[state[(threadNumber * 7) + 2]] = type;
			state[(threadNumber * 7) + 2] = state[(threadNumber * 7) + 2] + 1;
		}
	}

	/**
	 * Enters the same wait state as opcode 0x1F: run skips execution until the clock passes now +
	 * duration ms. It acts only on a valid, loaded id.
	 */
	public final void startTimer(int threadNumber, int duration) {
		if (isValid(threadNumber) == 0x01) {
			configs[threadNumber].isDelta = true;
			configs[threadNumber].timestamp = System.currentTimeMillis() + duration;
		}
	}

	/**
	 * Argument offset counts from the frame base: the value is at base + 2 * offset and the type
	 * one above, so base 14 and offset 1 read 16 and 17. An offset past the pushed pairs logs -10
	 * but still reads. Type 0x02 is parsed from the thread's string table, while 0x01 and unknown
	 * types give 0.
	 */
	public final int getIntArg(int threadNumber, int offset) {
		int stackPos = state[(threadNumber * 7) + 2];
		int stackOffset = state[(threadNumber * 7) + 3];
		if (offset > (stackPos - stackOffset) / 2) {
			logError((byte) -10);
		}

		int operType = configs[threadNumber].sizes[((offset * 2) + 1) + stackOffset];
		int operVal = configs[threadNumber].sizes[stackOffset + (offset * 2)];

		int result;
		switch (operType) {
			case 0x00:
				result = operVal;
				break;
			
			case 0x02:
				result = Integer.parseInt(stringTables[threadNumber][operVal]);
				break;
			
			case 0x01:
			default:
				result = 0;
				break;
		}

		return result;
	}

	/**
	 * Same layout and bounds check as getIntArg; ints become decimal text, type 0x02 returns the
	 * table entry, and anything else gives "".
	 */
	public final String getStringArg(int threadNumber, int offset) {
		int stackPos = state[(threadNumber * 7) + 2];
		int stackOffset = state[(threadNumber * 7) + 3];
		if (offset > (stackPos - stackOffset) / 2) {
			logError((byte) -10);
		}

		int operType = configs[threadNumber].sizes[((offset * 2) + 1) + stackOffset];
		int operVal = configs[threadNumber].sizes[stackOffset + (offset * 2)];

		String result;
		switch (operType) {
			case 0x02:
				result = stringTables[threadNumber][operVal];
				break;
			
			case 0x01:
				result = "";
				break;
			
			case 0x00:
				result = String.valueOf(operVal);
				break;
			
			default:
				result = "";
		}

		return result;
	}

	/**
	 * Drops count pairs from the top without reading them or moving the frame base.
	 */
	public final void popArgs(int threadNumber, int count) {
		state[(threadNumber * 7) + 2] = state[(threadNumber * 7) + 2] - (count * 2);
	}

	/**
	 * Releases a loaded config's stack, code, labels, names and string table and clears its flags,
	 * so isValid then rejects the id and load may fill the slot again. An unloaded config is left
	 * as it is.
	 */
	public final void clearConfig(int configId) {
		if ((configs[configId] != null) && (configs[configId].hasUpdate == true)) {
			configs[configId].sizes = null;
			configs[configId].hasUpdate = false;
			configs[configId].isSilent = false;
			configs[configId].rawData = null;
			stringTables[configId] = null;
			configs[configId].offsets = null;
			configs[configId].values = null;
			configs[configId].names = null;
		}
	}

	/**
	 * One runner per hook id; init, registerRunners and 0x1E all loop over this count.
	 */
	public static final int scriptCount = ScriptRunner.hookIds.length;
	/**
	 * A single config slot; the loops written as i = -1 up to 0 visit only index 0.
	 */
	public static ConfigData[] configs = new ConfigData[1];

	/**
	 * Seven registers per thread starting at 7 * thread: +0 instruction index (negative means
	 * nothing to run), +1 entry label, +2 stack top, +3 frame base, +4 global pair count, +5 call
	 * depth, +6 the slice length picked by load.
	 */
	private int[] state;

	/**
	 * Type and value written by setReturnValue and read through operand kind 0x08.
	 */
	private int[][] returnPair;
	/**
	 * Last pair taken by opcode 0x1B, kept between pops.
	 */
	private int[][] poppedPair;

	/**
	 * Label index of each active call per thread, with the depth in state +5. It has 32 entries,
	 * so a 33rd nested call indexes past the end.
	 */
	private short[][] callStack;

	public GameCanvas canvas;
	/**
	 * 0 enables the slice-based thread switch in run; init sets 1, which keeps currentThread
	 * fixed.
	 */
	public int switchMode;
	public int currentThread;
	/**
	 * Set when the outermost call returns, which ends the current run; reset at the start of each
	 * run.
	 */
	public boolean yielded = false;
	public long lastSwitchTime;
	public static ScriptRunner[] runners = new ScriptRunner[scriptCount];
	public String[][] stringTables;

	public ScriptData(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Each pass exits if config 0 isn't both loaded and running, may switch threads, and honours a
	 * pending wait. It then executes one instruction and advances the index unless it jumped. It
	 * stops once more than 10 ms have passed or a return yielded; a waiting thread spins through
	 * passes without executing.
	 */
	public final void run(int scriptId) {
		long startTime = lastSwitchTime = System.currentTimeMillis();
		yielded = false;
		for (;;) { //start of run loop
			int thisScript = -1;

			boolean aScriptIsLoaded = false;
			for (int i = -1; ++i <= 0;) { //check for a loaded, running script
				if ((configs[0].hasUpdate == true) && (configs[0].isSilent == true)) {
					aScriptIsLoaded = true;
				}
			}
			if (aScriptIsLoaded == false) {
				break;
			}

			long time = System.currentTimeMillis();

			if (switchMode == 0) {
				// With one config the increment always wraps back to 0, and the check above
				// guarantees config 0 is loaded and running, so the search ends.
				if ((time > lastSwitchTime + configs[currentThread].expireTime) || (!configs[currentThread].isSilent)) {
					do {
						currentThread = currentThread + 1;
						if (currentThread > 0) {
							currentThread = 0;
						}
					}
					while (!configs[currentThread].hasUpdate || !configs[currentThread].isSilent);

					lastSwitchTime = time;
				}
			}

			thisScript = currentThread;

			boolean canRunThis = true;

			// A wait ends on the first pass at or after its timestamp, and that same pass executes
			// the next instruction.
			if (configs[thisScript].isDelta == true) {
				if (time >= configs[thisScript].timestamp) {
					configs[thisScript].isDelta = false;
				}
				else {
					canRunThis = false;
				}
			}

			if (canRunThis == true) {
				int backupPos = state[(thisScript * 7)];

				// A negative index means load set no entry point or the outermost return has
				// finished; the thread is stopped and the canvas opens its queued menu.
				if (backupPos < 0) {
					deactivate(currentThread);
					canvas.openQueuedMenu();
					break;
				}

				// The operand helpers locate the row through state +0, so every operand must be
				// read before an instruction changes that index.
				int instr = configs[thisScript].rawData[state[(thisScript * 7)]][0];
				
				switch (instr) {
					//MOVE, ARITHMETIC AND BITWISE OPERATIONS
					case 0x00:
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x04:
					case 0x05:
					case 0x06:
					case 0x0A:
					case 0x0B:
					case 0x0C:
					case 0x0E:
					case 0x0F:
						// Both halves of operand 0 are read before the operation. Move (0x00)
						// copies operand 1's type and value into operand 0; the others combine
						// destValue with operand 1 as an int, and >> is Java's sign-keeping shift.
						byte destType = operandType(0);
						int destValue = readValue(0);
						switch (instr) {
							case 0x00:
								byte srcType = operandType(1);
								int srcValue = readValue(1);
								writeType(0, srcType);
								writeValue(0, srcValue);
								break;
							case 0x0F:
								writeValue(0, destValue >> readIntOperand(1));
								break;
							case 0x0B:
								writeValue(0, destValue | readIntOperand(1));
								break;
							case 0x0E:
								writeValue(0, destValue << readIntOperand(1));
								break;
							case 0x0A:
								writeValue(0, destValue & readIntOperand(1));
								break;
							case 0x0C:
								writeValue(0, destValue ^ readIntOperand(1));
								break;
							case 0x01: //add
								switch (destType) {
									case 0x02:
										// Stores operand 1's text followed by operand 0's into
										// operand 0's string entry: a destination of "b" with a
										// source of "a" gives "ab".
										String first1 = readStringOperand(1);
										String second1 = readStringOperand(0);
										setString(readValue(0), first1 + second1);
										break;

									case 0x00:
										writeValue(0, readIntOperand(1) + destValue);
										break;

									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x02:
								switch (destType) {
									case 0x00:
										writeValue(0, destValue - readIntOperand(1));
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x03:
								switch (destType) {
									case 0x00:
										writeValue(0, readIntOperand(1) * destValue);
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x04:
								switch (destType) {
									case 0x00:
										writeValue(0, destValue / readIntOperand(1));
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x05:
								// Modulo acts only on an int destination; other types are skipped
								// without logging an error code.
								if (destType == 0x00) {
									writeValue(0, destValue % readIntOperand(1));
								}
								break;
							case 0x06:
								switch (destType) {
									case 0x00:
										writeValue(0, power(destValue, readIntOperand(1)));
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
						}
						break;
					case 0x07:
					case 0x08:
					case 0x09:
					case 0x0D:
						// Unary ops read and write operand 0 in place; 0x0D applies no type check,
						// while negate, increment and decrement do.
						switch (instr) {
							case 0x0D:
								writeValue(0, ~readIntOperand(0));
								break;
							case 0x07:
								switch (operandType(0)) {
									case 0x00:
										writeValue(0, -readIntOperand(0));
										break;

									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x08:
								switch (operandType(0)) {
									case 0x00:
										writeValue(0, readIntOperand(0) + 1);
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
							case 0x09:
								switch (operandType(0)) {
									case 0x00:
										writeValue(0, readIntOperand(0) - 1);
										break;
									case 0x01: //opType
										break;
									
									default:
										logError((byte) -6);
										break;
								}
								break;
						}
						break;
					case 0x10:
						byte leftType = operandType(0);
						byte rightType = operandType(1);
						// When either operand has string type, operand 0's text followed by
						// operand 1's text is stored into operand 0's string entry. An integer
						// operand 0 has none, so it gets a new entry and becomes a string.
						if ((leftType == 0x02) || (rightType == 0x02)) { //if both or one of the operands is a string
							int valToStore = readValue(0);
							String string1 = readStringOperand(0);
							String string2 = readStringOperand(1);
							if (leftType != 0x02) {
								// Copies the table into one a slot longer, so a table of 5 strings
								// gains index 5, and operand 0 is then pointed at that index.
								String[] grown = new String[stringTables[currentThread].length + 1];
								System.arraycopy(stringTables[currentThread], 0, grown, 0, grown.length - 1);
								stringTables[currentThread] = grown;
								valToStore = grown.length - 1;
								writeType(0, 0x02);
								writeValue(0, valToStore);
							}
							setString(valToStore, string1 + string2);
						}
						break;

					//COMPARISON OPERATIONS
					case 0x14: //if equal
					case 0x15: //if not equal
					case 0x16: //if greater than
					case 0x17: //if less than
					case 0x18: //if greater than or equal
					case 0x19: //if less than or equal
						// Operand 0's type picks how both operands are compared. Operand 2 is the
						// instruction index jumped to when the test holds; otherwise execution
						// falls through. Type 0x01 and unlisted types never jump.
						byte cmpType = operandType(0);
						int boolResult = 0;
						int gotoLabel = readValue(2);

						switch (instr) {
							case 0x14:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) == readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										if (readStringOperand(0).equals(readStringOperand(1))) {
											boolResult = 1;
										}
										break;
								}
								break;
							case 0x15:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) != readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										if (!readStringOperand(0).equals(readStringOperand(1))) {
											boolResult = 1;
										}
										break;
								}
								break;
							case 0x16:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) > readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										String string1 = readStringOperand(0);
										String string2 = readStringOperand(1);
										// String ordering compares lengths only, so "ab" > "z"
										// holds and "ab" >= "cd" holds.
										if (string1.length() > string2.length()) {
											boolResult = 1;
										}
										break;
								}
								break;
							case 0x17:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) < readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										String string1 = readStringOperand(0);
										String string2 = readStringOperand(1);
										if (string1.length() < string2.length()) {
											boolResult = 1;
										}
										break;
								}
								break;
							case 0x18:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) >= readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										String string1 = readStringOperand(0);
										String string2 = readStringOperand(1);
										if (string1.length() >= string2.length()) {
											boolResult = 1;
										}
										break;
								}
								break;
							case 0x19:
								switch (cmpType) {
									case 0x00:
										if (readIntOperand(0) <= readIntOperand(1)) {
											boolResult = 1;
										}
										break;
									case 0x01: //opType
										break;
									case 0x02:
										String string1 = readStringOperand(0);
										String string2 = readStringOperand(1);
										if (string1.length() <= string2.length()) {
											boolResult = 1;
										}
										break;
								}
								break;
						}
						if (boolResult != 0) {
							state[(currentThread * 7)] = gotoLabel;
						}
						break;
					//OTHER OPERATIONS
					case 0x1A:
						// Copies operand 0's type and value onto the stack top as one new pair.
						byte pushType = operandType(0);
						int pushedValue = readValue(0);
						pushValue(currentThread, pushType, pushedValue);
						break;
					case 0x1B:
						int threadA = currentThread;
						// A pop needs a full pair above the frame base. The type goes to
						// poppedPair[0] and the value to poppedPair[1], then both are written to
						// operand 0. On underflow the error is logged and the last popped pair is
						// written instead.
						if (state[(threadA * 7) + 3] <= state[(threadA * 7) + 2] - 2) {
							poppedPair[threadA][0] = configs[threadA].sizes[state[(threadA * 7) + 2] - 1];
							poppedPair[threadA][1] = configs[threadA].sizes[state[(threadA * 7) + 2] - 2];
							state[(threadA * 7) + 2] = state[(threadA * 7) + 2] - 2;
						}
						else {
							logError((byte) -5);
						}
						writeType(0, poppedPair[currentThread][0]);
						writeValue(0, poppedPair[currentThread][1]);
						break;
					case 0x13:
						// Operand 0's value becomes the next instruction index directly.
						state[(currentThread * 7)] = readValue(0);
						break;
					case 0x1C:
						// The operand is a label index, not an instruction index; callLabel turns
						// it into the label's entry instruction.
						callLabel(currentThread, readValue(0));
						break;
					case 0x1D:
						// Undoes callLabel, and popLimit covers arguments, return address and
						// locals: 2 args and 3 locals drop (2 + 3 + 1) * 2 = 12 ints before the
						// base is reset to the new top. When the depth reaches 0 the index becomes
						// -1, so the next pass stops the thread.
						short whichLabel = callStack[currentThread][--state[(currentThread * 7) + 5]];
						int stackReturn = configs[currentThread].offsets[(whichLabel * 3) + 2];
						int oldReturnPointer = configs[currentThread].sizes[state[(currentThread * 7) + 2] - ((stackReturn * 2) + 2)];
						state[(currentThread * 7)] = oldReturnPointer;
						int popLimit = ((configs[currentThread].offsets[(whichLabel * 3) + 1] + stackReturn + 1) * 2);
						state[(currentThread * 7) + 2] = state[(currentThread * 7) + 2] - popLimit;
						state[(currentThread * 7) + 3] = state[(currentThread * 7) + 2];
						if (state[(currentThread * 7) + 5] <= 0) {
							yielded = true;
							state[(currentThread * 7)] = -1;
						}
						break;
					case 0x1E:
						// The raw operand indexes the names table read at load; it is not resolved
						// through stack slots.
						int nameIndex = rawOperand(0);
						targetName = configs[currentThread].names[nameIndex];

						// Only the first runner whose hook name matches runs, and only if its
						// thread filter is this thread or -1.
						for (int i = 0; i < scriptCount; i++) {
							lookupName = runners[i].hookName;

							if (targetName.equals(lookupName)) {
								int scriptRef = runners[i].threadFilter;
								if ((scriptRef == currentThread) || (scriptRef == -1)) {
									runners[i].runCommand(currentThread);
									break;
								}
							}
						}
						break;
					case 0x1F:
						if (configs[currentThread].isDelta == false) {
							// The wait in ms is the raw operand. The index still advances, so the
							// wait delays the next instruction, and the isDelta guard keeps a
							// running wait from being extended.
							int waitingTime = rawOperand(0);
							configs[currentThread].timestamp = System.currentTimeMillis() + waitingTime;
							configs[currentThread].isDelta = true;

						}
						break;
					case 0x20:
						readValue(0);
						// The check at the top of run then exits on the next pass.
						configs[currentThread].isSilent = false;
						break;
					default:
						break;
				} //end of switch(opCode)
				// The index advances only if the instruction left it unchanged, so a jump or call
				// whose target equals the current index is also stepped past.
				if (backupPos == state[(currentThread * 7)]) {
					state[(currentThread * 7)]++;
				}
			} //end of the normal run routine

			// the time slice is measured from the start of this call
			if (time > startTime + 10) {
				break;
			}

			if (yielded) {
				break;
			}
		}
	}

	/**
	 * Marks a loaded config as running and makes it current with a fresh slice; the instruction
	 * index is left as it is.
	 */
	public final void activate(int scriptId) {
		if (isValid(scriptId) == 0x01) {
			configs[scriptId].isSilent = true;
			currentThread = scriptId;
			lastSwitchTime = System.currentTimeMillis();
		}
	}

	public final void deactivate(int scriptId) {
		if (isValid(scriptId) == 0x01) {
			configs[scriptId].isSilent = false;
		}
	}

	/**
	 * The name is uppercased before an exact match against the file's label names, so only labels
	 * stored in uppercase can be found. An unknown name does nothing; a found one opens a new
	 * frame above the current top.
	 */
	public final void jumpToName(int scriptId, String name) { //calls the function with the given name
		if (isValid(scriptId) == 0x01) {
			int label = -1;
			name = name.toUpperCase();

			for (int i = 0; i < configs[scriptId].values.length; i++) {
				if (name.equals(configs[scriptId].values[i])) {
					label = i;
					break;
				}
			}

			if (label != -1) {
				callLabel(scriptId, label);
			}
		}
	}

	/**
	 * Returns 5 without reading when config 0 is already loaded, otherwise 0. A bad magic or
	 * version only logs 2 or 3, and an exception while reading is printed, after which the config
	 * is still marked loaded and running.
	 */
	public final int load(String resourceFileName, int tries) throws IOException {
		boolean failed = true;

		for (int i = -1; ++i <= 0;) {
			if (!configs[0].hasUpdate) {
				failed = false;
				break;
			}
		}

		if (failed) {
			return 5;
		}

		DataInputStream inputFile = new DataInputStream(MIDPHelper.o(resourceFileName));

		try {
			String magic = inputFile.readUTF();
			if (!magic.equals("XSE0")) {
				logError((byte) 2);
			}

			int versionMajor = inputFile.read();
			int versionMinor = inputFile.read();

			if ((versionMajor != 0x00) || (versionMinor != 0x08)) {
				logError((byte) 3);
			}

			// A stored stack size of 0 selects 1024 ints.
			int stackSize = inputFile.readInt();
			if (stackSize == 0) {
				configs[0].sizes = new int[1024];
			}
			else {
				configs[0].sizes = new int[stackSize];
			}

			state[4] = inputFile.readInt(); //stackDepth
			configs[0].isForced = (inputFile.readByte() == 0x01);

			// Read the entry function index
			state[1] = inputFile.readInt();
			// Response codes 1, 2 and 3 replace the stored slice length with 20, 40 and 80 ms; any
			// other code keeps the stored value.
			byte responseVal = inputFile.readByte();
			configs[0].expireTime = inputFile.readInt();
			if (responseVal == 0x01) {
				state[6] = 20;
				configs[0].expireTime = 20;
			}
			if (responseVal == 0x02) {
				state[6] = 40;
				configs[0].expireTime = 40;
			}
			if (responseVal == 0x03) {
				state[6] = 80;
				configs[0].expireTime = 80;
			}

			// The sections follow the header in the file in exactly this order.
			readBytecode(0, inputFile);
			readStringTable(0, inputFile);
			readLabels(0, inputFile);
			readNames(0, inputFile);
		}
		catch (Exception excep) {
			excep.printStackTrace();
		}

		inputFile.close();

		configs[0].hasUpdate = true;
		configs[0].isSilent = true;

		// Only a forced script gets an entry point here, the entry label's first instruction;
		// otherwise index -1 leaves nothing to run until jumpToName.
		if (configs[0].isForced) {
			state[0] = configs[0].offsets[state[1] * 3];
		}
		else {
			state[0] = -1;
		}

		configs[0].timestamp = 0;
		configs[0].isDelta = false;
		// Global pairs (state +4) are reserved from the bottom, then the entry label's locals,
		// with the base ending at the top: 4 globals and 3 locals put top and base at 8 and then
		// 14. No return address is pushed and the call depth stays 0.
		state[2] = 0;
		state[5] = 0;
		state[3] = 0;

		int stackFreeSize = state[4] * 2;
		adjustStack(0, stackFreeSize);
		int stackOffset = (configs[0].offsets[state[1] * 3 + 2]) * 2;
		adjustStack(0, stackOffset);

		configs[0].hasUpdate = true;

		return (0);
	}

	/**
	 * Must run before load, run or any accessor. It allocates registers and buffers for one
	 * thread, a blank unloaded config and one unnamed runner per hook id, and sets switchMode 1 so
	 * run never switches threads.
	 */
	public final void init() {
		returnPair = new int[1][2];
		poppedPair = new int[1][2];
		state = new int[7];
		callStack = new short[1][32];

		for (int i = -1; ++i <= 0;) {
			configs[0] = new ConfigData();
			configs[0].hasUpdate = false;
			configs[0].isSilent = false;
			configs[0].isForced = false;
			configs[0].isDelta = false;
		}

		for (int i = 0; i < scriptCount; i++) {
			runners[i] = new ScriptRunner(canvas, this);
			runners[i].assigned = false;
			runners[i].hookName = null;
		}

		stringTables = new String[1][];

		switchMode = 1;
		currentThread = 0;
	}

	/**
	 * Releases the config, runners and per-thread arrays; init must be called again before further
	 * use.
	 */
	public final void dispose() {
		for (int i = -1; ++i <= 0;) {
			if (configs[i] != null) {
				clearConfig(i);
				configs[i] = null;
			}
		}

		for (int i = 0; i < scriptCount; i++) {
			runners[i] = null;
		}

		returnPair = null;
		poppedPair = null;
		state = null;
		callStack = null;
		stringTables = null;
	}

	/**
	 * Each hook name goes to the first runner not yet assigned, and assigned marks that runner as
	 * taken, so each runner gets at most one name. A threadFilter of -1 lets any thread trigger it
	 * in 0x1E.
	 */
	public final void registerRunners() {
		for (int i = 0; i < scriptCount; i++) {
			String scriptName = ScriptRunner.hookIds[i];
			for (int j = 0; j < scriptCount; j++) {
				if (!runners[j].assigned) {
					runners[j].threadFilter = -1;
					runners[j].hookName = scriptName.toUpperCase();

					// case-insensitive lookup of the hook's index
					String upperName = scriptName.toUpperCase();
					// Finds the first hook id equal to this one ignoring case, which is i unless
					// an earlier id differs only in case.
					int hookIndex = -1;
					if (ScriptRunner.hookIds != null) {
						for (int k = 0; k < ScriptRunner.hookIds.length; k++) {
							if (upperName.equals(ScriptRunner.hookIds[k].toUpperCase())) {
								hookIndex = k;
								break;
							}
						}
					}
					runners[j].hookIndex = hookIndex;
					runners[j].assigned = true;
					break;
				}
			}
		}
	}

	/**
	 * Pops argCount argument pairs and puts the return value into the thread's return pair with
	 * type 0, which operand kind 0x08 reads.
	 */
	public final void setReturnValue(int threadNumber, int argCount, int value) { //pops the arguments and stores the return value
		// Only the top moves; the frame base stays where it was.
		state[(threadNumber * 7) + 2] = state[(threadNumber * 7) + 2] - (argCount * 2);
		returnPair[threadNumber][0] = 0;
		returnPair[threadNumber][1] = value;
	}

	private String targetName;
	private String lookupName;
}
