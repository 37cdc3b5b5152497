package com.obdalor.cn.UI.WatchManager.preview;

import android.graphics.Point;

/**
 * Gives the size of the camera preview frames, read when a frame arrives.
 */
interface SizeProvider {
    Point getSize();
}
