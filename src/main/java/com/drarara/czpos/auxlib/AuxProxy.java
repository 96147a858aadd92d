/*
 * Drives an auxiliary MCU over the /dev/ncap-misc character device through one shared singleton.
 * SendtoDev writes a frame and starts a watchdog thread, and ReceieveFromDev reads back up to 258
 * bytes. AuxResponseParser runs those reads on an AsyncTask and decodes each frame through
 * parserFrame. It then routes the command code to the IAuxMessageRespons set by SetEventResponce,
 * to the FindCard or ReadResult stored by the latest sendtoFindCard or sendtoDev, or to
 * AuxCommand. Card results are written into static fields of NcCardLib and CardData before the
 * callback fires. The static spidev_state ties sending and receiving together: a send is dropped
 * while it is SPIDEV_SENDOK, and only a receive or a watchdog timeout moves it on.
 */
package com.drarara.czpos.auxlib;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.drarara.czpos.auxlib.bean.ConfigMcuParamSendBean;
import com.drarara.czpos.auxlib.bean.ResultBean;
import com.drarara.czpos.auxlib.utils.MyLog;
import com.drarara.czpos.auxlib.utils.MyUtils;

import java.io.RandomAccessFile;

public class AuxProxy {

	/**
	 * States of the shared send/receive handshake; SendtoDev refuses to write only while the state
	 * is SPIDEV_SENDOK.
	 */
	static final int SPIDEV_IDLE 		= 0;
	static final int SPIDEV_SENDOK 		= SPIDEV_IDLE+1;
	static final int SPIDEV_RECVOK 		= SPIDEV_IDLE+2;
	static final int SPIDEV_RECVTIMEOUT	= SPIDEV_IDLE+3;
	private static final String TAG = AuxProxy.class.getSimpleName();
	private static AuxProxy _instance;
	/**
	 * Nonzero while an upgrade is in progress; the watchdog resets it to 0 when a reply times out.
	 */
	private static int spidev_upgrade = 0;
	private static int spidev_state = SPIDEV_IDLE; 
	/**
	 * Counts the watchdog's 10 ms polls since the last send; a value above 10 means the reply
	 * timed out.
	 */
	private static int spidev_tick  = 0;
	/**
	 * The most recently started watchdog; any older watchdog thread compares itself with this and
	 * exits.
	 */
	private static Thread spidev_watchdog;
	/**
	 * Sequence number handed to AuxFrameMaker.fromByte whenever a received frame is parsed.
	 */
	private static int mSendFrameSn = 0;
	private AuxCommand mAuxCommand;
	private RandomAccessFile mMiscFile;
	private String LED_IRF_DEV  = "/sys/class/leds/led:flash_irf/brightness";
	private String LED_RGB_DEV  = "/sys/class/leds/led:flash_rgb/brightness";
	private String NCAP_MISC_DEV = "/dev/ncap-misc";
	private IAuxMessageRespons mEventResponser;

	private byte[] data;

	private FindCard findCard;

	private ReadResult readResult;
	

    /**
     * ASCII text "255" and "0", the decimal form a sysfs LED brightness file accepts.
     */
    public final byte[] LIGHT_ON = {'2', '5', '5'};
    public final byte[] LIGHT_OFF = {'0'};
	/**
	 * Request command codes; the RCV_COMMAND codes below are the same values with bit 0x8000 set,
	 * so 0x0101 is answered by 0x8101.
	 */
	public class SEND_COMMAND {
		/*发送命令定义*/     
		static final int SEND_PARAMETER = 0x01;           //设备参数读写
		static final int SEND_STATUS    = 0x32;           //设备状态切换
		static final int SEND_485       = 0x33;           //485指令
		static final int SEND_CONTROL   = 0xF3;	          //控制指令
		
		static final int UPGRADE_START    = 0x0101;       //升级起始
		static final int UPGRADE_TRANSFER = 0x0102;       //数据传输
		static final int UPGRADE_OVER     = 0x0103;       //升级结束  
	};

	/**
	 * Function codes only mean something together with a command: 0x00 is FUN_CTL_LOCK,
	 * FUN_DEVICE_STATE and FUN_UPGRADE_IAP alike, so the parser always checks the command first.
	 */
	public class SEND_FUNCTION {
		/*SEND_PARAMETER: 设备参数读写*/
		static final int FUN_READ_PAR = 0xF0;     //读卡器参数
		static final int FUN_SET_PAR  = 0xF1;     //设置卡器参数
		static final int FUN_GET_REPORT = 0xF2;
		static final int FUN_SET_REPORT = 0xF3;
		static final int FUN_GET_VER  = 0xFA;     //读程序版本
		
