/*
 * Plain holder for one detection result: a char card type, a serial byte array and two single-byte
 * values, filled and read only through its getters and setters.
 */
package com.drarara.czpos.auxlib.bean;

public class DetectInfo {
	private char CardType;
	/**
	 * Null until setSerialInfo is called; the getter returns the stored array itself.
	 */
	private byte[] SerialInfo;
	private byte CID;
	private byte Other;
	public char getCardType() {
		return CardType;
	}
	public void setCardType(char cardType) {
		CardType = cardType;
	}
	public byte[] getSerialInfo() {
		return SerialInfo;
	}
	public void setSerialInfo(byte[] serialInfo) {
		SerialInfo = serialInfo;
	}
	public byte getCID() {
		return CID;
	}
	public void setCID(byte cID) {
		CID = cID;
	}
	public byte getOther() {
		return Other;
	}
	public void setOther(byte other) {
		Other = other;
	}
}
