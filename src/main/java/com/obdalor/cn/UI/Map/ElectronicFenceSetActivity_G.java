/*
 * An empty BaseActivity subclass that declares no members.
 */
package com.obdalor.cn.UI.Map;

import com.obdalor.cn.UI.Base.BaseActivity;

public class ElectronicFenceSetActivity_G extends BaseActivity {
}
