/*
 * An ImageView widget named "img" that stores its script handle and flex layout parameters and
 * lets scripts choose how the image is scaled.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class ImgWidget extends ImageView implements ViewManager.FlexWidget {
    public static final String widgetName = "img";

    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    @Override
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    @Override
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    public ImgWidget(Context context) {
        super(context);
    }

    public void _set_scaletype(JSValue scaletype) {
        // Non-string values become an empty string, which falls to the default case and leaves the
        // scale type unchanged.
        String scaletypeStr = scaletype.isString() ? scaletype.toString() : "";
        // Matching ignores case, so "CenterCrop" and "centercrop" both select CENTER_CROP; only
        // these two names are recognized.
        switch (scaletypeStr.toLowerCase()) {
            case "centercrop":
                setScaleType(ScaleType.CENTER_CROP);
                break;
            case "centerinside":
                setScaleType(ScaleType.CENTER_INSIDE);
                break;
            // Unknown names keep whatever scale type the view already has.
            default:
        }
    }
}
