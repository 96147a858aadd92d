/*
 * Callback for auxiliary-board replies: acknowledgements and failures tagged with a sub-command,
 * version text, upgrade progress, device parameters, reset and lock events. NcCardLib registers
 * its receiver with null here.
 */
package com.drarara.czpos.auxlib;

import com.drarara.czpos.auxlib.bean.ConfigMcuParamSendBean;

public interface IAuxMessageRespons {
    void GetCmdAck(int subCmd, String strVer);                 //AUX返回版本号

    void ExecuteAck(int subCmd);                               //AUX返回执行成功

    void ExecuteErrNAck(int subCmd, int errCode, String msg);  //AUX返回执行失败

    void ShowMcuVer(String strVer);          //AUX收到MCU版本号，更新顶栏

    void UpgradeMcu(int iProgress);         //更新MCU进度

    void SetDevParam();                         //AUX上报设备参数

    void ReadDevParam(ConfigMcuParamSendBean  configMcuParamSendBean);

    void ResetMcu();

    void ControlLock();
}
