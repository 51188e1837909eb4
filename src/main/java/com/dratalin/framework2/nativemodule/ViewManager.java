/*
 * Maps each widget name to a constructor in a static table that is filled once when the class
 * loads. renderElement looks the name up, creates the view, registers it in ObjcCache and writes
 * its id back to the element. It then prepares the view's flex layout params, applies the
 * attributes by reflection and wires the onclick handler. Finally it recurses into the children
 * and adds each one with its own flex params. The layout parameters a child carries are the same
 * object its parent FlexLayout later reads.
 */
package com.dratalin.framework2.nativemodule;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dratalin.framework2.nativemodule.viewmanager.Button;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.framework2.nativemodule.viewmanager.Frame;
import com.dratalin.framework2.nativemodule.viewmanager.ImageButton;
import com.dratalin.framework2.nativemodule.viewmanager.ImageWidget;
import com.dratalin.framework2.nativemodule.viewmanager.ImgWidget;
import com.dratalin.framework2.nativemodule.viewmanager.Label;
import com.dratalin.framework2.nativemodule.viewmanager.ListWidget;
import com.dratalin.framework2.nativemodule.viewmanager.PagerWidget;
import com.dratalin.framework2.nativemodule.viewmanager.Progress;
import com.dratalin.framework2.nativemodule.viewmanager.TabWidget;
import com.dratalin.framework2.nativemodule.viewmanager.TextInput;
import com.dratalin.framework2.nativemodule.viewmanager.Web;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSArray;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.CSSAlign;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a JS element {name, attribute, touchHandle, children} into its widget.
 */
public class ViewManager {
    private static final String TAG = "ViewManager";

    /**
     * Every registered widget must implement this: renderElement casts each created view to it,
     * and parents read each child's params through it.
     */
    public interface FlexWidget {
        JSObject getJSHandle();

        void setJSHandle(JSObject JSHandle);

        FlexLayout.LayoutParams getFlexLayoutParams();

