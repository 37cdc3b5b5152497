/*
 * Abstract RecyclerView adapter base that adds Serializable, with a fixed serialVersionUID and no
 * members of its own.
 */
package com.obdalor.cn.UI.Shared;

import android.support.v7.widget.RecyclerView;

import java.io.Serializable;

public abstract class PopMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Serializable {
    private static final long serialVersionUID = -1826451882042163759L;
}
