package com.iflytek.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueConfigTest {
    @Test
    public void parsesPairsAndShowsAPutInItsStringForm() {
        KeyValueConfig config = new KeyValueConfig();
        config.parse("k1=v1,k2=v2");
        config.put("k3", "v3");

        KeyValueConfig again = new KeyValueConfig();
        again.parse(config.toString());
        String text = again.toString();
        assertTrue(text, text.contains("k1=v1"));
        assertTrue(text, text.contains("k2=v2"));
        assertTrue(text, text.contains("k3=v3"));
        assertEquals(3, text.split(",").length);
    }
}