        void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams);
    }

    private interface Factory {
        View create(Context context);
    }

    /**
     * Keyed by each widget class's widgetName, so FlexLayout answers to "view"; a repeated name
     * would keep the last put.
     */
    private static final Map<String, Factory> widgets = new HashMap<>();

    static {
        widgets.put(Button.widgetName, Button::new);
        widgets.put(Frame.widgetName, Frame::new);
        widgets.put(ImageButton.widgetName, ImageButton::new);
        widgets.put(ImageWidget.widgetName, ImageWidget::new);
        widgets.put(ImgWidget.widgetName, ImgWidget::new);
        widgets.put(Label.widgetName, Label::new);
        widgets.put(ListWidget.widgetName, ListWidget::new);
        widgets.put(PagerWidget.widgetName, PagerWidget::new);
        widgets.put(Progress.widgetName, Progress::new);
        widgets.put(TabWidget.widgetName, TabWidget::new);
        widgets.put(TextInput.widgetName, TextInput::new);
        widgets.put(Web.widgetName, Web::new);
        widgets.put(FlexLayout.widgetName, FlexLayout::new);
    }

    /**
     * Builds the widget named by element.name, or answers null (logged) for an unknown name.
     * Attributes naming a FlexLayout.LayoutParams field set it; any other attribute k goes to the
     * widget's _set_k(JSValue). A bad attribute is logged and skipped.
     */
    public static View renderElement(Context context, final JSObject element) {
        String name = element.property("name").toString();
        Factory factory = widgets.get(name);
        if (factory == null) {
            Log.e(TAG, "unknown widget name: " + name);
            return null;
        }
        View view = factory.create(context);
        // A factory whose view does not implement FlexWidget fails here with a ClassCastException,
        // which this method does not catch.
        FlexWidget widget = (FlexWidget) view;
        widget.setJSHandle(element);
        // Writing the id back lets JS name this view as a receiver in sys.msgSend.
        element.property("__native_id", ObjcCache.nativeID(view));

        // A widget that created its own params keeps them; the others get WRAP_CONTENT on both
        // axes with zero flex and zero margin.
        FlexLayout.LayoutParams lp = widget.getFlexLayoutParams() != null
                ? widget.getFlexLayoutParams() : new FlexLayout.LayoutParams();
        try {
            // This optional hook runs before the attribute loop, so attributes override anything
            // it sets.
            view.getClass().getMethod("clearLayoutParams", FlexLayout.LayoutParams.class).invoke(view, lp);
        } catch (NoSuchMethodException e) {
            // most widgets keep the defaults
        } catch (Exception e) {
            Log.e(TAG, name + ".clearLayoutParams", e);
        }
        // The params are stored before the loop, and since lp is the same object, field writes in
        // the loop land in the widget's params.
        widget.setFlexLayoutParams(lp);

        JSValue attribute = element.property("attribute");
        if (attribute.isObject()) {
            JSObject attributes = attribute.toObject();
            for (String key : attributes.propertyNames()) {
                JSValue value = attributes.property(key);
                try {
                    // Public fields count, inherited ones included, so an attribute such as width:
                    // 100 sets lp.width to 100 pixels.
                    Field field = layoutField(key);
                    if (field != null) {
                        setLayoutField(lp, field, value);
                    } else {
                        // For example, the key flexdirection on a "view" element calls
                        // FlexLayout._set_flexdirection.
                        view.getClass().getMethod("_set_" + key, JSValue.class).invoke(view, value);
                    }
                } catch (InvocationTargetException e) {
                    Log.e(TAG, name + " attribute " + key + " = " + value, e.getCause());
                } catch (Exception e) {
                    Log.e(TAG, name + " attribute " + key + " = " + value, e);
                }
            }
        }

        JSValue touchHandle = element.property("touchHandle");
        // This accepts either {onclick: f} or the function f itself.
        final JSValue onclick = touchHandle.isObject() ? touchHandle.toObject().property("onclick") : touchHandle;
        // AdapterView refuses click listeners (its rows take the taps)
        if (onclick.isObject() && !(view instanceof AdapterView)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The handler receives the element both as this and as its only argument;
                        // a JS exception is logged and not rethrown.
                        onclick.toObject().callAsFunction(element, new JSValue[]{element});
                    } catch (JSException e) {
                        Log.e(TAG, "onclick", e);
                    }
                }
            });
        }

        // A list's rows come from datalist, a tab's pages from controllers.
        JSValue children = element.property("children");
        // Children are rendered only into ViewGroups; lists, and FlexLayouts whose
        // autoLoadChildren answers false, skip them.
        if (children.isObject() && view instanceof ViewGroup && !(view instanceof AdapterView)
                && !(view instanceof FlexLayout && !((FlexLayout) view).autoLoadChildren())) {
            JSArray array = new JSArray(children.valueRef(), children.getContext());
            JSValue contextId = element.property("__context_id");
            for (int i = 0; i < array.length(); i++) {
                JSObject child = array.get(i).toObject();
                // Because each recursive call copies a string context id on to its own children,
                // the id a Fragment puts on its root reaches every descendant.
                if (contextId.isString()) {
                    child.property("__context_id", contextId);
                }
                // A child with an unknown name renders as null and is skipped, while its siblings
                // still render.
                View childView = renderElement(context, child);
                if (childView != null) {
                    ((ViewGroup) view).addView(childView, ((FlexWidget) childView).getFlexLayoutParams());
                }
            }
        }
        return view;
    }

    private static Field layoutField(String key) {
        try {
            return FlexLayout.LayoutParams.class.getField(key);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    // numbers to int/float fields, a name ("center", "flex-start") to the CSSAlign one
    private static void setLayoutField(FlexLayout.LayoutParams lp, Field field, JSValue value) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == CSSAlign.class) {
            // For example, "flex-start" becomes FLEX_START; an unknown name throws
            // IllegalArgumentException, which renderElement logs.
            field.set(lp, CSSAlign.valueOf(value.toString().toUpperCase(Locale.ROOT).replace('-', '_')));
            return;
        }
        // A non-numeric value is rejected here instead of being written as a number.
        Double number = value.toNumber();
        if (number.isNaN()) {
            throw new IllegalArgumentException("not a number");
        }
        if (type == int.class) {
            // intValue truncates, so 12.7 sets 12.
            field.setInt(lp, number.intValue());
        } else {
            // Only the float field flex reaches this branch, because left and top are private and
            // getField cannot find them.
            field.setFloat(lp, number.floatValue());
        }
    }
}
