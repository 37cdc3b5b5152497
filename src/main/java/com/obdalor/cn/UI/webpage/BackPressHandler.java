/*
 * Contract for screens that take back presses; false means handled.
 */
package com.obdalor.cn.UI.webpage;

public interface BackPressHandler {
    /**
     *  处理后退事件
     * @return false表示已处理，true表示需交由调用方继续处理
     */
    boolean handleBackPress();
}
