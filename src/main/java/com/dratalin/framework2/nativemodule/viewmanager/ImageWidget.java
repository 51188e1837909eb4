/*
 * A plain ImageView widget named "image" that only stores its script handle and flex layout
 * parameters and adds no script-settable properties of its own.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;

public class ImageWidget extends ImageView implements ViewManager.FlexWidget {
    public static final String widgetName = "image";

    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    /**
     * Null until setFlexLayoutParams is called.
     */
    private FlexLayout.LayoutParams flexLayoutParams;

    @Override
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    @Override
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    public ImageWidget(Context context) {
        super(context);
        // Writes a debug log line, tagged with the widget name, each time an instance is created.
        Log.d(widgetName, "ImageWidget");
    }
}
