package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: the script VM calls a host hook and keeps its value. src/test/resources/hook-test.XSE
 * runs HOST H05 (the speaker index), moves the return value into global 0 and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptHookTest {

    @Test
    public void scriptKeepsTheValueItsHookReturns() throws Exception {
        PlayerState.speakerIndex = 3;
        ScriptData vm = new ScriptData(null);
        vm.init();
        vm.load("/hook-test.XSE", 0);
        vm.registerRunners();
        while (ScriptData.isRunning(0)) {
            vm.run(0);
        }
        // Global 0 is the slot pair 0 (type) and 1 (value).
        assertEquals(0, ScriptData.configs[0].sizes[0]);
        assertEquals(3, ScriptData.configs[0].sizes[1]);
    }

    /**
     * src/test/resources/vm-test.XSE: 3 to the powers 0, 1 and 4 into globals 0-2; then "ab" in
     * global 3 and 5 in global 4, each joined with the other's type (7, then global 3's string).
     */
    @Test
    public void powersAndJoinsOfAStringWithAnInteger() throws Exception {
        ScriptData vm = new ScriptData(null);
        vm.init();
        vm.load("/vm-test.XSE", 0);
        while (ScriptData.isRunning(0)) {
            vm.run(0);
        }
        int[] slots = ScriptData.configs[0].sizes;
        assertEquals(1, slots[1]);
        assertEquals(3, slots[3]);
        assertEquals(81, slots[5]);
        assertEquals("ab7", vm.stringTables[0][slots[7]]);
        // The integer global becomes a string of its own; the table's "ab7" stays.
        assertEquals(2, slots[8]);
        assertEquals("5ab7", vm.stringTables[0][slots[9]]);
        assertEquals("ab7", vm.stringTables[0][0]);
    }
}
