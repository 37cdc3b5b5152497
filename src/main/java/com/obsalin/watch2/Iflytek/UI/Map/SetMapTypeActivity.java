/*
 * Lets the user pick one of two map types. Two check boxes and their surrounding rows act as a
 * single-choice pair whose state lives in mapType, and updateCheckedState redraws both boxes from
 * that value after every change. The saved type is read from the app's map model when the screen
 * opens. It is written back to the model only when the toolbar's complete icon is tapped, which
 * also closes the screen; leaving any other way keeps the old type.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 功能：设置地图类型（高德地图/百度地图）
 */

public class SetMapTypeActivity extends BaseActivity {
    private CheckBox aMapCheckBox;      //高德地图选中框
    private CheckBox baiduMapCheckBox;  //百度地图选中框
    /**
     * 0 checks the first box and 1 the second; updateCheckedState shows any other value the same
     * way as 0.
     */
    private int mapType = 0;            //地图类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_map_type);

        refreshUserInfo();
    }

    //初始化地图类型信息
    private void refreshUserInfo() {
        //设置标题
        setToolbarTitle(R.string.map);

        aMapCheckBox = (CheckBox) findViewById(R.id.cb_a_map);
        aMapCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the type and redrawing both boxes overrides the box's own toggle, so
                // tapping the already-checked box leaves it checked.
                mapType = 0;
                updateCheckedState();
            }
        });
        baiduMapCheckBox = (CheckBox) findViewById(R.id.cb_baidu_map);
        baiduMapCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 1;
                updateCheckedState();
            }
        });

        //显示右上角完成按钮
        ImageView ivComplete = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        ivComplete.setVisibility(View.VISIBLE);
        ivComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().getMapModel().setMapType(mapType);
                finish();
            }
        });

        ((RelativeLayout) findViewById(R.id.rl_a_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs the box's listener without toggling the box, so a tap anywhere
                // on the row takes the same path as a tap on the box.
                aMapCheckBox.callOnClick();
            }
        });
        ((RelativeLayout) findViewById(R.id.rl_baidu_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMapCheckBox.callOnClick();
            }
        });

        // The stored type is read after the listeners are set, then both boxes are synced to show
        // the initial choice.
        mapType = AppManager.getInstance().getMapModel().getMapType();
        updateCheckedState();
    }

    /**
     * 描述：根据当前地图类型选择框
     */
    private void updateCheckedState() {
        switch (mapType) {
            case 0:
                aMapCheckBox.setChecked(true);
                baiduMapCheckBox.setChecked(false);
                break;
            case 1:
                aMapCheckBox.setChecked(false);
                baiduMapCheckBox.setChecked(true);
                break;
            default:
                aMapCheckBox.setChecked(true);
                baiduMapCheckBox.setChecked(false);
                break;
        }
    }
}
