/*
 * Declares an activity with no members; all behaviour comes from BaseActivity.
 */
package com.obdalor.cn.UI.Map;

import com.obdalor.cn.UI.Base.BaseActivity;

public class TrackActivity_G extends BaseActivity
{
}
