/*
 * An image button exposed to scripts under the name "imagebutton". It holds its script handle and
 * flex layout parameters and lets scripts switch whether it is enabled.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class ImageButton extends android.widget.ImageButton implements ViewManager.FlexWidget {
    public static final String widgetName = "imagebutton";

    /**
     * The handle and the layout params are only stored here; nothing in this class reads them
     * except the getters.
     */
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

    /**
     * Any script value is accepted, and toBoolean decides whether the button ends up enabled or
     * disabled.
     */
    public void _set_enable(JSValue enable) {
        setEnabled(enable.toBoolean());
    }

    public ImageButton(Context context) {
        super(context);
    }
}
