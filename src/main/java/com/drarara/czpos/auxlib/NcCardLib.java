/*
 * Blocking front end for card operations on the auxiliary board. Each card method clears the
 * static type and resultBean, sends one command through AuxProxy, then polls every 10 ms, up to
 * 110 times, until type equals that command's reply code and resultBean is set; a timeout counts
 * as failure. This class sets the two statics only in reset and on timeout, so the reply must be
 * stored there from outside. Because every call shares them, only one card call may run at a time.
 * The single instance comes from getInstance, and registerReceiver pairs with unregisterReceiver.
 */
package com.drarara.czpos.auxlib;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.drarara.czpos.auxlib.bean.ResultBean;
import com.drarara.czpos.auxlib.broadcastreceiver.KeyReceiver;
import com.drarara.czpos.auxlib.utils.ByteUtil;
import com.drarara.czpos.auxlib.utils.MyUtils;

public class NcCardLib {


    private String TAG = "NcCardLib";


    public static NcCardLib ncCardLib = new NcCardLib();

    /**
     * Reply code of the last answer, matched by each wait loop: 0x04 find and halt, 0x05 check,
     * 0x14 APDU, 0x15 PSAM, 0x16 auth, 0x17 read, 0x19 write, 0x1a value.
     */
    public static int type = 0;

    /**
     * Stays null until an answer arrives; on timeout the loop stores a failed bean, so the
     * isSuccess call after the loop has a bean to read.
     */
    public static ResultBean resultBean;

    public static NcCardLib getInstance() {
        return ncCardLib;
    }

    private NcCardLib() {
    }


    private KeyReceiver mKeyReceiver;

    /**
     * Passes a null IAuxMessageRespons, so the receiver gets no response callback from this path.
     */
    public void registerReceiver(Context context) {
        registerReceiverF961(context, 2, null);
    }

    /**
     * The receiver is registered only once. Later calls keep the first receiver and its context,
     * so unregister uses the context that registered it.
     */
    private void registerReceiverF961(Context context, long machine, IAuxMessageRespons iAuxMessageRespons) {
        Log(LogDebug, "开始注册广播......");
        if (mKeyReceiver == null) {
            ctx = context;
            mKeyReceiver = new KeyReceiver(context, iAuxMessageRespons);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ncap.aux.KEY145DOWN");
            // Only broadcasts with the com.ncap.aux.KEY145DOWN action reach the receiver.
            context.registerReceiver(mKeyReceiver, intentFilter);
        }
    }

    private Context ctx;

    /**
     * Clearing the field after unregistering makes a second call do nothing.
     */
    public void unregisterReceiver() {
        if (mKeyReceiver != null) {
            ctx.unregisterReceiver(mKeyReceiver);
            mKeyReceiver = null;
        }
    }

    private int LogDebug = 2;
    private int level;

    public void setLogLevel(int level) {
        this.level = level;

    }

    /**
     * Messages print only when index is at most level; level starts at 0, so the debug messages
     * (index 2) stay silent until setLogLevel(2) or higher.
     */
    public void Log(int index, String string) {
        if (index <= level) {
            Log.e(TAG, string);
        }
    }


    /**
     * 110 polls of 10 ms give each command about 1.1 s of sleep before it times out.
     */
    private final int maxLoopNum = 110;

    /**
     * Called before sending, so a stale answer from an earlier command cannot end the new wait,
     * and again after the result is read.
     */
    private void reset() {
        type = 0;
        resultBean = null;
    }

    //寻卡
    public int findCard() {
        // Returns 0 on success and -1 on failure or timeout, blocking the calling thread while it
        // waits.
        reset();
        AuxProxy.getinstance().Command().connectCard(1, 1, 0, null);
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x04 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            // On the last pass with no matching reply, a failed ResultBean is stored so the result
            // reads as -1.
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }

