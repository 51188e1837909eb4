package com.dratalin.framework2.nativemodule.controllermanager;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.ImageUtil;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

/**
 * A bar or tab item from JS {title, image, selected_image, badge, touchHandle: {onclick}}. It is
 * registered under item.__native_id, so JS can send it _set_badge through sys.msgSend.
 */
public class BarItem {

    public interface OnPropertyChanged {
        void onPropertyChanged(String name, JSValue value);
    }

    public String image;
    public String selected_image;
    /**
     * Loaded images, cached by TabWidget for its selected and unselected states.
     */
    public Drawable _drawable;
    public Drawable _selected_drawable;

    private JSObject item;
    private String title;
    private OnPropertyChanged onPropertyChanged;

    public BarItem(JSObject item) {
        this.item = item;
        item.property("__native_id", ObjcCache.nativeID(this));
        title = string("title");
        image = string("image");
        selected_image = string("selected_image");
    }

    private String string(String name) {
        JSValue value = item.property(name);
        return value.isString() ? value.toString() : "";
    }

    public String getTitle() {
        return title;
    }

    /**
     * A string badge as is, a number as its integer (0 gives ""), anything else "".
     */
    public String getBadgeString() {
        JSValue badge = item.property("badge");
        if (badge.isString()) {
            return badge.toString();
        }
        if (badge.valueRef() instanceof Number) {
            int n = badge.toNumber().intValue();
            return n == 0 ? "" : "" + n;
        }
        return "";
    }

    public void setOnPropertyChanged(OnPropertyChanged onPropertyChanged) {
        this.onPropertyChanged = onPropertyChanged;
    }

    /**
     * Called from JS: sys.msgSend({reciever: item, method: '_set_badge', argv: badge}).
     */
    public void _set_badge(JSValue badge) {
        item.property("badge", badge);
        if (onPropertyChanged != null) {
            onPropertyChanged.onPropertyChanged("badge", badge);
        }
    }

    /**
     * Binds this item to a (possibly pooled) view. The tag marks the view's current item, so a
     * late image load for an earlier item is dropped.
     */
    public void setView(final BarItemView view) {
        view.setTag(this);
        view.getTitleView().setText(title);
        view.getTitleView().setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        view.getImageView().setImageDrawable(null);
        view.getImageView().setVisibility(image.isEmpty() ? View.GONE : View.VISIBLE);
        if (!image.isEmpty()) {
            ImageUtil.LoadImage(view.getContext(), image, (img, drawable) -> {
                if (view.getTag() == BarItem.this) {
                    view.getImageView().setImageDrawable(drawable);
                }
            });
        }
        view.setOnClickListener(v -> onClick());
    }

    private void onClick() {
        JSValue touchHandle = item.property("touchHandle");
        if (!touchHandle.isObject()) {
            return;
        }
        JSValue onclick = touchHandle.toObject().property("onclick");
        if (onclick.isObject()) {
            try {
                onclick.toObject().callAsFunction(item, new JSValue[]{item});
            } catch (JSException e) {
                Log.e("BarItem", "onclick failed", e);
            }
        }
    }
}
