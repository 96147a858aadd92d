package com.drarara.czpos.auxlib;

import static com.drarara.czpos.auxlib.CardTest.assertRequest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.drarara.czpos.auxlib.bean.ConfigMcuParamSendBean;
import com.drarara.czpos.auxlib.broadcastreceiver.KeyReceiver;
import com.ncap.misc.McuStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class McuTest {
    McuStandIn mcu;
    Application app = RuntimeEnvironment.getApplication();
    AuxCommand command;
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    ConfigMcuParamSendBean readBack;
    KeyReceiver receiver = new KeyReceiver(app, new IAuxMessageRespons() {
        public void GetCmdAck(int subCmd, String strVer) { events.add("ack " + subCmd + " " + strVer); }
        public void ExecuteAck(int subCmd) { events.add("ok " + subCmd); }
        public void ExecuteErrNAck(int subCmd, int errCode, String msg) { events.add("err " + subCmd + " " + errCode); }
        public void ShowMcuVer(String strVer) { events.add("ver " + strVer); }
        public void UpgradeMcu(int iProgress) { events.add("upgrade"); }
        public void SetDevParam() { events.add("set"); }
        public void ReadDevParam(ConfigMcuParamSendBean bean) { readBack = bean; events.add("read"); }
        public void ResetMcu() { events.add("reset"); }
        public void ControlLock() { events.add("lock"); }
    });

    @Before
    public void setUp() throws Exception {
        mcu = McuStandIn.start();
        command = AuxProxy.getinstance().Command();
        app.registerReceiver(receiver, new IntentFilter("com.ncap.aux.KEY145DOWN"));
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
        AuxProxy.setUpgradeState(0);
    }

    String next() throws InterruptedException {
        return events.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void setParameterThenReadParameterGivesTheFieldsBack() throws Exception {
        ConfigMcuParamSendBean bean = new ConfigMcuParamSendBean();
        bean.setPicc_mode((byte) 1);
        bean.setUart485_dly((byte) 6);
        bean.setDistance(new byte[]{1, 2});
        bean.setLaser(new byte[]{3, 4});
        bean.setSpiEventCon(new byte[]{5, 6});
        bean.setSysid((byte) 9);
        bean.setJdk_dly(new byte[]{7, 8});
        bean.setMc_fig((byte) 10);
        byte[] info = new byte[32];
        System.arraycopy("terminal-7".getBytes(), 0, info, 0, 10);
        bean.setDeviceInfo(info);
        bean.setManagenum(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        command.SetParameter(bean);
        assertEquals("set", next());
        command.ReadParameter();
        assertEquals("read", next());
        assertEquals(1, readBack.getPicc_mode());
        assertEquals(6, readBack.getUart485_dly());
        assertArrayEquals(new byte[]{1, 2}, readBack.getDistance());
        assertArrayEquals(new byte[]{3, 4}, readBack.getLaser());
        assertArrayEquals(new byte[]{5, 6}, readBack.getSpiEventCon());
        assertEquals(9, readBack.getSysid());
        assertArrayEquals(new byte[]{7, 8}, readBack.getJdk_dly());
        assertEquals(10, readBack.getMc_fig());
        assertArrayEquals(info, readBack.getDeviceInfo());
        assertArrayEquals(bean.getManagenum(), readBack.getManagenum());
    }

    @Test
    public void getVersionShowsTheMcuVersion() throws Exception {
        command.GetVersion();
        assertEquals("ver " + McuStandIn.VERSION + " ", next());
    }

    @Test
    public void timeAndAlarmReportTheirOwnCodes() throws Exception {
        command.SetTime("2026-12-12 08:30:00");
        assertEquals("ok 8389116", next());
        command.SetTime("no time");
        assertTrue(next().startsWith("err 8389116 "));
        command.GetTime();
        assertEquals("ack 8389115 2026-12-12 08:30:00", next());
        command.GetAlarm();
        assertEquals("ack 8389117 " + McuStandIn.ALARM, next());
    }

    @Test
    public void relayAndLampSendTheirPayloads() throws Exception {
        command.Relay((byte) 1, (byte) 0, 500);
        assertEquals("lock", next());
        command.LightCtl((byte) 2, (byte) 1);
        List<McuStandIn.Request> got = mcu.received(2);
        assertRequest(got.get(0), 0xF3, 0, 1, 0x01, 0xF4, 0, 0x01, 0xF4, 0x80, 0x80);
        assertRequest(got.get(1), 0xF3, 0, 0, 0, 0, 0, 0, 0, 2, 1);
    }

    @Test
    public void controlsSendTheirCommandAndFunction() throws Exception {
        Runnable[] controls = {command::UsbHubReset, command::PowerKey, command::reset_mcu,
                command::GetDevState, command::AppDog, command::keytest, command::vl53l0_adjust,
                command::reset_mcu_io};
        for (Runnable control : controls) {
            control.run();
            Thread.sleep(200);
        }
        List<McuStandIn.Request> got = mcu.received(8);
        int[][] expected = {{0xF3, 1}, {0xF3, 8}, {0xF3, 4}, {0x32, 0}, {0xF3, 5}, {0xF3, 6}, {0xF3, 7}};
        for (int i = 0; i < expected.length; i++) {
            assertRequest(got.get(i), expected[i][0], expected[i][1]);
        }
        assertArrayEquals(new byte[]{(byte) 0xD0, 0, 0, 0, 1}, got.get(7).raw);
        assertEquals("reset", next());
        assertNull(events.poll());
    }

    @Test
    public void sendUserInfoTo485NeedsEightCardBytes() throws Exception {
        command.SendUserInfoTo485(new byte[]{1, 2, 3}, (byte) 2, (byte) 1);
        Thread.sleep(200);
        command.SendUserInfoTo485(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, (byte) 2, (byte) 1);
        List<McuStandIn.Request> got = mcu.received(2);
        assertEquals(1, got.size());
        assertRequest(got.get(0), 0x33, 1, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8);
    }

    @Test
    public void devTestsCountRepliesUntilStopped() throws Exception {
        String[] names = {"韦根测试", "485测试"};
        for (int type = 1; type <= 2; type++) {
            command.StartDevTest((byte) type);
            Thread.sleep(1200);
            command.StopDevTest();
            Thread.sleep(1500);
            List<McuStandIn.Request> got = mcu.received(0);
            assertRequest(got.get(got.size() - 1), 0xF4, 0);
            Thread.sleep(500);
            assertEquals(got.size(), mcu.received(0).size());
            assertTrue(command.GetTestInfo(), command.GetTestInfo().matches(names[type - 1] + ":成功[2-9],\t失败0"));
        }
        int sent = mcu.received(0).size();
        command.StartDevTest((byte) 3);
        List<McuStandIn.Request> got = mcu.received(sent + 1);
        assertRequest(got.get(got.size() - 1), 0xF4, 3);
    }

    @Test
    public void upgradeStateHoldsGuardedCommands() throws Exception {
        AuxProxy.setUpgradeState(1);
        command.GetVersion();
        assertNull(next());
        assertTrue(mcu.received(0).isEmpty());
        AuxProxy.setUpgradeState(0);
        command.GetVersion();
        assertEquals("ver " + McuStandIn.VERSION + " ", next());
    }

    @Test
    public void acquireWakeLockTakesAndReleasesAWakeLock() {
        receiver.acquireWakeLock();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }
}