		static final int FUN_GET_TIME = 0xFB;     //读设备当前时间
		static final int FUN_SET_TIME = 0xFC;     //设置设备时间
		static final int FUN_GET_ALARM= 0xFD;     //读设备闹钟设置
		static final int FUN_SET_ALARM= 0xFE;     //设置设备闹钟
		/*SEND_CONTROL: 控制指令*/
		static final int FUN_CTL_LOCK = 0x00;    //发送控制锁定指令
		static final int FUN_CTL_HUBRESET = 0x01; //发送重启HUB控制指令
		static final int FUN_CTL_ENTER_TEST = 0x02;//进入产测模式
		static final int FUN_CTL_OVER_TEST = 0x03;       //退出产测模式
		static final int FUN_CTL_MCU_RESET = 0x04;       //重启MCU
    	static final int FUN_CTL_APP_DOG   = 0x05;       //APP "喂狗"
    	static final int FUN_CTL_KEY_TEST  = 0x06;       //切换按键测试模式
		/*SEND_STATUS / SEND_485*/
		static final int FUN_DEVICE_STATE = 0x00;         //发送4*1字节状态0xff，表示升级进入bootloader
		static final int FUN_485_INFO  = 0x01;            //发送数据到485
		static final int FUN_485_ERR   = 0x02;            //升级过程的非法操作
		static final int FUN_485_OPEN_STATE = 0x03;       //本设备状态正常
		static final int FUN_485_PASS  = 0x04;            //透传485数据到服务器
		/*SEND_UPGRADE: 升级*/
		static final int FUN_UPGRADE_IAP  = 0x00;
		static final int FUN_UPGRADE_APP  = 0x01;
	};

	public class RCV_COMMAND {
		/*接收命令定义*/  
		static final int RCV_PARAMETER   = 0x8001; //设备参数读写
		static final int RCV_STATUS      = 0x8032;           //设备状态切换
		static final int RCV_485         = 0x8033;           //485指令
		static final int RCV_CONTROL     = 0x80F3;           //控制指令
		static final int RCV_UPGRADE_START    = 0x8101;  //*0x0101 升级起始
		static final int RCV_UPGRADE_TRANSFER = 0x8102;  //*0x0102 数据传输
		static final int RCV_UPGRADE_OVER     = 0x8103;  //*0x0103 升级结束   
		static final int RCV_DEV_TEST    = 0x80F4;           //产品内部测试
	};
	
	private final int RCV_CHECK_VERSION   = 0x8104;	  //MCU版本检查
 
	//非接触卡命令
	private final int RCV_CONNECT_CARD   = 0x8011;    //连接感应卡
	private final int RCV_LEAVING_CARD   = 0x8012;    //感应卡离开
	private final int RCV_HALT_CARD      = 0x8018;    //感应卡HALT
	private final int RCV_ALWAYS_CARD    = 0x8141;    //感应卡 始终处理器寻卡功能
	private final int RCV_APDU           = 0x8013;    //感应卡APDU
	private final int RCV_PSAM           = 0x8002;    //PSAM模块配置
	private final int RCV_M1AUTH         = 0x8014;    //M1卡密钥认证
	private final int RCV_M1READ         = 0x8015;    //M1卡读数据块
	private final int RCV_M1WRITE        = 0x8016;    //M1卡写数据块
	private final int RCV_M1VALUE        = 0x8017;    //M1卡操作数据块
	
	/**
	 * One decoded frame: command and function code from AuxFrameMaker, the payload as uppercase
	 * hex text for logging, and the raw payload bytes the parser indexes into.
	 */
	public class AuxEntity {
		private int   mCommand;
		private int   mFunctionCode;
		private String   mPayloadString;
		public byte[]    mPayload;
		public AuxEntity( int command, int funCode, String payStr, byte[] payload ) {
			mCommand       = command;
			mFunctionCode  = funCode;
			mPayloadString = payStr;
			mPayload       = payload;
		}
		public int getCommand() {
			return mCommand;
		}
		public void setCommand(int command) {
			this.mCommand = command;
		}
		public int getFunctionCode() {
			return mFunctionCode;
		}
		public void setFunctionCode(int functionCode) {
			this.mFunctionCode = functionCode;
		}
		public String getPayloadString() {
			return mPayloadString;
		}
		public void setPayloadString(String payloadString) {
			this.mPayloadString = payloadString;
		}
		
		
	}
	
