/*
 * Builds command frames for an auxiliary device controller and hands them to AuxProxy for sending.
 * Most methods follow one pattern: create an AuxFrameMaker, set a command and function code, set a
 * payload, serialize it with a sequence number from useSendFrameSn, and send the bytes. Methods
 * from Relay through vl53l0_adjust return early while the proxy reports upgrade state 1. The test
 * and card methods after them make no such check. A self-test loop shares counters and a payload
 * buffer between StartDevTest, the reply handler DevTest and StopDevTest, and each reply schedules
 * the next round on a new thread.
 */
package com.drarara.czpos.auxlib;

import android.util.Log;

import com.drarara.czpos.auxlib.AuxProxy.SEND_COMMAND;
import com.drarara.czpos.auxlib.AuxProxy.SEND_FUNCTION;
import com.drarara.czpos.auxlib.bean.ConfigMcuParamSendBean;

/**
 * StartDevTest, DevTest and StopDevTest all read and write the same self-test fields, which are
 * declared after wg_test.
 */
public class AuxCommand {


    private static final String TAG = "AucCommand";

    private AuxProxy mAuxProxy;

    /**
     * Every method dereferences mAuxProxy, so the proxy passed here must be non-null.
     */
    public AuxCommand(AuxProxy auxProxy) {
        this.mAuxProxy = auxProxy;
    }

    /**
     * Both relay channels get the same delay, and only its low 16 bits are sent, high byte first.
     * Example: delay 3000 is 0x0BB8, so bytes 1-2 and 4-5 are 0x0B, 0xB8. Delay 70000 keeps only
     * 0x1170. Bytes 6 and 7 are fixed at 0x80; in LightCtl these two slots carry color and door
     * lamp.
     */
    public void Relay(byte CH0Open, byte CH1Open, int delay) {
        // Upgrade state 1 turns the command into a logged no-op, and nothing is queued to be sent
        // later.
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_LOCK);
        byte[] bbb = new byte[8];
        bbb[0] = CH0Open;
        bbb[1] = (byte) ((delay >> 8) & 0xff);
        bbb[2] = (byte) (delay & 0xff);

        bbb[3] = CH1Open;
        bbb[4] = (byte) ((delay >> 8) & 0xff);
        bbb[5] = (byte) (delay & 0xff);

        bbb[6] = (byte) 0x80;
        bbb[7] = (byte) 0x80;

