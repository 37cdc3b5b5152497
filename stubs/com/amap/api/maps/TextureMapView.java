// Stand-in for AMap (Gaode) SDK: the map view. A plain empty view that holds one AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final AMap map;

    public TextureMapView(Context context) {
        super(context);
        map = new AMap(this);
    }

    public AMap getMap() { return map; }

    /**
     * Empty here; the SDK view manages rendering in these.
     */
    public void onCreate(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { map.clear(); }
}
