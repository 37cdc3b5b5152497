/*
 * Lets the user choose between the normal and satellite map type and saves the choice to the
 * shared map model held by AppManager. onCreate runs syncUserInfo, which wires the two check
 * boxes, their rows and the title-bar submit image, then loads the stored type. Clicks only change
 * mapType and redraw the boxes; nothing is stored until the submit image writes mapType and closes
 * the screen.
 */
package com.obdalor.cn.UI.Map;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

/**
 * 设置地图类型
 */
public class SetMapTypeActivity extends BaseActivity {
    /**
     * 0 selects the normal box and 1 the satellite box; updateCheckBoxes shows any other value as
     * normal.
     */
    private int mapType = 0;
    private CheckBox normalCheckBox;
    private CheckBox satelliteCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_map_type);
        syncUserInfo();
    }


    private void syncUserInfo() {
        setTitleResId(R.string.string_map_type_title);

        normalCheckBox = (CheckBox) findViewById(R.id.checkBoxMapTypeNormal);
        normalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 0;
                updateCheckBoxes();
            }
        });

        satelliteCheckBox = (CheckBox) findViewById(R.id.checkBoxMapTypeSatelite);
        satelliteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 1;
                updateCheckBoxes();
            }
        });

        ImageView submitImage = (ImageView) findViewById(R.id.imageBtnTitleBarSubmit);
        submitImage.setVisibility(View.VISIBLE);
        submitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this tap stores the choice; leaving the screen any other way discards it.
                AppManager.getInstance().getMapModel().setMapType(mapType);
                finish();
            }
        });

        RelativeLayout normalLayout = (RelativeLayout) findViewById(R.id.layoutMapTypeNormal);
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row runs the same listener as tapping its check box, so both paths set
                // mapType the same way.
                normalCheckBox.callOnClick();
            }
        });
        RelativeLayout satelliteLayout = (RelativeLayout) findViewById(R.id.layoutMapTypeSatelite);
        satelliteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satelliteCheckBox.callOnClick();
            }
        });

        // The stored type is read after the listeners are set, and updateCheckBoxes draws it
        // without storing anything.
        mapType = AppManager.getInstance().getMapModel().getMapType();
        updateCheckBoxes();
    }

    /**
     * Sets exactly one box as checked, which overrides the toggle a CheckBox applies on click, so
     * tapping an already checked box leaves it checked.
     */
    private void updateCheckBoxes() {
        switch(mapType) {
            case 1:
                normalCheckBox.setChecked(false);
                satelliteCheckBox.setChecked(true);
                break;
            default:
                normalCheckBox.setChecked(true);
                satelliteCheckBox.setChecked(false);
        }
    }
}
