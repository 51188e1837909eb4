/*
 * Builds one page holding every widget kind from JS, then checks the native views the ViewManager
 * made from their attributes; FlexLayout and Color are also tested on their own. Page tests call
 * open() first, which starts the activity, lays it out at 480 by 3000 and captures the page's
 * JSContext. w() maps a page variable to its view, and js() runs more script in that context to
 * send messages or read what handlers stored.
 */
package com.dratalin.zhaohuzhushou;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.dratalin.framework2.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.*;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.dratalin.framework2.nativemodule.controllermanager.*;
import com.dratalin.framework2.nativemodule.viewmanager.*;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Widgets made from a JS page through ViewManager, FlexLayout's layout and Color's parsing. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Only widgets held in variables are looked up by the tests. SB has one button per style name,
     * with 'invisible' first and the unknown 'zz' last. BAD gives textcolor a number, and FX sits
     * in a row beside a label 100 wide. The first child names an unknown widget. GL and GW drive
     * the list and the web view through msgSend when clicked.
     */
    static final String PAGE = """
        function send(r,m,a){return sys.msgSend({reciever:r,method:m,argv:a})}
        function lb(t,a){a=a||{};a.text=t;return {name:'label',attribute:a}}
        var SB=['invisible','gen_login_little_btn','gen_ok','gen_cancel','circle_normal','border_normal_btn',
          'no_cornerradius','circle_highlight','blue_button','zz'].map(function(s){return {name:'button',attribute:{title:s,style:s}}});
        var BAD=lb('bad',{textcolor:5}), FX=lb('rest',{flex:1,margin:5});
        var B={name:'button',attribute:{title:'B',fontsize:20,enable:false,textalign:'left'}};
        var LB=lb('lb',{textcolor:'#FF0000',textalign:'right',lines:2}), BD=lb('9',{badgestyle:'badge'}),
          BR=lb('br',{labelborderstyle:'labelwithborder_normal'});
        var T={name:'textinput',attribute:{placeholder:'ph',text:'t0',inputtype:'number',focus:true},
          touchHandle:{ontextchanged:function(s){T.typed=s}}};
        var L={name:'list',attribute:{datalist:[lb('r0'),lb('r1'),lb('r2')]}};
        var P={name:'pager',log:'',attribute:{height:100},children:[lb('mid')],
          touchHandle:{onnextpage:function(f){P.log+='>'+f},onpreviouspage:function(f){P.log+='<'+f}}};
        var PR={name:'progress',attribute:{width:80,height:80,total:4,currentprogress:1}};
        var IM={name:'img',attribute:{scaletype:'CenterCrop'}}, IB={name:'imagebutton',attribute:{enable:false}};
        var F={name:'frame',children:[lb('f1'),lb('f2')]};
        var W={name:'webview',attribute:{url:'http://a.b/',html:'<p>h</p>'},touchHandle:{onfinishload:function(w){w.loaded=true}}};
        var GL={name:'button',attribute:{title:'gl'},touchHandle:{onclick:function(){
          send(L,'scrollToCell',{index:2});L.children.push(lb('r3'));send(L,'reloadChildren')}}};
        var GW={name:'button',attribute:{title:'gw'},touchHandle:{onclick:function(){send(W,'eval','x=1');send(W,'_set_destroy',{})}}};
        sys.msgSend({reciever:'com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity',method:'pushFragment',
          argv:{controller:{view:{name:'view',children:[{name:'nosuch'},BAD,
            {name:'view',attribute:{flexdirection:'row',height:40},children:[lb('fixed',{width:100}),FX]},
            B,LB,BD,BR,T,GL,GW,P,PR,IM,IB,F,L,W].concat(SB)}}}});
        """;
    NavigationActivity act;
    JSContext ctx;

    void open() throws Exception {
        act = AppRunner.start(PAGE);
        layout();
        // Any widget's JS handle leads to the page's context; the list is used only to reach it.
        ctx = AppRunner.find(act.getWindow().getDecorView(), ListWidget.class, null).getJSHandle().getContext();
    }

    void layout() {
        View d = act.getWindow().getDecorView();
        // EXACTLY fixes the decor size whatever the content asks. The 480 width is what the
        // flex-row test computes against.
        d.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(3000, EXACTLY));
        d.layout(0, 0, 480, 3000);
    }

    JSValue js(String expr) {
        return ctx.evaluateScript(expr, "test");
    }

    @SuppressWarnings("unchecked")
    <T> T w(String element) throws Exception {
        // Each widget object the page sent gets a __native_id, and its string form keys ObjcCache.
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
        return (T) ObjcCache.nativeOBJ(js(element + ".__native_id").toString());
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static int res(View v) {
        // Robolectric records the resource id a drawable was created from, so styles are compared
        // by resource, not by pixels.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void unknownWidgetAndBadColourAreLoggedAndThePageOpens() throws Exception {
        open();
        // The ViewManager logs an unknown widget name or an unusable attribute value and carries
        // on. The label with the bad colour is still made, with its text.
        List<String> logs = ShadowLog.getLogsForTag("ViewManager").stream().map(l -> l.msg).toList();
        assertTrue(logs.contains("unknown widget name: nosuch"));
        assertTrue(logs.contains("label attribute textcolor = 5"));
        assertEquals("bad", text(w("BAD")));
    }

    @Test
    public void rowGivesItsFlexChildTheWidthLeft() throws Exception {
        open();
        // FX has margin 5 on every side and flex 1 beside the 100-wide label. Its left is 100 + 5
        // = 105, and its width is 480 - 100 - 5 - 5 = 370.
        Label fx = w("FX");
        assertEquals(105, fx.getLeft());
        assertEquals(480 - 100 - 10, fx.getWidth());
    }

    @Test
    public void buttonAttributesAndStyles() throws Exception {
        open();
        Button b = w("B");
        assertEquals("B", text(b));
        assertEquals(14f, b.getTextSize(), 0.01);
        assertFalse(b.isEnabled());
        assertEquals(Gravity.CENTER, b.getGravity());
        // The 'invisible' style hides the button instead of choosing a background.
        assertEquals(View.INVISIBLE, ((View) w("SB[0]")).getVisibility());
        Resources r = act.getResources();
        ColorStateList white = ColorStateList.valueOf(0xFFFFFFFF);
        // Entries line up with SB[1] to SB[9]. The unknown 'zz' gets the same background and white
        // text as 'gen_ok'. 'border_normal_btn' is the only style with black text.
        int[] bg = {gen_login_little_btn_xml, gen_btn_ok_bg_xml, gen_btn_cancel_bg_xml, gen_circle_normal_btn_xml,
                border_normal_btn, no_cornerradius_button, gen_circle_highlight_btn_xml, blue_button, gen_btn_ok_bg_xml};
        ColorStateList[] tc = {white, white, r.getColorStateList(gen_btn_cancel_text_style, null),
                r.getColorStateList(gen_circle_normal_text_style, null), ColorStateList.valueOf(0xFF000000), white,
                r.getColorStateList(gen_circle_highlight_text_style, null), white, white};
        for (int i = 0; i < bg.length; i++) {
            Button s = w("SB[" + (i + 1) + "]");
            // Each button's text is its style name, so a failure message names the style.
            assertEquals(text(s), bg[i], res(s));
            assertEquals(text(s), tc[i].toString(), s.getTextColors().toString());
        }
    }

    @Test
    public void labelAttributes() throws Exception {
        open();
        Label l = w("LB"), bd = w("BD");
        assertEquals("lb", text(l));
        // '#FF0000' has no alpha digits and comes out fully opaque. Right alignment keeps vertical
        // centring.
        assertEquals(0xFFFF0000, l.getCurrentTextColor());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, l.getGravity());
        assertEquals(2, l.getMaxLines());
        // Badge style gives white 12-pixel text on the badge drawable.
        assertEquals(0xFFFFFFFF, bd.getCurrentTextColor());
        assertEquals(12f, bd.getTextSize(), 0.01);
        assertEquals(badge, res(bd));
        assertEquals(label_border_normal, res(w("BR")));
    }

    @Test
    public void textInputAttributesAndTyping() throws Exception {
        open();
        TextInput t = w("T");
        assertEquals("ph", t.getHint().toString());
        assertEquals("t0", text(t));
        assertEquals(InputType.TYPE_CLASS_NUMBER, t.getInputType());
        assertTrue(t.isFocused());
        // setText fires ontextchanged, which stores the text in T.typed, and the widget also
        // writes it back into T.attribute.text. The typed text must not reach the TextInput log.
        t.setText("42");
        assertEquals("42", js("T.typed").toString());
        assertEquals("42", js("T.attribute.text").toString());
        assertTrue(ShadowLog.getLogsForTag("TextInput").stream().noneMatch(l -> l.msg.contains("42")));
        js("send(T,'_set_focus',false)");
        // Switching focus off through msgSend still leaves the view focusable.
        assertTrue(t.isFocusable());
    }

    @Test
    public void listRowsScrollAndReloadThroughMsgSend() throws Exception {
        open();
        ListWidget l = w("L");
        assertEquals(3, l.getChildCount());
        assertEquals("r1", text(l.getChildAt(1)));
        ((Button) w("GL")).performClick();
        layout();
        assertEquals(2, shadowOf(l).getSmoothScrolledPosition());
        assertEquals(4, l.getChildCount());
        assertEquals("r3", text(l.getChildAt(3)));
    }

    /**
     * Moves the pager to a page and lets it settle. Advancing the main looper's clock and calling
     * computeScroll let the scroll to the new page complete, and the last idle runs what the pager
     * posts after landing.
     */
    void swipe(PagerWidget p, int to) {
        p.setCurrentItem(to);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        p.computeScroll();
        p.computeScroll();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pagerSwipesCallTheirHandlersAndReturnToTheMiddle() throws Exception {
        open();
        PagerWidget p = w("P");
        assertNotNull(AppRunner.find(p, Label.class, "mid"));
        // Page 1 is the middle, and the pager returns to it after each swipe. Moving to page 2
        // calls onnextpage with true, and moving to page 0 calls onpreviouspage with false, as the
        // log records.
        swipe(p, 2);
        assertEquals(1, p.getCurrentItem());
        swipe(p, 0);
        assertEquals(1, p.getCurrentItem());
        assertEquals(">true<false", js("P.log").toString());
    }

    @Test
    public void progressImgImageButtonAndFrame() throws Exception {
        open();
        Canvas c = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        ((Progress) w("PR")).draw(c);
        ShadowCanvas sc = shadowOf(c);
        // total 4 with currentprogress 1 draws the text 1/4 and a quarter-turn arc of 90 degrees.
        assertEquals("1/4", sc.getDrawnTextEvent(0).text);
        assertEquals(90f, sc.getDrawnArc(0).sweepAngle, 0.01);
        // scaletype takes the name 'CenterCrop'.
        assertEquals(ScaleType.CENTER_CROP, ((ImgWidget) w("IM")).getScaleType());
        assertFalse(((ImageButton) w("IB")).isEnabled());
        Frame f = w("F");
        assertEquals(2, f.getChildCount());
        assertEquals("f2", text(f.getChildAt(1)));
    }

    @Test
    public void webViewLoadsEvalsDestroysAndOpensTappedImages() throws Exception {
        open();
        Web web = w("W");
        ShadowWebView sw = shadowOf(web);
        assertEquals("http://a.b/", sw.getLastLoadedUrl());
        assertEquals("<p>h</p>", sw.getLastLoadDataWithBaseURL().data);
        // Finishing the page calls onfinishload with the widget's JS object, which sets loaded on
        // it.
        sw.getWebViewClient().onPageFinished(web, "http://a.b/");
        assertTrue(web.getJSHandle().property("loaded").toBoolean());
        ((Button) w("GW")).performClick();
        // eval loads the script as a javascript: URL. _set_destroy clears the content with empty
        // data and reloads once.
        assertEquals("javascript:x=1", sw.getLastLoadedUrl());
        assertEquals("", sw.getLastLoadDataWithBaseURL().data);
        assertEquals(1, sw.getReloadInvocations());
        js("send(W,'_set_scrollenable',false)");
        View.OnTouchListener scroll = sw.getOnTouchListener();
        // With scrolling off, a touch listener swallows moves but lets a down through. Turning
        // scrolling back on removes the listener.
        assertTrue(scroll.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertFalse(scroll.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        js("send(W,'_set_scrollenable',true)");
        assertNull(sw.getOnTouchListener());
        // Calls the sys interface's msgSend by reflection, as page script would. Given an image
        // URL, it starts ImageActivity with that URL in the url extra. setAccessible lets the call
        // through even when the interface class is not public.
        Object sys = sw.getJavascriptInterface("sys");
        Method send = sys.getClass().getMethod("msgSend", String.class);
        send.setAccessible(true);
        send.invoke(sys, "http://a.b/i_apphd");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://a.b/i_apphd", i.getStringExtra("url"));
    }

    /**
     * Adds a plain view of the given size; -2 is the value of WRAP_CONTENT.
     */
    static View box(FlexLayout parent, int w, int h) {
        View v = new View(parent.getContext());
        FlexLayout.LayoutParams lp = new FlexLayout.LayoutParams();
        lp.width = w;
        lp.height = h;
        parent.addView(v, lp);
        return v;
    }

    @Test
    public void flexLayoutPlacesChildren() {
        FlexLayout row = new FlexLayout(RuntimeEnvironment.getApplication());
        row.setFlexDirection(CSSFlexDirection.ROW);
        row.setAlignItems(CSSAlign.CENTER);
        View a = box(row, 100, 20), gone = box(row, 50, 50), b = box(row, -2, 20), c = box(row, 30, 10);
        gone.setVisibility(View.GONE);
        FlexLayout.LayoutParams lp = (FlexLayout.LayoutParams) b.getLayoutParams();
        lp.flex = 1;
        lp.margin = 5;
        lp.marginLeft = 20;
        ((FlexLayout.LayoutParams) c.getLayoutParams()).alignSelf = CSSAlign.FLEX_END;
        row.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(100, EXACTLY));
        row.layout(0, 0, 480, 100);
        // The row is 480 by 100 with centred items. a sits at 0, with top (100 - 20) / 2 = 40, and
        // gone takes no space. b's marginLeft 20 replaces its left margin of 5, so b starts at 100
        // + 20 = 120 and flexes to 480 - 100 - 20 - 5 - 30 = 325. c follows at 120 + 325 + 5 =
        // 450, and FLEX_END puts its top at 100 - 10 = 90.
        assertArrayEquals(new int[]{0, 40, 100, 120, 40, 325, 450, 90, 30},
                new int[]{a.getLeft(), a.getTop(), a.getWidth(), b.getLeft(), b.getTop(), b.getWidth(), c.getLeft(), c.getTop(), c.getWidth()});

        FlexLayout column = new FlexLayout(RuntimeEnvironment.getApplication());
        column.setJustifyContent(CSSJustify.CENTER);
        View d = box(column, 50, 20);
        column.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(100, EXACTLY));
        column.layout(0, 0, 200, 100);
        // Centred justify along the vertical main axis puts the 20-tall child at (100 - 20) / 2 =
        // 40.
        assertEquals(40, d.getTop());
        // Under AT_MOST the column wraps its content at 50 by 20. Adding a 600-wide child makes it
        // take the whole 300 allowed.
        column.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST));
        assertEquals(50, column.getMeasuredWidth());
        assertEquals(20, column.getMeasuredHeight());
        box(column, 600, 20);
        column.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST));
        assertEquals(300, column.getMeasuredWidth());
    }

    @Test
    public void colorParsing() {
        // Named colours parse. hexString lowercases and, when asked, adds an ff alpha or keeps a
        // given one. A string with too few digits throws IllegalArgumentException.
        assertEquals(0xFFFFFFFF, new Color("white").colorValue());
        assertEquals("#c1c1c1", new Color("#C1C1C1").hexString(false));
        assertEquals("#ffc1c1c1", new Color("#C1C1C1").hexString(true));
        assertEquals("#80c1c1c1", new Color("#80C1C1C1").hexString(true));
        assertThrows(IllegalArgumentException.class, () -> new Color("#12"));
    }
}
