/*
 * A button whose text, size, enabled state, alignment and look are set from JavaScript: each _set_
 * method takes a JSValue, converts it and applies it to the widget. The constructor gives a
 * default look, which _set_style can later replace. The JS handle and flex layout params are only
 * stored here for other code to read. Styles that use color state lists read resources through
 * NavigationActivity.shareActivity, so that field must be set before those styles are applied.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class Button extends android.widget.Button implements ViewManager.FlexWidget{

    public static final String widgetName = "button";
    /**
     * JS object tied to this view, stored and returned unchanged.
     */
    private JSObject JSHandle;
    public JSObject getJSHandle() {
        return JSHandle;
    }
    public void setJSHandle(JSObject jsHandle) {
        JSHandle = jsHandle;
    }

    /**
     * Stays null until setFlexLayoutParams is called.
     */
    private FlexLayout.LayoutParams flexLayoutParams;
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Button(Context context) {
        super(context);

        // Same background and white text as the default branch of _set_style, so an unknown style
        // name restores this starting look.
        setTextSize(16);
        setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
        setTextColor(new Color("white").colorValue());

    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // reset and re-apply the gravity so the text gets positioned for the new bounds
        int tempGravity = getGravity();
        setGravity(Gravity.NO_GRAVITY);
        setGravity(tempGravity);

    }

    public  void _set_title(JSValue value){
        // A value that is not a string, such as a number or undefined, leaves the empty string, so
        // the title is cleared rather than left as it was.
        String result = "";
        if(value.isString())
            result = value.toString();
        setText(result);

    }

    public  void _set_fontsize(JSValue value){
        // The requested size is scaled down, so 20 becomes 14 in the default scaled-pixel unit.
        setTextSize(value.toNumber().floatValue() * 0.7f);
    }

    public void _set_enable(JSValue value){
        // The value's boolean conversion decides whether the button takes input.
        setEnabled(value.toBoolean());
    }

    public void _set_textalign(JSValue value){
        // A value that is not a string falls to the default branch, so the text is centered here
        // too.
        String result = "";
        if(value.isString())
            result = value.toString();
        // every alignment value currently centers the text
        switch (result) {
            case "left":
            case "right":
            case "center":
            default:
                setGravity(Gravity.CENTER);
                break;
        }
    }

    public void _set_style(JSValue value){
        // A value that is not a string, or an unknown name, reaches the default branch and resets
        // the constructor's look.
        String result = "";
        if(value.isString())
            result = value.toString();
        switch (result) {
            case "invisible":
                // Only changes visibility and keeps the current background and text color; no
                // other case sets visibility back to visible.
                setVisibility(View.INVISIBLE);
                break;
            case "gen_login_little_btn":
                setBackgroundResource(R.drawable.gen_login_little_btn_xml);
                setTextColor(new Color("white").colorValue());
                break;
            case "gen_ok":
                setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
                setTextColor(new Color("white").colorValue());
                break;
            case "gen_cancel":
                setBackgroundResource(R.drawable.gen_btn_cancel_bg_xml);
                // Needs the shared activity to be non-null, because the text color is a state list
                // read from its resources.
                setTextColor(NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_btn_cancel_text_style));
                break;
            case "circle_normal":
                setBackgroundResource(R.drawable.gen_circle_normal_btn_xml);
                setTextColor(NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_circle_normal_text_style));
                break;
            case "border_normal_btn":
                setBackgroundResource(R.drawable.border_normal_btn);
                setTextColor(new Color("black").colorValue());
                break;
            case "no_cornerradius":
                setBackgroundResource(R.drawable.no_cornerradius_button);
                setTextColor(new Color("white").colorValue());
                break;
            case "circle_highlight":
                setBackgroundResource(R.drawable.gen_circle_highlight_btn_xml);
                setTextColor(NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_circle_highlight_text_style));
                break;
            case "blue_button":
                setBackgroundResource(R.drawable.blue_button);
                setTextColor(new Color("white").colorValue());
                break;
            default:
                setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
                setTextColor(new Color("white").colorValue());
                break;
        }
    }
}
