/*
 * Holds a set of byte-valued configuration settings as a plain mutable bean: single-byte values
 * plus byte arrays that start zero-filled at fixed sizes. Getters and setters work directly on the
 * fields, so array getters hand out the bean's own arrays and array setters keep whatever
 * reference they are given.
 */
package com.drarara.czpos.auxlib.bean;

public class ConfigMcuParamSendBean {
	private byte picc_mode;
	private byte picc_dly;
	private byte psam_mode;
	private byte wg_mode;
	private byte uart485_con;
	private byte uart485_dly;
	/**
	 * Each array field starts at its declared size filled with zeros, but the setters accept an
	 * array of any length or null, so the size is not guaranteed after construction.
	 */
	private byte[] distance = new byte[2];
	private byte[] laser = new byte[2];
	private byte[] SpiEventCon = new byte[2];
	private byte sysid;
	private byte[] jdk_dly = new byte[2];
	private byte open_mode;
	private byte mc_fig;
	private byte[] DeviceInfo = new byte[32];
	private byte[] managenum = new byte[8];
	
	
	public byte getPicc_mode() {
		return picc_mode;
	}
	public void setPicc_mode(byte picc_mode) {
		this.picc_mode = picc_mode;
	}
	public byte getPicc_dly() {
		return picc_dly;
	}
	public void setPicc_dly(byte picc_dly) {
		this.picc_dly = picc_dly;
	}
	public byte getPsam_mode() {
		return psam_mode;
	}
	public void setPsam_mode(byte psam_mode) {
		this.psam_mode = psam_mode;
	}
	/**
	 * Returns the stored array, not a copy, so writing into the result changes this bean.
	 */
	public byte[] getDistance() {
		return distance;
	}
	/**
	 * Keeps the caller's array as is: no length check and no copy, so later changes by the caller
	 * show up here.
	 */
	public void setDistance(byte[] distance) {
		this.distance = distance;
	}
	public byte getWg_mode() {
		return wg_mode;
	}
	public void setWg_mode(byte wg_mode) {
		this.wg_mode = wg_mode;
	}
	public byte getUart485_con() {
		return uart485_con;
	}
	public void setUart485_con(byte uart485_con) {
		this.uart485_con = uart485_con;
	}
	public byte getUart485_dly() {
		return uart485_dly;
	}
	public void setUart485_dly(byte uart485_dly) {
		this.uart485_dly = uart485_dly;
	}
	public byte[] getLaser() {
		return laser;
	}
	public void setLaser(byte[] laser) {
		this.laser = laser;
	}
	public byte[] getSpiEventCon() {
		return SpiEventCon;
	}
	/**
	 * Assigns without this., which works because the parameter spiEventCon differs in case from
	 * the field SpiEventCon.
	 */
	public void setSpiEventCon(byte[] spiEventCon) {
		SpiEventCon = spiEventCon;
	}
	public byte getSysid() {
		return sysid;
	}
	public void setSysid(byte sysid) {
		this.sysid = sysid;
	}
	public byte[] getJdk_dly() {
		return jdk_dly;
	}
	public void setJdk_dly(byte[] jdk_dly) {
		this.jdk_dly = jdk_dly;
	}
	public byte getOpen_mode() {
		return open_mode;
	}
	public void setOpen_mode(byte open_mode) {
		this.open_mode = open_mode;
	}
	public byte getMc_fig() {
		return mc_fig;
	}
	public void setMc_fig(byte mc_fig) {
		this.mc_fig = mc_fig;
	}
	public byte[] getDeviceInfo() {
		return DeviceInfo;
	}
	public void setDeviceInfo(byte[] deviceInfo) {
		DeviceInfo = deviceInfo;
	}
	public byte[] getManagenum() {
		return managenum;
	}
	public void setManagenum(byte[] managenum) {
		this.managenum = managenum;
	}
	
	
	
	
	
}