	/**
	 * Closes the device file when the object is collected; a close failure is only logged, so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			mMiscFile.close();
		} catch ( Exception e ) {
			Log.e(TAG, e.getMessage());
		}
		super.finalize();
	}

	/**
	 * If the device cannot be opened, the constructor returns before creating AuxCommand, so
	 * Command() yields null and SendtoDev logs instead of writing.
	 */
	private AuxProxy() {
		try {
			mMiscFile = new RandomAccessFile( NCAP_MISC_DEV, "rw");
		} catch ( Exception e ) {
			Log.e(TAG, "AuxProxy  Exception  " + e.toString());
			Log.e(TAG, "文件没有权限，打开失败");
			return;
		}
		mAuxCommand = new AuxCommand(this);
	}

	/**
	 * Created on the first call and then reused; because the instance is kept, a failed device
	 * open is not retried.
	 */
	public static AuxProxy getinstance() {
		if (_instance == null) {
			_instance = new AuxProxy(); // 新建
		}
		return _instance;
	}

	public static int getUpgradeState() {
		return spidev_upgrade;
	}

	public static void setUpgradeState(int spidev_upgrade) {
		AuxProxy.spidev_upgrade = spidev_upgrade;
	}

	public static int getSendFrameSn() {
		return mSendFrameSn;
	}

	/**
	 * Increments before returning, so the first call returns 1 and getSendFrameSn then also
	 * reports 1.
	 */
	public static int useSendFrameSn() {
		mSendFrameSn ++;
		return mSendFrameSn;
	}

	public AuxCommand Command() {
		return mAuxCommand;
	}
	
