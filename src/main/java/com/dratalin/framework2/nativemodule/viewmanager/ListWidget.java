/*
 * A ListView widget named "list" whose rows are rendered from a script array. _set_datalist wraps
 * the array, refreshes the adapter and copies the array into the handle's "children" property.
 * reloadChildren reads that property back, so the handle must be set first. The adapter builds
 * each row by passing the array element to ViewManager.renderElement.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSArray;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class ListWidget extends ListView implements ViewManager.FlexWidget {
    public static final String widgetName = "list";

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

    public ListWidget(Context context) {
        super(context);
        //必须清除边框
        setDivider(new ColorDrawable(new Color("#00000000").colorValue()));
        //必须清除边框
        setDividerHeight(0);
        // The adapter field is initialized before the constructor body runs, so it is already
        // non-null here.
        setAdapter(dataAdapter);
    }

    public void clearLayoutParams(FlexLayout.LayoutParams lp) {
        // Sets flex to 1 on the params passed in, changing that object in place.
        lp.flex = 1;
    }

    private JSArray dataList = null;

    public void _set_datalist(JSValue data) {
        // A JSException from wrapping or notifying is printed and swallowed; if the wrap itself
        // failed, the previous list stays in place.
        try {
            dataList = new JSArray(data.valueRef(), data.getContext());
            dataAdapter.notifyDataSetChanged();
            //设置属性
            JSHandle.property("children", data);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从JSHandle的children属性重新加载列表数据
     */
    public void reloadChildren() {
        _set_datalist(JSHandle.property("children"));
    }

    public JSValue scrollToCell(JSValue options) {
        // Reads options.index, truncates it to an int and posts the scroll to the UI thread. The
        // context must be an Activity or the cast throws. The method always returns null.
        int index = options.toObject().property("index").toNumber().intValue();
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smoothScrollToPosition(index);
            }
        });
        return null;
    }

    private BaseAdapter dataAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            try {
                int result = 0;
                if (dataList != null) {
                    // A null list or a failure to read the length both count as an empty list.
                    result = dataList.length();
                }
                return result;
            } catch (JSException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (dataList == null) return null;
            // Each call renders a new view from the element and ignores convertView, so rows that
            // scroll away are rebuilt rather than recycled.
            final JSObject dataItem = dataList.get(position).toObject();
            return ViewManager.renderElement(parent.getContext(), dataItem);
        }
    };
}
