/*
 * Builds outgoing frames and parses incoming ones for the auxiliary board. A frame is one header
 * byte, then a two-byte big-endian length that counts everything after the header, a two-byte
 * sequence number, a two-byte command, a three-byte function code, the payload and a two-byte CRC.
 * To send, call setCommand (which also sets the 0xaa header) and setPayload, then toByte. fromByte
 * checks the header, length and CRC of a received frame and rebuilds the command, function code
 * and payload.
 */
package com.drarara.czpos.auxlib;

import android.util.Log;

import com.drarara.czpos.auxlib.utils.Crc;

public class AuxFrameMaker {
    public byte mHeaderPrefix;
    public int mCommand;
    public int mFunctionCode;
    public byte [] mPayload;

    public void setCommand(int command,int func) {
        this.mHeaderPrefix = (byte) 0xaa;
        this.mCommand = command;
        this.mFunctionCode = func;
    }

    public void setPayload(byte[] payload) {
        this.mPayload = payload;
    }

    /**
     * setPayload must have been given a non-null array first, and only the low 16 bits of
     * sendFrameSn are written.
     */
    public byte[] toByte(int sendFrameSn) {
        int flen;

        // A 4-byte payload gives flen 15 and a 16-byte array, since the header byte is not counted
        // in flen.
        flen = mPayload.length+11;	//LEN(2B) + SEND_FRAME_SN (2B) + CMD (2B) + SUBCMD(3B) + CRC(2B)
        byte [] retByte = new byte[flen + 1];

        //填入包头
        retByte[0] = mHeaderPrefix;
        //长度
        retByte[1] = (byte)(flen >> 8 & 0xff);	//flen rang=0x000b~0xffff
        retByte[2] = (byte)(flen & 0xff);
        //sn
        retByte[3] = (byte)(sendFrameSn >> 8 & 0xff);
        retByte[4] = (byte)(sendFrameSn & 0xff);
        //cmd
        retByte[5] = (byte)(mCommand >> 8 & 0xff);
        retByte[6] = (byte)(mCommand & 0xff);
        //ext cmd
        retByte[7] = (byte)(mFunctionCode >> 16 & 0xff);
        retByte[8] = (byte)(mFunctionCode >> 8 & 0xff);
        retByte[9] = (byte)(mFunctionCode & 0xff);
        //payload
        for (int ii = 0;ii<mPayload.length;ii++){
            retByte[ii + 10] = mPayload[ii];
        }
        //crc
        int crc = Crc.do_crc(retByte,10+mPayload.length);

        // The CRC covers the header through the payload, the first 10 plus payload-length bytes,
        // and is stored big-endian right after them.
        retByte[10+mPayload.length] = (byte)(crc >> 8 & 0xff);
        retByte[11+mPayload.length] = (byte)(crc & 0xff);

        return retByte;
    }

    public static AuxFrameMaker fromByte(byte[] byteFrame,int expectSn){
        AuxFrameMaker frame_rcv = new AuxFrameMaker();
        int frameLen;
        //判断包头
        if((byteFrame[0] != 0x55)&&(byteFrame[0] != 0x5a)){
            throw new IllegalArgumentException("报头错误!");
        }
        //分析长度
        frameLen = ((0xff00&(byteFrame[1]<<8))+(0xff & byteFrame[2]));
        // A length below 11 or larger than the buffer is logged and returns null instead of
        // throwing, unlike a bad header.
        if(frameLen < 11 || frameLen + 1 > byteFrame.length){
            Log.e("AuxFrameMaker","报文长度错误! LEN="+frameLen);
            return null;
        }

        //校验CRC
        int crc1 = Crc.do_crc(byteFrame,frameLen+1);
        if(crc1 != 0){
            Log.e("AuxFrameMaker","CRC错误!");
            return null;
        }
        //取CMD
        int commandId = (0xff00 & (byteFrame[5]<<8))+(0xff & byteFrame[6]);
        //取func
        int functionId = (0xff0000 & (byteFrame[7]<<16))+(0xff00 & (byteFrame[8]<<8))+(0xff & byteFrame[9]);
        // setCommand resets the header to 0xaa, so the parsed object keeps 0xaa rather than the
        // received 0x55 or 0x5a.
        frame_rcv.setCommand(commandId,functionId);
        //取Payload
        byte[] payload = new byte[frameLen-11];
        for(int i=0;i<frameLen-11;i++){
            payload[i] = byteFrame[i+10];
        }
        frame_rcv.setPayload(payload);
        return  frame_rcv;
    }
}
