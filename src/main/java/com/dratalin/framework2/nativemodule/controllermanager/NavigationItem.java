package com.dratalin.framework2.nativemodule.controllermanager;

import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's bar content, read once from JS {title, titleColor, tintColor, backgroundColor,
 * showBackItem, rightItems}. A missing key takes a default, so the bar can always show it.
 */
public class NavigationItem {
    private String title;
    private Color titleColor;
    private String tintColor;
    private Color backgroundColor;
    private String showBackItem;
    private List<BarItem> rightItems = new ArrayList<>();
    private NavigationBar navigationBar;

    public NavigationItem(JSObject item) {
        title = string(item, "title", "");
        titleColor = new Color(string(item, "titleColor", "#000000"));
        tintColor = string(item, "tintColor", "#CCCCCC");
        backgroundColor = new Color(string(item, "backgroundColor", "#FFFFFF"));
        // May be the boolean false or the string "false".
        JSValue show = item.property("showBackItem");
        showBackItem = show.isString() || show.isBoolean() ? show.toString() : "true";

        JSValue items = item.property("rightItems");
        if (items.isObject()) {
            JSObject array = items.toObject();
            int count = array.property("length").toNumber().intValue();
            for (int i = 0; i < count; i++) {
                rightItems.add(new BarItem(array.propertyAtIndex(i).toObject()));
            }
        }
    }

    private static String string(JSObject item, String name, String defaultValue) {
        JSValue value = item.property(name);
        return value.isString() ? value.toString() : defaultValue;
    }

    public String getTitle() {
        return title;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public String getTintColor() {
        return tintColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * In JS order; NavigationBar binds them in reverse, so the first one is rightmost.
     */
    public List<BarItem> getRightItems() {
        return rightItems;
    }

    public String getShowBackItem() {
        return showBackItem;
    }

    /**
     * The bar showing this item, or null once another item replaced it.
     */
    public void setNavigationBar(NavigationBar navigationBar) {
        this.navigationBar = navigationBar;
    }
}
