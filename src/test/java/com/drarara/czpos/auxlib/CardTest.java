package com.drarara.czpos.auxlib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.drarara.czpos.auxlib.bean.ResultBean;
import com.drarara.czpos.auxlib.utils.MyUtils;
import com.ncap.misc.McuStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    McuStandIn mcu;
    NcCardLib lib = NcCardLib.getInstance();
    Application app = RuntimeEnvironment.getApplication();
    AuxCommand command;

    @Before
    public void setUp() throws Exception {
        mcu = McuStandIn.start();
        command = AuxProxy.getinstance().Command();
        lib.registerReceiver(app);
    }

    @After
    public void tearDown() {
        lib.unregisterReceiver();
    }

    @Test
    public void findCardFillsCardDataOrFailsOnEmptyField() throws Exception {
        assertEquals(-1, lib.findCard());
        mcu.present(UID, 0x20);
        assertEquals(0, lib.findCard());
        assertArrayEquals(UID, CardData.SNR);
        assertEquals(1, CardData.card);
    }

    @Test
    public void checkCardSucceedsOnlyOnceTheCardHasLeft() throws Exception {
        mcu.present(UID, 0x08);
        assertEquals(-1, lib.checkCard());
        mcu.remove();
        assertEquals(0, lib.checkCard());
    }

    @Test
    public void haltCardFillsSakKindAndSnr() throws Exception {
        assertEquals(-1, lib.haltCard(0));
        mcu.present(UID, 0x28);
        assertEquals(0, lib.haltCard(0));
        assertEquals(0x28, CardData.SAK);
        assertEquals(2, CardData.card);
        assertArrayEquals(UID, CardData.SNR);
    }

    @Test
    public void apduSucceedsOnlyOnSw9000() throws Exception {
        mcu.present(UID, 0x20);
        assertEquals(0, lib.apdu(0, "0084000004"));
        assertEquals(4, CardData.apduResp.length);
        assertEquals(0, lib.apdu(0, new byte[]{0, (byte) 0x84, 0, 0, 8}));
        assertEquals(8, CardData.apduResp.length);
        assertEquals(-1, lib.apdu(0, new byte[]{0, (byte) 0xEE, 0, 0, 0}));
    }

    @Test
    public void resetPsamFindsTheSlotAndNumber() {
        String number = MyUtils.bytes2HexStr1(McuStandIn.PSAM_NUMBER);
        assertEquals(number, lib.resetPsam());
        assertEquals(McuStandIn.PSAM_SLOT, CardData.psamSD);
        assertEquals(number, lib.getPsamCardNo());
    }

    @Test
    public void m1SectorAuthNeedsTheSectorKey() throws Exception {
        mcu.present(UID, 0x08);
        assertEquals(-1, lib.m1SectorAuth(1, 0x60, UID, new byte[6]));
        assertEquals(0, lib.m1SectorAuth(1, 0x60, UID, McuStandIn.DEFAULT_KEY));
        assertEquals(-1, lib.m1BlockRead(8));
    }

    @Test
    public void m1BlockWriteIsReadBackAndValueOperationsShow() throws Exception {
        mcu.present(UID, 0x08);
        assertEquals(0, lib.m1SectorAuth(1, 0x60, UID, McuStandIn.DEFAULT_KEY));
        byte[] data = "0123456789abcdef".getBytes();
        assertEquals(0, lib.m1BlockWrite(5, data));
        assertEquals(0, lib.m1BlockRead(5));
        assertArrayEquals(data, CardData.sectorValue);
        assertEquals(-1, lib.m1BlockWrite(5, null));
        assertEquals(0, lib.m1BlockRead(5));
        assertArrayEquals(data, CardData.sectorValue);
        assertEquals(0, lib.m1BlockWrite(6, McuStandIn.valueBlock(100, 6)));
        assertEquals(0, lib.m1BlockValue(McuStandIn.VALUE_INC, 6, new byte[]{5, 0, 0, 0}, 6));
        assertEquals(0, lib.m1BlockRead(6));
        assertArrayEquals(McuStandIn.valueBlock(105, 6), CardData.sectorValue);
        assertEquals(-1, lib.m1BlockValue(McuStandIn.VALUE_DEC, 5, new byte[]{1, 0, 0, 0}, 5));
    }

    @Test
    public void repliesReachTheLibraryOnlyWhileRegistered() throws Exception {
        mcu.present(UID, 0x08);
        lib.unregisterReceiver();
        assertEquals(-1, lib.findCard());
        lib.registerReceiver(app);
        // The driver's next broadcast has the reply that waited read, so that later calls get their own.
        app.sendOrderedBroadcast(new Intent("com.ncap.aux.KEY145DOWN"), null);
        Thread.sleep(300);
        assertEquals(0, lib.findCard());
    }

    @Test
    public void unregisterUsesTheContextThatRegistered() {
        lib.unregisterReceiver();
        List<BroadcastReceiver> registered = new ArrayList<>();
        Context first = new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                registered.add(receiver);
                return super.registerReceiver(receiver, filter);
            }

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                registered.remove(receiver);
                super.unregisterReceiver(receiver);
            }
        };
        lib.registerReceiver(first);
        lib.registerReceiver(app);
        lib.unregisterReceiver();
        assertTrue(registered.isEmpty());
        lib.registerReceiver(app);
    }

    @Test
    public void alwaysCardReportsAcknowledgementArrivalAndDeparture() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        command.alwaysCard(1, 1, 0, 0, new FindCard() {
            public void cardIn() { events.add("in " + MyUtils.bytes2HexStr1(CardData.SNR) + " " + CardData.card); }
            public void result(boolean isSuccess) { events.add("result " + isSuccess); }
            public void cardOut() { events.add("out"); }
        });
        assertEquals("result true", events.poll(2, TimeUnit.SECONDS));
        mcu.present(UID, 0x08);
        assertEquals("in 11223344000000000000 0", events.poll(2, TimeUnit.SECONDS));
        mcu.remove();
        assertEquals("out", events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void readResultGetsTheReplysResultBean() throws Exception {
        BlockingQueue<ResultBean> results = new LinkedBlockingQueue<>();
        mcu.present(UID, 0x28);
        command.connectCard(1, 1, 0, results::add);
        ResultBean found = results.poll(2, TimeUnit.SECONDS);
        assertTrue(found.isSuccess());
        assertEquals(2, found.getCard());
        command.m1Read(0, 1, 0, new byte[]{4}, results::add);
        assertFalse(results.poll(2, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    public void sendOnlyCardRequestsReachTheDevice() throws Exception {
        byte[] key = {1, 2, 3, 4, 5, 6}, random = {9, 8, 7, 6};
        command.readSystemCard(2, 3, 1, 5, null);
        Thread.sleep(200);
        command.readSParameterCard(1, 2, 0, new byte[]{7, 7}, null);
        Thread.sleep(200);
        command.readBasicCard(1, 0, 0, (byte) 0x60, 2, key, 4, 5, random, null);
        Thread.sleep(200);
        command.readWalletCard(1, 0, 0, (byte) 1, 3, key, 8, random, null);
        Thread.sleep(200);
        command.checkVersion();
        List<McuStandIn.Request> got = mcu.received(5);
        assertEquals(5, got.size());
        assertRequest(got.get(0), 0x151, 0x020301, 5);
        assertRequest(got.get(1), 0x152, 0x010200, 7, 7);
        assertRequest(got.get(2), 0x130, 0x010000, 0x60, 2, 1, 2, 3, 4, 5, 6, 4, 5, 9, 8, 7, 6);
        assertRequest(got.get(3), 0x131, 0x010000, 1, 3, 1, 2, 3, 4, 5, 6, 8, 9, 8, 7, 6);
        assertRequest(got.get(4), 0x104, 0);
    }

    static void assertRequest(McuStandIn.Request request, int command, int function, int... payload) {
        assertEquals(command, request.command);
        assertEquals(function, request.function);
        byte[] expected = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) expected[i] = (byte) payload[i];
        assertArrayEquals(expected, request.payload);
    }
}
