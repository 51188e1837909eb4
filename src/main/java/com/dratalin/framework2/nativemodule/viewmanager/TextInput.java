/*
 * An EditText exposed to JS as the "textinput" widget. The _set_ methods map JS attribute values
 * onto the field: hint, text, alignment, size, color, enabled state, input type and focus. Each
 * edit is written back to the handle's attribute.text and reported to the handle's
 * touchHandle.ontextchanged function, if one is set.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class TextInput extends EditText implements ViewManager.FlexWidget {

    public static final String widgetName = "textinput";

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

    public TextInput(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.gen_textinput_bg_xml);
    }

    /**
     * Keeps the JS side in step with user edits, then notifies the JS handler with the new string
     * as its only argument.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        try {
            String string = text.toString();
            Log.d("TextInput", "onTextChanged");
            JSObject attribute = JSHandle.property("attribute").toObject();
            // Writes attribute.text only when it differs, so a change that came from _set_text is
            // not written back again.
            if (!string.equals(attribute.property("text").toString())) {
                attribute.property("text", text.toString());
            }
            JSValue[] argv = new JSValue[1];
            argv[0] = new JSValue(JSHandle.getContext(), string);
            if (JSHandle.property("touchHandle").toObject().property("ontextchanged").isObject()) {
                JSHandle.property("touchHandle").toObject().property("ontextchanged").toObject().callAsFunction(null, argv);
            }
        } catch (Throwable e) {
            // no JS handle or handler attached yet
        }
    }

    public void _set_placeholder(JSValue title) {
        // Non-string values clear the hint.
        setHint(title.isString() ? title.toString() : "");
    }

    public void _set_text(JSValue title) {
        setText(title.isString() ? title.toString() : "");
    }

    /**
     * Anything other than "left", "right" or "center", including non-strings, falls back to left
     * alignment; for example "justify" gives Gravity.LEFT.
     */
    public void _set_textalign(JSValue align) {
        String alignStr = align.isString() ? align.toString() : "";
        int alignInt = Gravity.LEFT;
        switch (alignStr) {
            case "left":
                alignInt = Gravity.LEFT;
                break;
            case "right":
                alignInt = Gravity.RIGHT;
                break;
            case "center":
                alignInt = Gravity.CENTER;
                break;
        }
        setGravity(alignInt);
    }

    public void _set_fontsize(JSValue fontsize) {
        try {
            // JS sizes are scaled down before use; for example 20 becomes 14.
            setTextSize(fontsize.toNumber().floatValue() * 0.7f);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public void _set_textcolor(JSValue color) {
        setTextColor(new Color(color.toString()).colorValue());
    }

    public void _set_enable(JSValue enable) {
        setEnabled(enable.toBoolean());
    }

    /**
     * Only "number" is recognized; any other value leaves the current input type unchanged.
     */
    public void _set_inputtype(JSValue inputtype) {
        String inputtypeStr = inputtype.isString() ? inputtype.toString() : "";
        switch (inputtypeStr) {
            case "number":
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    public void _set_focus(JSValue focus) {
        // A non-boolean value counts as false and clears focus.
        Boolean isFocused = focus.isBoolean() ? focus.toBoolean() : false;
        if ( isFocused ) {
            // Focus in touch mode is enabled first so that requestFocus can take effect before the
            // soft keyboard is asked for.
            setFocusableInTouchMode(true);
            requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            clearFocus();
        }
    }
}