        frameMaker.setPayload(bbb);
        // A sequence number is requested from the proxy for each frame at serialization time, just
        // before the bytes are sent.
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    /**
     * Uses the same command and function code as Relay, with both channel sections (bytes 0-5)
     * zeroed and color and doorlamp in bytes 6 and 7.
     */
    public void LightCtl(byte color, byte doorlamp) {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_LOCK);
        byte[] bbb = new byte[8];
        bbb[0] = 0;
        bbb[1] = 0;
        bbb[2] = 0;
        bbb[3] = 0;
        bbb[4] = 0;
        bbb[5] = 0;
        bbb[6] = color;
        bbb[7] = doorlamp;
        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void UsbHubReset() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        // Commands without arguments still set an explicit zero-length payload before toByte is
        // called.
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_HUBRESET);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void PowerKey() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        // Function code 8 is given as a literal, not as a SEND_FUNCTION constant.
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, 8);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void reset_mcu() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_MCU_RESET);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void reset_mcu_io() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        // These five bytes go to SendtoDev as they are, without AuxFrameMaker and without
        // requesting a sequence number.
        byte[] bbb = new byte[5];
        bbb[0] = (byte) 0xd0;
        bbb[1] = 0;
        bbb[2] = 0;
        bbb[3] = 0;
        bbb[4] = 1;
        mAuxProxy.SendtoDev(bbb);
    }

    public void GetDevState() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_STATUS, SEND_FUNCTION.FUN_DEVICE_STATE);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void ReadParameter() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_READ_PAR);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    /**
     * Fills a fixed 58-byte payload with single-byte settings at offsets 0-5, 12, 16 and 17, and
     * two-byte pairs at 6-7, 8-9, 10-11 and 14-15. Byte 13 is zero, device info starts at 18 and
     * managenum at 50.
     */
    public void SetParameter(ConfigMcuParamSendBean mConfigMcuParamBean) {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_SET_PAR);
        byte[] bbb = new byte[58];

        bbb[0] = mConfigMcuParamBean.getPicc_mode();
        bbb[1] = mConfigMcuParamBean.getPicc_dly();
        bbb[2] = mConfigMcuParamBean.getPsam_mode();
        bbb[3] = mConfigMcuParamBean.getWg_mode();
        bbb[4] = mConfigMcuParamBean.getUart485_con();
        bbb[5] = mConfigMcuParamBean.getUart485_dly();
        // Each pair getter must return at least two bytes, and only the first two are used.
        byte[] part = mConfigMcuParamBean.getDistance();
        bbb[6] = part[0];
        bbb[7] = part[1];

        part = mConfigMcuParamBean.getLaser();
        bbb[8] = part[0];
        bbb[9] = part[1];
        part = mConfigMcuParamBean.getSpiEventCon();
        bbb[10] = part[0];
        bbb[11] = part[1];
        bbb[12] = mConfigMcuParamBean.getSysid();
        bbb[13] = 0x00;
        part = mConfigMcuParamBean.getJdk_dly();
        bbb[14] = part[0];
        bbb[15] = part[1];
        bbb[16] = mConfigMcuParamBean.getOpen_mode();
        bbb[17] = mConfigMcuParamBean.getMc_fig();

        // deviceInfo is copied from offset 18 and followed by a zero byte. At most 31 bytes keeps
        // that terminator at 49 or earlier, before managenum. At 32 bytes the terminator sits at
        // 50 and managenum overwrites it. From 40 bytes the write reaches index 58 and throws
        // ArrayIndexOutOfBoundsException.
        byte[] deviceInfo = mConfigMcuParamBean.getDeviceInfo();
        for (int i = 0; i < deviceInfo.length; i++) {
            bbb[i + 18] = deviceInfo[i];
        }
        bbb[deviceInfo.length + 18] = 0;

        // managenum fills offsets 50-57, so it may hold at most 8 bytes. Unused tail bytes stay
        // zero.
        byte[] managenum = mConfigMcuParamBean.getManagenum();
        for (int i = 0; i < managenum.length; i++) {
            bbb[i + 50] = managenum[i];
        }

        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    /**
     * Command 0x11 with function 0x10100 is the frame that connectCard(int, int, int, ReadResult)
     * builds for channelType 1, operationCommand 1 and card 0: 0x10000 | 0x100 | 0. Here it goes
     * through SendtoDev with no callback and behind the upgrade check.
     */
    public void connectCard() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0x11, 0x10100);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void GetVersion() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_GET_VER);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }


    public void GetTime() {
        if (mAuxProxy.getUpgradeState() == 1) {
            Log.e(TAG, "Command Send Error,Upgradeing...");
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_GET_TIME);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    /**
     * The payload is the string's bytes in the platform default charset, so its length follows the
     * string. From here through vl53l0_adjust, an upgrade in progress skips the command without
     * logging.
     */
    public void SetTime(String data) {
        if (mAuxProxy.getUpgradeState() == 1) {
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_SET_TIME);
        frameMaker.setPayload(data.getBytes());
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    public void GetAlarm() {
        if (mAuxProxy.getUpgradeState() == 1) {
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_PARAMETER, SEND_FUNCTION.FUN_GET_ALARM);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    public void AppDog() {
        if (mAuxProxy.getUpgradeState() == 1) {
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_APP_DOG);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);

    }

    public void keytest() {
        if (mAuxProxy.getUpgradeState() == 1) {
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, SEND_FUNCTION.FUN_CTL_KEY_TEST);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    public void vl53l0_adjust() {
        if (mAuxProxy.getUpgradeState() == 1) {
            return;
        }
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        // Function 7 is a literal code, and the silent upgrade skip applies as above.
        frameMaker.setCommand(SEND_COMMAND.SEND_CONTROL, 7);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    /**
     * Builds a 10-byte payload: byte 0 cmd, byte 1 type, bytes 2-9 the first eight card-number
     * bytes. No upgrade check is made here.
     */
    public void SendUserInfoTo485(byte cardnum[], byte type, byte cmd) {

        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(SEND_COMMAND.SEND_485, SEND_FUNCTION.FUN_485_INFO);

        byte[] bbb = new byte[10];
        bbb[1] = type;
        bbb[0] = cmd;

        // A card number shorter than 8 bytes is logged and nothing is sent. Bytes past the eighth
        // are ignored.
        if (cardnum.length < 8) {
            Log.i(TAG, "SendUserInfoTo485  command   cardnum lenth err" + cardnum.length);
            return;
        } else {
            for (int i = 0; i < 8; i++) {
                bbb[i + 2] = cardnum[i];
            }
        }

        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }


    /**
     * The 4-byte payload is 0x01003003 plus the round counter, written high byte first. Example:
     * uart485packnum 2 gives 0x01003005, sent as 01 00 30 05. DevTest advances the counter, so
     * each round carries a different value.
     */
    public void wg_test() {
        Log.i(TAG, "wg_test  command   0x00F4   function   0x000001");
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0xF4, 1);
        byte[] bbb = new byte[4];
        int value = 0x01003003 + uart485packnum;
        bbb[0] = (byte) ((value >> 24) & 0xff);
        bbb[1] = (byte) ((value >> 16) & 0xff);
        bbb[2] = (byte) ((value >> 8) & 0xff);
        bbb[3] = (byte) (value & 0xff);
        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    /**
     * Holds the payload of the latest host 485 round. DevTest compares the echoed reply against
     * it, so its contents must stay unchanged until that reply is checked.
     */
    byte[] uart485buf = new byte[50];
    /**
     * Counts dev-test replies. StartDevTest resets it, and it seeds both the wg value and the 485
     * buffer pattern.
     */
    int uart485packnum = 0;
    /**
     * 1 runs wg_test, 2 uart485_Host_test and 3 uart485_Device_test. DevTest reschedules only
     * types 1 and 2.
     */
    int test_type = 0;
    /**
     * Nonzero while a test is running. StopDevTest clears it so replies stop starting new rounds.
     */
    int test_state = 0;
    /**
     * Success and failure tallies for the current run, reported by GetTestInfo and reset by
     * StartDevTest.
     */
    int succeed = 0;
    int error = 0;

    /**
     * Number of bytes sent and compared per 485 round. It must not exceed the 50 bytes of
     * uart485buf.
     */
    int rs485_test_max_len = 50;

    public void uart485_Host_test() {
        Log.i(TAG, "uart485_test  command   0x00F4   function   0x000002");
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0xF4, 2);


        // Fills the buffer with a counting pattern that starts at the round number and wraps at
        // 256. Example: uart485packnum 3 gives 3, 4, ..., 52, and 250 gives 250 to 255 then 0 to
        // 43.
        for (int i = 0; i < rs485_test_max_len; i++) {
            uart485buf[i] = (byte) ((uart485packnum + i) & 0xff);
        }

        // The shared buffer itself becomes the payload, and DevTest reads it later to check the
        // echo.
        frameMaker.setPayload(uart485buf);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    /**
     * Sends no payload and fills no buffer. DevTest never reschedules type 3, so one call starts
     * one exchange.
     */
    public void uart485_Device_test() {
        Log.i(TAG, "uart485_test  command   0x00F4   function   0x000003");
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0xF4, 3);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.SendtoDev(sendByte);
    }

    /**
     * Handles a reply passed in with its command code. For RCV_DEV_TEST it advances the round
     * counter, then counts success if recvbuf[9] is 1. Otherwise it needs recvbuf[2] above 50 and
     * the 50 bytes from offset 10 to match uart485buf. Afterwards, while a test runs, it schedules
     * the next round whatever the command was.
     */
    public void DevTest(int command, byte recvbuf[], int recvlen) {
        int i = 0;
        Log.i(TAG, "UpgradeRecv command:" + command + ",l=" + recvlen + ",uart485packnum" + uart485packnum);
        if (command == AuxProxy.RCV_COMMAND.RCV_DEV_TEST) {
            // The counter is bumped before the next round is built, so the next wg value and
            // buffer pattern differ from the ones just answered.
            uart485packnum++;

            // A status byte of 1 at offset 9 counts as success without comparing any data.
            if (recvbuf[1 + 8] == 1) {
                succeed++;

            } else {
                //判断接收到的buf与发送的buf是否一致
                i = 0;

                // The length byte is compared as a signed Java byte. Any value not above 50 counts
                // as an error without comparing data.
                if (recvbuf[2] > rs485_test_max_len) {

                    // The echoed data starts at offset 10. i reaches rs485_test_max_len only
                    // when all 50 bytes match, so a short reply or the first mismatch leaves i
                    // lower and counts as an error.
                    for (i = 0; i < rs485_test_max_len; i++) {
                        if (recvbuf.length <= (i + 10)) {
                            Log.i(TAG, "485test i " + i + "," + uart485buf[i] + ",recvbuf.len" + recvbuf.length);
                            break;
                        }
                        if (uart485buf[i] != recvbuf[i + 10]) {
                            Log.i(TAG, "uart485buf[i] != recvbuf[i + 10],i=" + i + "," + uart485buf[i] + ",recvbuf=" + recvbuf[i + 10] + ",recvbuf.len" + recvbuf.length);
                            break;
                        }

                    }

                    if (i >= rs485_test_max_len) {
                        succeed++;

                    } else {
                        error++;

                    }

                } else {
                    error++;

                }

                Log.i(TAG, "succeed:" + succeed + ",error:" + error + "l=" + recvbuf[2] + ",i" + i);

            }

        }
        // A stopped test returns here, so the reply is still counted but no new round starts.
        if (test_state == 0)
            return;

        // The next round is sent from a new thread after 300 ms, so this handler returns at once.
        // test_type is read after the sleep, and test_state is not checked again there.
        Thread trans = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                    if (test_type == 1) {
                        wg_test();

                    } else if (test_type == 2) {
                        uart485_Host_test();
                    }

                } catch (Exception e) {
                    // An interrupted sleep or a failure while sending is only logged, and this
                    // thread then sends no round.
                    Log.e(TAG, "UpgradeRecv Exception  " + e.toString());
                }
            }
        });
        trans.start();
    }

    /**
     * Resets the counters and marks the test running before the first round is sent, so DevTest
     * sees test_state 1 when the first reply arrives. Types other than 1-3 set the state but send
     * nothing.
     */
    public void StartDevTest(byte type) {
        test_type = type;
        test_state = 1;
        uart485packnum = 0;
        succeed = 0;
        error = 0;

        if (type == 1) {
            wg_test();
        } else if (type == 2) {
            uart485_Host_test();
        } else if (type == 3) {
            uart485_Device_test();
        }
    }

    /**
     * test_state is cleared first so a pending DevTest reply stops rescheduling. The stop frame
     * (0xF4, function 0) follows 1 s later on its own thread, after any round already in flight,
     * unless StartDevTest has begun a new test by then.
     */
    public void StopDevTest() {
        Log.i(TAG, "uart485_test stop   0x00F4   function   0x000000");
        test_state = 0;


        Thread trans = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if (test_state != 0) return;
                    AuxFrameMaker frameMaker = new AuxFrameMaker();
                    frameMaker.setCommand(0xF4, 0);
                    frameMaker.setPayload(new byte[0]);
                    byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
                    mAuxProxy.SendtoDev(sendByte);
                } catch (Exception e) {
                    Log.e(TAG, "StopDevTest Exception  " + e.toString());
                }
            }
        });
        trans.start();
    }

    /**
     * For types 1 and 2, returns a label followed by the success and failure counts, separated by
     * a tab. Type 3, or no test started, gives an empty string.
     */
    public String GetTestInfo() {
        String info = "";
        if (test_type == 1) {
            info = "韦根测试:成功" + succeed + ",\t失败" + error;
        } else if (test_type == 2) {
            info = "485测试:成功" + succeed + ",\t失败" + error;
        }
        return info;
    }

    /**
     * Uses the lowercase sendtoDev with a null callback, not SendtoDev, and makes no upgrade
     * check, like every card method below.
     */
    public void checkVersion() {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0x00000104, 0);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, null);
    }

    /**
     * Each of the five arguments is cut to its low byte, in the order module, slot, PPS, voltage,
     * receiveBaudrate. The function code is 0.
     */
    public void psam(int module, int slot, int PPS, int voltage, int receiveBaudrate, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        frameMaker.setCommand(0x00000002, 0);
        byte[] by = new byte[5];
        by[0] = (byte) module;
        by[1] = (byte) slot;
        by[2] = (byte) PPS;
        by[3] = (byte) voltage;
        by[4] = (byte) receiveBaudrate;
        frameMaker.setPayload(by);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void readSystemCard(int channelType, int operationCommand, int card, int cardType, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        // Packs channelType into bits 16 and up, operationCommand into bits 8-15 and card into
        // bits 0-7. Example: channelType 1, operationCommand 2, card 3 gives 0x010203. The fields
        // are OR-ed without masking, so an operationCommand or card above 255 spills into the
        // field above.
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000151, function);
        byte[] by = new byte[1];
        by[0] = (byte) cardType;
        frameMaker.setPayload(by);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void readSParameterCard(int channelType, int operationCommand, int card, byte[] dataRaw, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000152, function);
        // dataRaw is passed as the payload unchanged.
        frameMaker.setPayload(dataRaw);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    /**
     * Uses the same function packing as readSystemCard, but the reply callback is a FindCard
     * handed to sendtoFindCard.
     */
    public void alwaysCard(int channelType, int operationCommand, int card, int cardType, FindCard result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000141, function);
        frameMaker.setPayload(new byte[]{(byte) cardType});
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoFindCard(sendByte, result);
    }

    public void connectCard(int channelType, int operationCommand, int card, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000011, function);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void leavingCard(int channelType, int operationCommand, int card, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000012, function);
        frameMaker.setPayload(new byte[0]);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    /**
     * Builds a 14-byte payload: keyType, pasm, the password at 2-7, basicInformationBlock at 8,
     * identityInformation at 9 and four random bytes at 10-13.
     */
    public void readBasicCard(int channelType, int operationCommand, int card, byte keyType, int pasm, byte[] pasmPassword, int basicInformationBlock, int identityInformation, byte[] random, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();

        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000130, function);
        byte[] bbb = new byte[14];
        bbb[0] = keyType;
        bbb[1] = (byte) pasm;


        // The password may hold at most 6 bytes. A seventh byte lands at offset 8 and is
        // overwritten, 13 or more throw, and shorter ones leave zeros.
        System.arraycopy(pasmPassword, 0, bbb, 2, pasmPassword.length);


        bbb[8] = (byte) basicInformationBlock;
        bbb[9] = (byte) identityInformation;

        // random must hold at least 4 bytes, and only the first four are sent.
        System.arraycopy(random, 0, bbb, 10, 4);

        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    /**
     * Builds a 13-byte payload: cardType, walletType, the password at 2-7, walletHeader at 8 and
     * random at 9-12. As in readBasicCard, the password may hold at most 6 bytes and random needs
     * at least 4.
     */
    public void readWalletCard(int channelType, int operationCommand, int card, byte cardType, int walletType, byte[] pasmPassword, int walletHeader, byte[] random, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();

        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000131, function);
        byte[] bbb = new byte[13];
        bbb[0] = cardType;
        bbb[1] = (byte) walletType;


        System.arraycopy(pasmPassword, 0, bbb, 2, pasmPassword.length);


        bbb[8] = (byte) walletHeader;

        System.arraycopy(random, 0, bbb, 9, 4);

        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void apdu(int channelType, int operationCommand, int card, byte[] apdu, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000013, function);
        // The APDU is copied into a new array of the same length before it becomes the payload, so
        // later writes to the caller's array do not reach this copy.
        byte[] bbb = new byte[apdu.length];
        System.arraycopy(apdu, 0, bbb, 0, apdu.length);
        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void halt(int channelType, int operationCommand, int card, byte state, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000018, function);
        byte[] bbb = new byte[1];
        // The single payload byte is the given state.
        bbb[0] = state;
        frameMaker.setPayload(bbb);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    /**
     * The m1 methods differ only in command code, 0x14 to 0x17, and pass the caller's array itself
     * as the payload.
     */
    public void m1Auth(int channelType, int operationCommand, int card, byte[] apdu, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000014, function);
        frameMaker.setPayload(apdu);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void m1Read(int channelType, int operationCommand, int card, byte[] apdu, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000015, function);
        frameMaker.setPayload(apdu);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void m1Write(int channelType, int operationCommand, int card, byte[] apdu, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000016, function);
        frameMaker.setPayload(apdu);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }

    public void m1Value(int channelType, int operationCommand, int card, byte[] apdu, ReadResult result) {
        AuxFrameMaker frameMaker = new AuxFrameMaker();
        int function = (channelType << 16) | (operationCommand << 8) | card;
        frameMaker.setCommand(0x00000017, function);
        frameMaker.setPayload(apdu);
        byte[] sendByte = frameMaker.toByte(mAuxProxy.useSendFrameSn());
        mAuxProxy.sendtoDev(sendByte, result);
    }
}