	@SuppressLint("StaticFieldLeak")
	public boolean AuxResponseParser() {
		AsyncTask<IAuxMessageRespons, Integer, Integer> task = new AsyncTask<IAuxMessageRespons, Integer, Integer>() {
			@Override
			protected Integer doInBackground(IAuxMessageRespons... params) { 
				
				byte[] rcvByte;
				int    rcvlen;
				// At most ten full 258-byte reads in a row; a shorter read is still parsed and
				// then ends the loop.
				int 	readsLeft = 10;
				while ( readsLeft > 0) {
					rcvByte = AuxProxy.getinstance().ReceieveFromDev();
					// Byte 257 is the flag ReceieveFromDev sets, 1 after a full read and 0
					// otherwise.
					if(rcvByte[257]==0x00) {// 是否有数据
						readsLeft=0;
					}else {
						readsLeft --;
					}
					
						// Frame length is bytes 1 and 2, high byte first, each taken unsigned.
						rcvlen = ((rcvByte[1] <<8) & 0xff00) | (rcvByte[2] & 0xff);
						// Logs the frame through the length byte count plus one; the helper
						// returns null when that count exceeds 256.
						NcCardLib.getInstance().Log(2, "Receive:" + byteArrayToHexStr(rcvByte, rcvlen+1));
						AuxEntity rcvFrameEntity = AuxProxy.getinstance().parserFrame( rcvByte );
						// 处理接收帧
						if ( rcvFrameEntity==null ) return 0;
						// The payload is kept in a field because every card case below reads it as
						// data.
						data = rcvFrameEntity.mPayload;

						NcCardLib.getInstance().Log(2, "Command  "+Integer.toHexString(rcvFrameEntity.getCommand()));
						NcCardLib.getInstance().Log(2, "FunctionCode  "+Integer.toHexString(rcvFrameEntity.getFunctionCode()));
						NcCardLib.getInstance().Log(2, "Payload  "+rcvFrameEntity.getPayloadString());
					
						switch ( rcvFrameEntity.mCommand ) {
						case RCV_COMMAND.RCV_PARAMETER: {
							if ( rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_READ_PAR ) {
							    ConfigMcuParamSendBean mMcupar=new ConfigMcuParamSendBean();
							    // Byte 10 is the reply status; only 0 builds the parameter bean
							    // and notifies the responder, any other value is silently ignored.
							    if(rcvByte[10]==0) {     
								    // One two-byte buffer is read into for distance, laser,
								    // spiEventCon and jdk_dly; each setter gets its own copy.
								    byte[] pair=new byte[2];  		
								    mMcupar.setPicc_mode(rcvByte[11]);
								    mMcupar.setPicc_dly(rcvByte[12]);
								    mMcupar.setPsam_mode(rcvByte[13]);
								    mMcupar.setWg_mode(rcvByte[14]);
								    mMcupar.setUart485_con(rcvByte[15]);
								    mMcupar.setUart485_dly(rcvByte[16]);
								    System.arraycopy(rcvByte,17, pair,0, 2);
								    mMcupar.setDistance(pair.clone());
								    System.arraycopy(rcvByte, 19, pair,0, 2);
								    mMcupar.setLaser(pair.clone());
								    System.arraycopy(rcvByte, 21, pair,0, 2);
								    mMcupar.setSpiEventCon(pair.clone());
								    // Offset 24 is skipped; sysid comes from 23 and the door delay
								    // pair from 25 and 26.
								    mMcupar.setSysid(rcvByte[23]);
								    System.arraycopy(rcvByte, 25, pair,0, 2);// 开门延时
								    mMcupar.setJdk_dly(pair.clone());
								    mMcupar.setOpen_mode(rcvByte[27]);
								    mMcupar.setMc_fig(rcvByte[28]);
							
								    // Device info fills offsets 29 to 60 and the management number
								    // 61 to 68, the last parameter byte read.
								    byte[] deviceInfo=new byte[32];
								    for(int i=0;i<32;i++){
								    	deviceInfo[i]=rcvByte[29+i];
								    }
								    mMcupar.setDeviceInfo(deviceInfo);
								    
								    byte[] managenum= new byte[8];
								    for(int i=0;i<8;i++){
								    	managenum[i]=rcvByte[61+i];
								    }
								    mMcupar.setManagenum(managenum);
								    mEventResponser.ReadDevParam(mMcupar);
								}
							
							
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_SET_PAR){                   
							    MyLog.PrintLog(TAG, "设置参数应答");			
								mEventResponser.SetDevParam();
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_GET_VER){//读程序版本
								MyLog.PrintLog(TAG, "读写参数应答、读设备程序版本应答");			
								int          m    = 0;
							    // The scan finds the first zero byte from offset 11; the copy
							    // takes those m bytes of text, followed by one trailing space (0x20).
							    for( m=0; m<(rcvByte.length-13); m++ ) {
							    	if (rcvByte[11+m] == 0) break;
							    }
							    // Example: bytes 'V','1','2',0 from offset 11 give m = 3, so the
							    // array holds 4 bytes and the responder gets "V12 ". The scan
							    // stops after 245 bytes, reaching at most index 255.
							    byte[] rcvBytecontent = new byte[m + 1];
							    for ( m=0; m<rcvBytecontent.length-1; m++ ) {
							    	rcvBytecontent[m] = rcvByte[11+m];
							    }
							    rcvBytecontent[rcvBytecontent.length-1] = (byte)0x20;			    
								mEventResponser.ShowMcuVer(new String(rcvBytecontent));
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_GET_TIME){//读设备当前时间
								int          m = 0;
							    int          h = 0;
								// Scanning starts at m = 1, so the byte at offset 11 is always
								// kept even if it is zero; unlike the version reply, no trailing
								// space is added.
								for( m=1; m<(rcvByte.length-13); m++ ) {
							    	if (rcvByte[11+m] == 0) break;
							    }
							    byte[] rcvBytecontent = new byte[m];
							    for ( h=0; h<rcvBytecontent.length; h++ ) {
							    	rcvBytecontent[h] = rcvByte[11+h];
							    }		    
								// 8389115 is 0x8001FB in hex: the RCV_PARAMETER value followed by
								// the FUN_GET_TIME byte; the alarm and set-time codes below are
								// built the same way.
								mEventResponser.GetCmdAck(8389115, new String(rcvBytecontent));
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_GET_ALARM){//读设备闹钟设置	
								int          m = 0;
								int          h = 0;
								for( m=1; m<(rcvByte.length-13); m++ ) {
							    	if (rcvByte[11+m] == 0) break;
							    }
							    byte[] rcvBytecontent = new byte[m];
							    for ( h=0; h<rcvBytecontent.length; h++ ) {
							    	rcvBytecontent[h] = rcvByte[11+h];
							    }		    
								mEventResponser.GetCmdAck(8389117, new String(rcvBytecontent));
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_SET_ALARM){
								// Byte 10 is the status; on failure byte 11 is passed on as the
								// error code with an empty message.
								if(rcvByte[10]==0) {
								    mEventResponser.ExecuteAck(8389118);
								}
								else { //错误
									mEventResponser.ExecuteErrNAck(8389118, rcvByte[11], "");
								}								
							}else if(rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_SET_TIME){               		            
							    if(rcvByte[10]==0) {
									mEventResponser.ExecuteAck(8389116);
								}
								else { //错误
									mEventResponser.ExecuteErrNAck(8389116, rcvByte[11], "");
								}		
							}

							break;
						}
						case RCV_PSAM:{
							NcCardLib.resultBean = new ResultBean(false);
							// Here a nonzero first byte counts as success, the reverse of the card
							// cases below.
							if (data[0] != 0x00){
								NcCardLib.resultBean.setSuccess(true);
								CardData.psam = MyUtils.split(1,6,data);
							}
							NcCardLib.getInstance().Log(1, "psam模块配置： "+byteArrayToHexStr(data));
							NcCardLib.type = 21;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_CONNECT_CARD:{
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
								// The last payload byte picks the card type: 0x08 gives 0, 0x20
								// gives 1, 0x28 gives 2, and any other value gives -1.
								if ((data[data.length-1] & 0xff)==0x08){
									NcCardLib.resultBean.setCard(0);
								}else if ((data[data.length-1] & 0xff)==0x20){
									NcCardLib.resultBean.setCard(1);
								}else if ((data[data.length-1] & 0xff)==0x28){
									NcCardLib.resultBean.setCard(2);
								}else {
									NcCardLib.resultBean.setCard(-1);
								}
								CardData.card = NcCardLib.resultBean.getCard();
								int len = 0;
								// Byte 11 is treated as the serial length and capped at 10, so
								// 0x0C gives 10.
								if (data[11]>10){
									len = 10;
								}else len = data[11];
								CardData.SNR = MyUtils.split(1,len,data);
								
							}
							NcCardLib.getInstance().Log(1, "连接非接触卡： "+byteArrayToHexStr(data));
							NcCardLib.type = 4;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_LEAVING_CARD:{
							NcCardLib.resultBean = new ResultBean(false);
							// A card counts as gone only when the first byte is 0x01.
							if (data[0] == 0x01){
								NcCardLib.resultBean.setSuccess(true);
								int len = 0;
								if (data[11]>10){
									len = 10;
								}else len = data[11];
								CardData.SNR = MyUtils.split(1,len,data);
							}
							NcCardLib.getInstance().Log(1, "检测非接触卡片离开： "+byteArrayToHexStr(data));
							NcCardLib.type = 5;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						
						case RCV_APDU:{// 透传指令
							NcCardLib.resultBean = new ResultBean(false);
							int resLen = data.length;
							if (resLen >= 3){
								// 校验 SW
								int sw = (data[resLen - 2] << 8) & 0xff00 | (data[resLen - 1]);
								if (sw == 0x9000){
									NcCardLib.resultBean.setSuccess(true);
								}
								// The response drops the first status byte and the two status-word
								// bytes; a 5-byte payload 00 AA BB 90 00 leaves AA BB. Payloads
								// under 3 bytes leave apduResp unchanged.
								CardData.apduResp = new byte[resLen - 3];
								System.arraycopy(data, 1, CardData.apduResp, 0, (resLen - 3));
							}
							
							NcCardLib.getInstance().Log(1, "apdu： "+byteArrayToHexStr(data));
							NcCardLib.type = 20;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_M1AUTH:{// 校验M1密钥
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
							} 
							NcCardLib.getInstance().Log(1, "M1 AUTH： "+byteArrayToHexStr(data));
							NcCardLib.type = 22;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_M1READ:{// 读block
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
								// A block read returns 16 bytes after the status byte.
								CardData.sectorValue = new byte[16];
								
								// If the payload is shorter than 17 bytes the copy throws before
								// writing, leaving sectorValue as 16 zero bytes while the result
								// still reports success.
								try{
									System.arraycopy(data, 1, CardData.sectorValue, 0, 16);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							NcCardLib.getInstance().Log(1, "M1 READ： "+byteArrayToHexStr(data));
							NcCardLib.type = 23;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_M1WRITE:{
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
							} 
							NcCardLib.getInstance().Log(1, "M1 WRITE： "+byteArrayToHexStr(data));
							NcCardLib.type = 25;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_M1VALUE:{
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
							} 
							NcCardLib.getInstance().Log(1, "M1 VALUE： "+byteArrayToHexStr(data));
							NcCardLib.type = 26;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_HALT_CARD:{
							NcCardLib.resultBean = new ResultBean(false);
							if (data[0] == 0x00){
								NcCardLib.resultBean.setSuccess(true);
								if ((data[data.length-1] & 0xff)==0x08){
									NcCardLib.resultBean.setCard(0);
								}else if ((data[data.length-1] & 0xff)==0x20){
									NcCardLib.resultBean.setCard(1);
								}else if ((data[data.length-1] & 0xff)==0x28){
									NcCardLib.resultBean.setCard(2);
								}else {
									NcCardLib.resultBean.setCard(-1);
								}
								// Same decoding as a card connect, plus the SAK from byte 12; the
								// result type is also 4.
								CardData.SAK = data[12];
								CardData.card = NcCardLib.resultBean.getCard();
								int len = 0;
								if (data[11]>10){
									len = 10;
								}else len = data[11];
								CardData.SNR = MyUtils.split(1,len,data);
								
							}
							NcCardLib.getInstance().Log(1, "HALT： "+byteArrayToHexStr(data));
							NcCardLib.type = 4;
							if (readResult != null) readResult.getData(NcCardLib.resultBean);
							break;
						}
						case RCV_COMMAND.RCV_CONTROL:{
							// Only lock and MCU reset are forwarded; any other control function
							// code is ignored.
							if (rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_CTL_LOCK) {
								mEventResponser.ControlLock();
							} else if (rcvFrameEntity.mFunctionCode == SEND_FUNCTION.FUN_CTL_MCU_RESET) {
								mEventResponser.ResetMcu();
							}
							break;
						}
						case RCV_COMMAND.RCV_DEV_TEST:{
							// The test handler gets the whole raw frame and its length, not the
							// parsed payload.
							mAuxCommand.DevTest(rcvFrameEntity.mCommand, rcvByte, rcvlen + 1);
							break;
						}
						case RCV_ALWAYS_CARD:{
							if (findCard != null){
								// A one-byte payload answers the search request itself: 0 means it
								// was accepted.
								if (data.length == 1){
									if (data[0]  == 0){
										findCard.result(true);
									}else {
										findCard.result(false);
									}
								}else{
									NcCardLib.getInstance().Log(1, "从处理器寻卡： "+byteArrayToHexStr(data));
									// A function code whose bits above 16 are all zero reports a
									// card arriving; any other reports it leaving.
									if (rcvFrameEntity.getFunctionCode() >>16 == 0){
										if ((data[2]  & 0xff) == 8){
											CardData.card = 0;
										}else if ((data[2]  & 0xff) == 32){
											CardData.card = 1;
										}else if ((data[2]  & 0xff) == 40){
											CardData.card = 2;
										}else
											CardData.card = -2;
										CardData.SNR = MyUtils.split(4,10,data);
										findCard.cardIn();
									}else{
										findCard.cardOut();
									}
										
								}
							}
							break;
						}
						}
					
				}
				return 0;
			}
		};
		// Starts the background read loop; the method returns before any frame has been read.
		task.execute(mEventResponser);
		return true;
	}

	public void SetEventResponce(IAuxMessageRespons eventResponser) {
		mEventResponser = eventResponser;
	}
	
	
	/**
	 * Each call blocks on one read of up to 258 bytes into a fresh buffer.
	 */
	public synchronized byte[] ReceieveFromDev( ) {
		byte[] rcvByte = new byte[258];
		int    len = 0;
		try {		
			len = mMiscFile.read(rcvByte);
			MyLog.PrintLog(TAG, "mMiscFile.read len="+len);
			// A full read overwrites its own last byte with the flag; a short read, or one that
			// throws, leaves the flag 0.
			if(len==258) 	rcvByte[257]=0x01;
			else     	    rcvByte[257]=0x00;
			// Set after any read that does not throw, short or not, which lets the watchdog stop
			// and SendtoDev write again.
			spidev_state    = SPIDEV_RECVOK;
		} catch (Exception e) {
		    Log.e(TAG,e.getMessage());	
		} 
		MyLog.PrintLog(TAG, "Receive:" + byteArrayToHexStr(rcvByte) );
		return rcvByte;
	}

    /**
     * The stored callback replaces the previous one even when SendtoDev drops this frame.
     */
    public void sendtoFindCard(byte[] sendByte, FindCard read){
    	this.findCard = read;
    	SendtoDev(sendByte);
    }


    /**
     * Card replies go to this ReadResult until another call replaces it.
     */
    public void sendtoDev(byte[] sendByte, final ReadResult readResult){
    	this.readResult = readResult;
    	SendtoDev(sendByte);
    	
    }

    
	/**
	 * Writes one frame unless a reply is still awaited, then starts a watchdog that ends the wait
	 * after about 100 ms.
	 */
	public synchronized  void SendtoDev(byte[] sendByte) {
		// 如果全局变量能确定串口不被其他线程打断
		// 立即判定如果非Idel状态则无须继续下去而直接返回
		NcCardLib.getInstance().Log(2, "发送:" + byteArrayToHexStr(sendByte));
		try {
			// While a reply is awaited the frame is dropped without any error or log beyond the
			// send line above.
			if (spidev_state==SPIDEV_SENDOK) {		// 注意这里未作原子性保护, 可能产生问题。
				return;
			} else if ( mMiscFile!=null ) {
				mMiscFile.write(sendByte);
				spidev_tick  = 0;
				spidev_state = SPIDEV_SENDOK;
				// Each accepted send starts its own watchdog thread. A watchdog still asleep from
				// the previous send ends when it wakes, as it is no longer spidev_watchdog.
				Thread  tick=new Thread(new Runnable() {
					public void run() {
						while (true){
							try {
							    if (spidev_watchdog != Thread.currentThread()) return;
							    // A receive ends the wait: the watchdog exits and leaves the state
							    // at SPIDEV_RECVOK.
							    if (spidev_state==SPIDEV_RECVOK){
							    	MyLog.PrintLog(TAG, "SPIDEV_RECVOK+");
							    	spidev_tick=0;
							        return;	
							    }							    	
							    spidev_tick++;
								// The tick starts at 0 and rises once per 10 ms sleep, so the
								// eleventh pass, about 100 ms after the send, sees 11 and times
								// out.
								if (spidev_tick > 10){
									MyLog.PrintLog(TAG, "SPIDEV_RECVTIMEOUT+"+spidev_upgrade);
									if (spidev_upgrade !=0) spidev_upgrade=0;//退出升级状态									
									spidev_state = SPIDEV_RECVTIMEOUT;
									return;
								}
								Thread.sleep(10);
							} catch ( Exception e ) {
								Log.e(TAG, "UpgradeRecv Exception  "+e.toString());
								return;
							} 
						}
					}
				});
				// Assigned before start so the new thread passes its own check on its first pass.
				spidev_watchdog = tick;
				tick.start();
									
			} else {
				NcCardLib.getInstance().Log(1, "发送对象空了");
			}
		} catch (Exception e) {
			e.printStackTrace();
			NcCardLib.getInstance().Log(1,"33333");
		}
	}

	/**
	 * Any exception from AuxFrameMaker.fromByte is logged and turned into a null result, which
	 * stops AuxResponseParser.
	 */
	public AuxEntity parserFrame( byte[] frameByte) {
		AuxFrameMaker rcvFrame = null;
		try {
			rcvFrame = AuxFrameMaker.fromByte(frameByte, mSendFrameSn);
		} catch ( Exception e ) {
			Log.e(TAG, e.getMessage());
		}
		
		if (rcvFrame != null ) {
			return new AuxEntity(rcvFrame.mCommand, rcvFrame.mFunctionCode,
					byteArrayToHexStr(rcvFrame.mPayload), rcvFrame.mPayload);
		} else {
			return null;
		}
		
	}

	/**
	 * Each byte becomes two uppercase hex digits through a nibble lookup, so 0x3A gives "3A"; null
	 * input returns null.
	 */
	private static String byteArrayToHexStr(byte[] byteArray) {
		if (byteArray == null){
			return null;
		}
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[byteArray.length * 2];
		for (int j = 0; j < byteArray.length; j++) {
			int v = byteArray[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	private static String byteArrayToHexStr(byte[] byteArray, int len) {
		if (byteArray == null){
			return null;
		}
		// Limits the output to at most 256 bytes; a negative length also returns null.
		if (len > 256 ||len <0)
			return null;
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[len * 2];
		for (int j = 0; j < len; j++) {
			int v = byteArray[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
}
