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
        while (ScriptData.isLoaded(0)) {
            vm.run(0);
        }
        // Global 0 is the slot pair 0 (type) and 1 (value).
        assertEquals(0, ScriptData.configs[0].sizes[0]);
        assertEquals(3, ScriptData.configs[0].sizes[1]);
    }
}
