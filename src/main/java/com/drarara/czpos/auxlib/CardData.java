/*
 * Process-wide static holders for card, PSAM and APDU data; NcCardLib reads psam and writes
 * psamSD.
 */
package com.drarara.czpos.auxlib;

public class CardData {
    // 0卡数据
    public static int card;
    // 0.卡序列号数据
    public static byte[] SNR;
    // 0.卡类型，用于高频
    public static byte SAK;
    // 0.PSAM卡数据
    public static int psamSD;
    // 0.PSAM卡序列号
    public static byte[] psam;
    //0.APDU返回数据
    public static byte[] apduResp;
    //0.扇区读取的数据
    public static byte[] sectorValue;
}
