/*
 * Single-method callback that hands one ResultBean to a listener.
 */
package com.drarara.czpos.auxlib;

import com.drarara.czpos.auxlib.bean.ResultBean;

public interface ReadResult {

    void getData(ResultBean resultBean);
}
