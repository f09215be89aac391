/*
 * Converts JSON to the parser's binary form and back, and checks that bad input gives null instead
 * of throwing.
 */
package com.tencent.qlauncher.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolParserTest {

    @Test
    public void convertsJsonToMessagePackAndBack() {
        ProtocolParser parser = new ProtocolParser();
        // Expects these exact bytes for a one-key object.
        assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xA1, 'a', 0x01},
            parser.ParseQubeDeskDataFromJson("{\"a\":1}"));
        // Non-ASCII text, a nested list and key order must all survive the round trip unchanged.
        String list = "{\"videos\":[{\"name\":\"视频 一\",\"size\":1024,\"tags\":[\"z\",\"a\"]}],"
            + "\"count\":1}";
        assertEquals(list, parser.WriteQubeVideoListToJson(parser.ParseQubeVideoListFromJson(list)));
        parser.Destroy();
    }

    @Test
    public void givesNullForBadInput() {
        ProtocolParser parser = new ProtocolParser();
        // Truncated JSON gives null.
        assertNull(parser.ParseQubeFileListInfoFromJson("{\"a\":"));
        // Binary input the writer cannot read also gives null.
        assertNull(parser.WriteQubePictureListToJson(new byte[] {(byte) 0xC1}));
        parser.Destroy();
    }
}
