package com.drarara.czpos.auxlib;

import static org.junit.Assert.*;

import com.ncap.misc.McuStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    McuStandIn mcu;
    NcCardLib lib = NcCardLib.getInstance();

    @Before
    public void setUp() throws Exception {
        mcu = McuStandIn.start();
        lib.registerReceiver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        lib.unregisterReceiver();
    }

    @Test
    public void findCardFillsCardDataOrFailsOnEmptyField() throws Exception {
        assertEquals(-1, lib.findCard());
        mcu.present(UID, 0x08);
        assertEquals(0, lib.findCard());
        assertArrayEquals(UID, CardData.SNR);
        assertEquals(0, CardData.card);
    }
}
