/*
 * Caches a list row's child views by id so repeated binds skip findViewById, and stores itself as
 * the row's tag so Adapter can recover it from a recycled view. The setters return the helper so
 * calls can be chained.
 */
package com.prilalio.cartools.adapter;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用 ViewHolder：缓存一行中按 id 找到的子 View，保存在行 View 的 tag 上
 */
public class AdapterHelper {

    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    AdapterHelper(View convertView) {
        mConvertView = convertView;
        // Adapter.getView relies on this tag when it casts convertView.getTag().
        convertView.setTag(this);
    }

    View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // A null lookup is also stored, but get then returns null again, so an id missing from
            // the row is searched for on every call.
            mViews.put(viewId, view);
        }
        return view;
    }

    public AdapterHelper setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public AdapterHelper setImageDrawable(int viewId, Drawable drawable) {
        ((ImageView) getView(viewId)).setImageDrawable(drawable);
        return this;
    }
}
