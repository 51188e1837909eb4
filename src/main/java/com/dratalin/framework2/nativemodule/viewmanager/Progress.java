/*
 * A ProgressCircular widget named "progress" that lets scripts set its current and total values
 * and reapplies its gravity after each layout.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.Gravity;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.view.ProgressCircular;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class Progress extends ProgressCircular implements ViewManager.FlexWidget {
    public static final String widgetName = "progress";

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

    public void _set_title(JSValue title) {
    }

    /**
     * 布局后重新设置一次gravity，使其重新生效
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        int gravity = getGravity();
        // Clears the gravity and then sets the saved value back once the new bounds are in place.
        setGravity(Gravity.NO_GRAVITY);
        setGravity(gravity);
    }

    public void _set_currentprogress(JSValue progress) {
        // The value is truncated toward zero, so 42.9 becomes 42; how it relates to the total is
        // left to ProgressCircular.
        setCurrent(progress.toNumber().intValue());
    }

    public void _set_total(JSValue total) {
        // The total is also truncated to an int, so 99.5 becomes 99.
        setTotal(total.toNumber().intValue());
    }

    public Progress(Context context) {
        super(context);
    }
}
