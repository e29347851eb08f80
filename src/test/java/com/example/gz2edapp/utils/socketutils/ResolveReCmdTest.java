/*
 * Checks ResolveReCmd against the project configuration from TestProjects.conf(5020). The listener
 * records each callback in a shared list as "modelId=actionInfo" or "error". The resolve helper
 * clears that list, feeds in one hex command and joins what was recorded with commas, so each
 * assertion covers every callback from a single call, in order.
 */
package com.example.gz2edapp.utils.socketutils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.gz2edapp.TestProjects;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ResolveReCmdTest {
    private final List<String> results = new ArrayList<>();
    private ResolveReCmd resolver;

    @Before
    public void setUp() throws Exception {
        resolver = new ResolveReCmd(JSON.parseObject(TestProjects.conf(5020)), new ResolveListener() {
            @Override
            public void onResolved(JSONObject jsonObject) {
                results.add(jsonObject.getString("modelId") + "=" + jsonObject.getString("actionInfo"));
            }

            @Override
            public void onError(String err) {
                results.add("error");
            }
        });
    }

    /**
     * The clear is needed because results outlives each call within a test. An empty return means
     * neither callback fired.
     */
    private String resolve(String cmd) {
        results.clear();
        resolver.resolve(cmd);
        return String.join(",", results);
    }

    @Test
    public void eachComponentTypeResolvesItsFrames() {
        assertEquals("sw1=on", resolve("fb000001000001010d"));
        assertEquals("", resolve("fb000001000001070d"));
        assertEquals("txt1=高温", resolve("fb0000020000010a0d"));
        assertEquals("", resolve("fb0000020000010b0d"));
        assertEquals("txt2=温度2591度", resolve("fb0000030000020a1f0d"));
        assertEquals("sl1=100", resolve("fb000004000001640d"));
        assertEquals("", resolve("fb000004000001650d"));
        assertEquals("img1=lamp.png", resolve("fb000005000001010d"));
        assertEquals("fi1=fa-bell_red", resolve("fb000006000001010d"));
        assertEquals("vo1={\"text\":\"intro\",\"url\":\"v.mp4\"}", resolve("fb00000700000200080d"));
        assertEquals("", resolve("fb000008000000" + "0d"));
        // When two frames are joined into one command, there are two callbacks, in the order the
        // frames appear.
        assertEquals("sw1=on,txt1=高温", resolve("fb000001000001010d" + "fb0000020000010a0d"));
    }

    @Test
    public void aWholeCommandMatchesWhateverItsCaseAndSpaces() {
        // As the test name states, case and spaces do not matter when a whole command is matched.
        // "AA BB" resolves to ft1, while "aabc" produces no callback.
        assertEquals("ft1=报警", resolve("AA BB"));
        assertEquals("", resolve("aabc"));
    }

    @Test
    public void badFramesEndInAnError() {
        // Each of these inputs gives exactly one error callback and no resolved result.
        assertEquals("error", resolve("fc000001000001010d"));
        assertEquals("error", resolve("fb000009000001010d"));
        assertEquals("error", resolve("fb000001000001010e"));
        assertEquals("error", resolve("fb00000100000101"));
    }
}
