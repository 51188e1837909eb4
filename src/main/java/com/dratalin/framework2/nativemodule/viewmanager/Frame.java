/*
 * A FrameLayout widget for the view manager that stores its script-side handle and flex layout
 * parameters. On each layout pass it marks any FlexLayout children for a fresh layout, so their
 * sizes are recomputed after the parent's bounds change.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;

public class Frame extends FrameLayout implements ViewManager.FlexWidget {
    public static final String widgetName = "frame";

    /**
     * Returned as is through getJSHandle; it stays null until setJSHandle is called.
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
     * 在父视图更改layoutParams之后，调用这个函数设置触发子视图的大小重新计算
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //将父视图的layout事件传递给子视图
        int size = getChildCount();
        for (int i =0; i < size; i++) {
            View child = getChildAt(i);
            // isAssignableFrom matches FlexLayout and its subclasses; other children keep the
            // layout that super.onLayout gave them.
            if(FlexLayout.class.isAssignableFrom(child.getClass())) {
                //强制子视图布局
                child.forceLayout();
            }
        }
    }

    public Frame(Context context) {
        super(context);
    }
}
