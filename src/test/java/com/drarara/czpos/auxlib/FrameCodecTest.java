package com.drarara.czpos.auxlib;

import static org.junit.Assert.*;

import com.ncap.misc.McuStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    @BeforeClass
    public static void device() throws Exception {
        McuStandIn.start(); // before AuxProxy opens the device
    }

    static byte[] frame(int header) {
        AuxFrameMaker maker = new AuxFrameMaker();
        maker.setCommand(0x8013, 0x010203);
        maker.mHeaderPrefix = (byte) header;
        maker.setPayload(new byte[]{0, 0x6D, 0x00, (byte) 0xF0});
        return maker.toByte(0x1234);
    }

    @Test
    public void toByteThenFromByteGivesCommandFunctionAndPayloadBack() {
        byte[] bytes = frame(0x55);
        assertEquals(16, bytes.length);
        AuxFrameMaker back = AuxFrameMaker.fromByte(bytes, 0);
        assertEquals(0x8013, back.mCommand);
        assertEquals(0x010203, back.mFunctionCode);
        assertArrayEquals(new byte[]{0, 0x6D, 0x00, (byte) 0xF0}, back.mPayload);
        AuxProxy.AuxEntity entity = AuxProxy.getinstance().parserFrame(bytes);
        assertEquals(0x8013, entity.getCommand());
        assertEquals("006D00F0", entity.getPayloadString());
    }

    @Test
    public void brokenCrcShortLengthOrWrongHeaderAreRefused() {
        byte[] bytes = frame(0x55);
        bytes[11] ^= 1;
        assertNull(AuxFrameMaker.fromByte(bytes, 0));
        assertNull(AuxProxy.getinstance().parserFrame(bytes));
        byte[] shortLength = frame(0x55);
        shortLength[2] = 10;
        assertNull(AuxFrameMaker.fromByte(shortLength, 0));
        assertThrows(IllegalArgumentException.class, () -> AuxFrameMaker.fromByte(frame(0xAA), 0));
    }
}