    //检测用户卡
    public int checkCard() {
        reset();
        // Waits for reply code 0x05 rather than the 0x04 used by findCard.
        AuxProxy.getinstance().Command().leavingCard(1, 1, 0, null);
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x05 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


    //停卡
    public int haltCard(int type) {
        reset();
        // The type argument is sent as a single byte.
        AuxProxy.getinstance().Command().halt(1, 1, 0, (byte) type, null);
        for (int i = 0; i < maxLoopNum; i++) {
            // The parameter hides the static field, hence NcCardLib.type; the wait uses the same
            // 0x04 reply code as findCard.
            if (NcCardLib.type == 0x04 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


    /*
    *apducommand 数据命令
     */
    public int apdu(int slot, byte[] apducommand) {
        reset();
        // slot goes as the first argument of the APDU command.
        AuxProxy.getinstance().Command().apdu(slot, 1, 0, apducommand, null);
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x14 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


    /*
    *apducommand 数据命令（十六进制字符串）
     */
    public int apdu(int slot, String apducommand) {
        // ByteUtil turns the hex text into bytes before the byte-array overload runs.
        return apdu(slot, ByteUtil.hexString2Bytes(apducommand));
    }


    //获取PSAM卡号
    public String getPsamCardNo() {
        // Returns an empty string when no PSAM serial is stored.
        if (CardData.psam == null) {
            return "";
        }
        return MyUtils.bytes2HexStr1(CardData.psam);
    }

    //上电PSAM卡
    public boolean psam(int count) {
        reset();
        // count goes as the first argument of the PSAM command; returns the success flag rather
        // than 0 or -1.
        AuxProxy.getinstance().Command().psam(count, 1, 0, 0 , 0, null);
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x15 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        boolean success = resultBean.isSuccess();
        reset();
        return success;
    }

    //上电psam卡
    public String resetPsam() {
        Log(LogDebug, "==PSAM上电开始==");
        // Tries counts 1 to 4 in turn and keeps the first that powers up in CardData.psamSD; if
        // all four fail, psamSD falls back to 1 and an empty string is returned.
        for (int count = 1; count < 5; count++) {
            if (psam(count)) {
                CardData.psamSD = count;
                Log(LogDebug, "==PSAM上电结束== 成功== count==" + count);
                return getPsamCardNo();
            }
        }
        Log(LogDebug, "==PSAM上电失败==");
        CardData.psamSD = 1;
        return "";
    }


    //验证扇区       需要密钥长度为6
    public int m1SectorAuth(int sector, int authType, byte[] snr, byte[] key) {
        reset();
        try {
            // Layout: byte 0 auth type, byte 1 sector, bytes 2 to 7 the key, bytes 8 to 17 the
            // serial, byte 18 its length; a 4-byte serial fills bytes 8 to 11 and sets byte 18 to
            // 4.
            byte[] req = new byte[19];
            req[0] = (byte) authType;
            req[1] = (byte) sector;//sector num
            // A key shorter than 6 bytes or a null snr throws here; the catch skips the send, so
            // the wait times out and -1 is returned.
            System.arraycopy(key, 0, req, 2, 6);
            int len = snr.length;
            // Serials longer than 10 bytes are cut to their first 10.
            if (len > 10) {
                len = 10;
            }
            System.arraycopy(snr, 0, req, 8, len);
            req[18] = (byte) len;
            AuxProxy.getinstance().Command().m1Auth(0, 1, 0, req, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x16 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }

    //读块
    public int m1BlockRead(int block) {
        reset();
        byte[] req = new byte[1];
        req[0] = (byte) block;
        // Sends only the block number and waits for reply code 0x17.
        AuxProxy.getinstance().Command().m1Read(0, 1, 0, req, null);
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x17 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


    //写块
    public int m1BlockWrite(int block, byte[] value) {
        reset();
        // Byte 0 is the block and bytes 1 to 16 the data; a shorter value leaves the rest zero,
        // and a longer one is cut at 16.
        byte[] req = new byte[17];
        req[0] = (byte) block;
        try {
            int len = value.length;
            if (len > 16) {
                len = 16;
            }
            System.arraycopy(value, 0, req, 1, len);
            // A null value throws before this send, so the wait ends in a timeout and -1.
            AuxProxy.getinstance().Command().m1Write(0, 1, 2, req, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x19 && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


    //对块赋值
    public int m1BlockValue(int cmd, int block, byte[] value, int tranBlock) {
        reset();
        try {
            // Byte 0 block, bytes 1 to 4 the value (cut or zero-padded to 4), byte 5 the transfer
            // block, byte 6 the operation code cmd.
            byte[] req = new byte[7];
            req[0] = (byte) block;
            int len = value.length;
            if (len > 4) {
                len = 4;
            }
            System.arraycopy(value, 0, req, 1, len);
            req[5] = (byte) tranBlock;
            req[6] = (byte) cmd;
            AuxProxy.getinstance().Command().m1Value(0, 1, 2, req, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < maxLoopNum; i++) {
            if (type == 0x1a && resultBean != null) {
                break;
            }
            SystemClock.sleep(10);
            if (i == (maxLoopNum - 1)) {
                resultBean = new ResultBean(false);
            }
        }
        int result = resultBean.isSuccess() ? 0 : -1;
        reset();
        return result;
    }


}
