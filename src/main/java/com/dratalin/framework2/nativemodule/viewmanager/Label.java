/*
 * A TextView widget named "label" whose _set_ methods map script values onto text, alignment,
 * size, colour, line count, spacing and two drawable-based styles. Each setter converts its
 * JSValue directly, and the string-based setters treat non-strings as empty. After every layout
 * the gravity is applied again, so an alignment set earlier takes effect on the final bounds.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class Label extends TextView implements ViewManager.FlexWidget {
    public static final String widgetName = "label";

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

    public void _set_text(JSValue title) {
        // A non-string value clears the text rather than showing its string form.
        setText(title.isString() ? title.toString() : "");
    }

    /**
     * 布局后重新设置一次gravity，使其重新生效
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        int gravity = getGravity();
        // Switching to NO_GRAVITY first means the next call sees a changed value, so the same
        // gravity is applied again against the new bounds.
        setGravity(Gravity.NO_GRAVITY);
        setGravity(gravity);
    }

    public void _set_textalign(JSValue align) {
        String alignStr = align.isString() ? align.toString() : "";
        // Defaults to CENTER, so non-strings and unknown names such as "top" centre the text;
        // matching is case-sensitive.
        int alignInt = Gravity.CENTER;
        switch (alignStr) {
            case "left":
                alignInt = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case "center":
                alignInt = Gravity.CENTER;
                break;
            case "right":
                alignInt = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            default:
        }
        setGravity(alignInt);
    }

    public void _set_fontsize(JSValue fontsize) {
        // The one-argument setTextSize uses scaled pixels, so a value of 14 gives 14sp.
        setTextSize(fontsize.toNumber().floatValue());
    }

    public void _set_textcolor(JSValue color) {
        setTextColor(new Color(color.toString()).colorValue());
    }

    public void _set_lines(JSValue lines) {
        setLines(lines.toNumber().intValue());
    }

    public void _set_linespace(JSValue linespace) {
        // The number is truncated to an int and used as extra spacing in pixels with a fixed 1.2
        // multiplier. For example, 4.7 adds 4 pixels on top of 1.2 times the normal line height.
        setLineSpacing(linespace.toNumber().intValue(), 1.2f);
    }

    public void _set_badgestyle(JSValue style) {
        String styleStr = style.isString() ? style.toString() : "";
        switch (styleStr) {
            // "badge" forces white 12sp text on the badge drawable, overriding earlier textcolor
            // and fontsize values. "nobadge" hides the label but keeps its space, because an
            // INVISIBLE view still takes part in layout.
            case "badge":
                setTextColor(new Color("white").colorValue());
                setTextSize(12);
                setBackgroundResource(R.drawable.badge);
                break;
            case "nobadge":
                setVisibility(INVISIBLE);
                break;
            default:
        }
    }

    public void _set_labelborderstyle(JSValue labelwithborder) {
        String labelborderstyleStr = labelwithborder.isString() ? labelwithborder.toString() : "";
        switch (labelborderstyleStr) {
            case "labelwithborder_normal":
                setBackgroundResource(R.drawable.label_border_normal);
                break;
            case "labelwithborder_press":
                setBackgroundResource(R.drawable.label_border_press);
                break;
            default:
        }
    }

    public Label(Context context) {
        super(context);
    }
}
