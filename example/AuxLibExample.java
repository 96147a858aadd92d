import android.app.Application;
import android.content.IntentFilter;

import com.drarara.czpos.auxlib.AuxProxy;
import com.drarara.czpos.auxlib.CardData;
import com.drarara.czpos.auxlib.IAuxMessageRespons;
import com.drarara.czpos.auxlib.NcCardLib;
import com.drarara.czpos.auxlib.bean.ConfigMcuParamSendBean;
import com.drarara.czpos.auxlib.broadcastreceiver.KeyReceiver;
import com.drarara.czpos.auxlib.utils.MyUtils;
import com.ncap.misc.McuStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: finds a card, writes and reads an M1 block and asks the MCU for its version, against
 * the device stand-in in stubs/. Run: mvn -B test -Dtest=AuxLibExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AuxLibExample {
    @Test
    public void run() throws Exception {
        McuStandIn mcu = McuStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch version = new CountDownLatch(1);
        IAuxMessageRespons printer = new IAuxMessageRespons() {
            public void GetCmdAck(int subCmd, String text) { System.out.println("GetCmdAck " + subCmd + " " + text); }
            public void ExecuteAck(int subCmd) { System.out.println("ExecuteAck " + subCmd); }
            public void ExecuteErrNAck(int subCmd, int errCode, String msg) { System.out.println("ExecuteErrNAck " + subCmd + " " + errCode); }
            public void ShowMcuVer(String ver) { System.out.println("MCU version: " + ver); version.countDown(); }
            public void UpgradeMcu(int progress) { System.out.println("UpgradeMcu " + progress); }
            public void SetDevParam() { System.out.println("SetDevParam"); }
            public void ReadDevParam(ConfigMcuParamSendBean bean) { System.out.println("ReadDevParam"); }
            public void ResetMcu() { System.out.println("ResetMcu"); }
            public void ControlLock() { System.out.println("ControlLock"); }
        };
        // One receiver: it serves NcCardLib's blocking calls and the MCU replies alike.
        KeyReceiver receiver = new KeyReceiver(app, printer);
        app.registerReceiver(receiver, new IntentFilter("com.ncap.aux.KEY145DOWN"));
        try {
            NcCardLib lib = NcCardLib.getInstance();
            mcu.present(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, 0x08);
            System.out.println("findCard: " + lib.findCard() + ", UID " + MyUtils.bytes2HexStr1(CardData.SNR));
            System.out.println("m1SectorAuth(1): " + lib.m1SectorAuth(1, 0x60, CardData.SNR, McuStandIn.DEFAULT_KEY));
            byte[] block = "Hello, M1 card!!".getBytes();
            System.out.println("m1BlockWrite(4): " + lib.m1BlockWrite(4, block));
            System.out.println("m1BlockRead(4): " + lib.m1BlockRead(4) + ", " + new String(CardData.sectorValue));
            AuxProxy.getinstance().Command().GetVersion();
            version.await(3, TimeUnit.SECONDS);
        } finally {
            app.unregisterReceiver(receiver);
        }
    }
}
