/*
 * Drives a generated multi-page app through its own buttons to check navigation: push and pop, the
 * back key, pop to root, the loading dialog, popups, a tab widget with icons and badges, and
 * activity results. Each test starts the script, taps buttons by title, idles the main looper, and
 * then reads the navigation bar's texts and the back stack depth.
 */
package com.dratalin.zhaohuzhushou;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dratalin.zhaohuzhushou.AppRunner.find;
import static com.dratalin.zhaohuzhushou.AppRunner.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationBar;
import com.dratalin.framework2.nativemodule.viewmanager.Button;
import com.dratalin.framework2.nativemodule.viewmanager.Label;
import com.dratalin.framework2.nativemodule.viewmanager.TabWidget;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * page(n) builds page Pn with a coloured bar and two right items, A appending to log and B
     * doing nothing. Its buttons push P(n+1), pop to root, show or close the loading dialog, show
     * a popup anchored to the button or dismiss it by the id kept in pid, push a tab page, and
     * pop. c(i) builds the tab controllers: T[0] has badge '3', T[1] has 0, and tapping L<i> sets
     * T[1]'s badge to '5'.
     */
    static final String JS = """
            var N='com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity',log='',pid;
            function nav(m,a){return sys.msgSend({reciever:N,method:m,argv:a})}
            function go(c){nav('pushFragment',{controller:c})}
            function b(t,f){return {name:'button',attribute:{title:t},touchHandle:{onclick:f}}}
            function page(n){return {navigationItem:{title:'P'+n,titleColor:'#FF0000',backgroundColor:'#00FF00',tintColor:'#0000FF',
             rightItems:[{title:'A',touchHandle:{onclick:function(){log+='A'}}},{title:'B'}]},
             view:{name:'view',children:[b('push'+n,function(){go(page(n+1))}),b('root'+n,function(){nav('popToRootFragment')}),
             b('load',function(){nav('showLoadingDialog')}),b('close',function(){nav('closeLoadingDialog')}),
             b('popup',function(){pid=nav('showPopups',{anchor:this,popup:{name:'label',attribute:{text:'menu'}}})}),
             b('dismiss',function(){nav('dismissPopups',{popup:pid})}),
             b('tabs',function(){go({view:{name:'tab',attribute:{controllers:T}}})}),b('pop',function(){nav('popFragment')})]}}}
            function c(i){return {navigationItem:{title:'N'+i},tabBarItem:{title:'T'+i,image:'i.png',selected_image:'s.png',badge:i>1?0:'3'},
             view:b('L'+i,function(){sys.msgSend({reciever:T[1].tabBarItem,method:'_set_badge',argv:'5'})})}}
            var T=[c(1),c(2)];
            go(page(1));
            """;
    NavigationActivity a;
    NavigationBar bar;
    /**
     * Titles reported by watch listeners, in the order the pages appeared.
     */
    List<String> seen = new ArrayList<>();

    void start() throws Exception {
        start(JS);
    }

    void start(String js) throws Exception {
        a = AppRunner.start(js);
        bar = a.getNavigationBar();
    }

    View screen() {
        return a.getWindow().getDecorView();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first shown button with that title, then idles so posted work such as fragment
     * changes finishes before the asserts.
     */
    Button tap(String title) {
        Button b = find(screen(), Button.class, title);
        b.performClick();
        idle();
        return b;
    }

    /**
     * Evaluates in the JS context of the load button's handle, so the script's globals such as log
     * and T are visible; a page with a load button must be on screen.
     */
    JSValue js(String script) {
        return find(screen(), Button.class, "load").getJSHandle().getContext().evaluateScript(script, "test");
    }

    /**
     * For the root page's bar this gives [P1, B, A]: the title first, then the right items in
     * reverse of their JS order.
     */
    static String texts(View root) {
        List<String> t = new ArrayList<>();
        for (View v : views(root)) {
            if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        }
        return t.toString();
    }

    /**
     * The root page counts as one entry, so depth() is 1 at the root.
     */
    int depth() {
        return a.getFragmentManager().getBackStackEntryCount();
    }

    // Records the title of each page that is told it appeared.
    void watch(String... buttons) {
        for (String title : buttons) {
            Button b = find(screen(), Button.class, title);
            // Only the pages that hold one of the named buttons get a listener.
            Fragment.findFragment(b).registerLifecycleListener(b, new Fragment.LifecycleListener() {
                public void onViewDidAppear(Fragment f) { seen.add(f.getNavigationItem().getTitle()); }
                public void onViewDisappear(Fragment f) { }
            });
        }
    }

    @Test
    public void rootPageShowsItsItemAndRightItemsRunJs() throws Exception {
        start();
        // At the root the back item is hidden and skipped; once it shows, its empty text leads, as
        // in [, P2, B, A].
        assertEquals("[P1, B, A]", texts(bar));
        // Colour strings become ARGB ints, e.g. '#FF0000' gives 0xFFFF0000; tintColor colours the
        // back item's text.
        assertEquals(0xFFFF0000, bar.getTitleView().getCurrentTextColor());
        assertEquals(0xFF00FF00, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0xFF0000FF, find(bar.getBackView(), TextView.class, null).getCurrentTextColor());
        ((View) find(bar, TextView.class, "A").getParent()).performClick();
        assertEquals("A", js("log").toString());
        // A pop at the root leaves the depth at 1 and the page unchanged.
        tap("pop");
        assertEquals(1, depth());
        assertEquals("[P1, B, A]", texts(bar));
        assertNotNull(find(screen(), Button.class, "push1"));
    }

    @Test
    public void pushesBeforeTheActivityExistsStartItOnceInOrder() throws Exception {
        // Both pushes run before the activity exists. AppRunner.start already took the first start
        // intent, so null here means the second push started no further activity and joined the
        // same stack.
        start(JS + "go(page(2));");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, depth());
        assertEquals("[, P2, B, A]", texts(bar));
        assertFalse(bar.isBackItemHidden());
        a.onBackPressed();
        idle();
        assertEquals(1, depth());
        assertEquals("[P1, B, A]", texts(bar));
    }

    @Test
    public void pushBackKeyAndPopToRoot() throws Exception {
        start();
        tap("push1");
        assertEquals("[, P2, B, A]", texts(bar));
        tap("push2");
        assertEquals("[, P3, B, A]", texts(bar));
        assertFalse(bar.isBackItemHidden());
        a.onBackPressed();
        idle();
        assertEquals(2, depth());
        assertEquals("[, P2, B, A]", texts(bar));
        tap("push2");
        // From P3, the watched pages are P1 and P2. root3 then records P2 before P1: each page
        // passed on the way back is told it appeared, nearest first.
        watch("push1", "push2");
        tap("root3");
        assertEquals(1, depth());
        assertEquals("[P1, B, A]", texts(bar));
        assertEquals("[P2, P1]", seen.toString());
    }

    @Test
    public void popAtDepthTwoHidesBackItemAndPopToRootFromDepthFour() throws Exception {
        start();
        tap("push1");
        // The P1 listener stays registered, so backing out of P2 records P1. root4 from P4 then
        // adds P3, P2 and P1, which gives [P1, P3, P2, P1].
        watch("push1");
        a.onBackPressed();
        idle();
        // Returning to depth one hides the back item again.
        assertTrue(bar.isBackItemHidden());
        assertEquals("[P1, B, A]", texts(bar));
        assertEquals(1, depth());
        tap("push1");
        tap("push2");
        tap("push3");
        watch("push2", "push3");
        tap("root4");
        assertEquals(1, depth());
        assertTrue(bar.isBackItemHidden());
        assertEquals("[P1, B, A]", texts(bar));
        assertEquals("[P1, P3, P2, P1]", seen.toString());
    }

    @Test
    public void backKeyAtRootAsksBeforeExit() throws Exception {
        start();
        a.onBackPressed();
        // At the root the back key asks for confirmation instead of popping. The negative button
        // only closes the dialog. The positive button finishes both activities and kills the
        // process, which ShadowProcess records instead of exiting.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请问您确定退出吗?", shadowOf(d).getMessage());
        d.getButton(BUTTON_NEGATIVE).performClick();
        assertFalse(d.isShowing() || a.isFinishing() || AppRunner.main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing() && AppRunner.main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void loadingDialogIsReferenceCounted() throws Exception {
        // Two loads and one close keep the dialog showing; the second close dismisses it, so shows
        // and closes are counted.
        start();
        tap("load");
        tap("load");
        tap("close");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap("close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
    }

    @Test
    public void popupShowsOverThePageUntilTappedOutsideOrDismissed() throws Exception {
        start();
        tap("popup");
        // The popup's label sits in an overlay placed at index 1 of the group that also holds the
        // bar's parent.
        View overlay = (View) find(screen(), Label.class, "menu").getParent();
        assertSame(bar.getParent().getParent(), overlay.getParent());
        assertEquals(1, ((ViewGroup) overlay.getParent()).indexOfChild(overlay));
        // Clicking the overlay itself stands for a tap outside the popup and removes it; the
        // dismiss button removes it through the id that showPopups returned.
        overlay.performClick();
        assertNull(find(screen(), Label.class, "menu"));
        tap("popup");
        assertNotNull(find(screen(), Label.class, "menu"));
        tap("dismiss");
        assertNull(find(screen(), Label.class, "menu"));
    }

    /**
     * The icons are single-colour 2x2 bitmaps, so one pixel tells which file was loaded.
     */
    static int pixel(Drawable d) {
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabWidgetShowsTabsSwitchesPagesAndBadges() throws Exception {
        start();
        // The two icon files are written in different colours into <dataDir>/admin, where relative
        // image paths are resolved, before the tab page is pushed.
        for (String name : new String[]{"i.png", "s.png"}) {
            Bitmap bm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            bm.eraseColor(name.equals("i.png") ? 0xFFFF0000 : 0xFF0000FF);
            try (FileOutputStream out = new FileOutputStream(new File(a.getApplicationInfo().dataDir, "admin/" + name))) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        tap("tabs");
        TabLayout tl = find(screen(), TabLayout.class, null);
        // Tab 1 shows its badge 3 before its title; tab 2's badge of 0 adds no text, which gives
        // [3, T1, T2].
        assertEquals("[3, T1, T2]", texts(tl));
        // The bar shows the selected tab controller's title.
        assertEquals("N1", bar.getTitleView().getText().toString());
        // The selected tab uses selected_image, the other tab uses image.
        assertEquals(0xFF0000FF, pixel(tl.getTabAt(0).getIcon()));
        assertEquals(0xFFFF0000, pixel(tl.getTabAt(1).getIcon()));
        // L1's handler sets T[1]'s badge to '5', which shows on the second tab at once.
        tap("L1");
        assertEquals("[3, T1, 5, T2]", texts(tl));
        ((ViewGroup) tl.getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertEquals("N2", bar.getTitleView().getText().toString());
        // Switching tabs swaps the page shown, and the two icons trade their selected and plain
        // images.
        assertNull(find(screen(), Button.class, "L1"));
        assertNotNull(find(screen(), Button.class, "L2"));
        assertEquals(0xFFFF0000, pixel(tl.getTabAt(0).getIcon()));
        assertEquals(0xFF0000FF, pixel(tl.getTabAt(1).getIcon()));
        // the same controllers again keep their pages
        find(screen(), TabWidget.class, null)._set_controllers(js("T"));
        idle();
        assertNotNull(find(screen(), Button.class, "L1"));
    }

    @Test
    public void activityResultsReachCameraCallbackOrNavigation() throws Exception {
        start();
        List<String> got = new ArrayList<>();
        // Replaces the static navigation hook with a proxy that records each method name plus the
        // activity's resultRequestCode at call time.
        NavigationActivity.navigation = (NavigationActivity.Navigation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NavigationActivity.Navigation.class}, (p, m, x) -> {
                    got.add(m.getName() + a.resultRequestCode);
                    return null;
                });
        // The callback object's didEndSelect appends the given imageFile to log.
        a.cameraOKCB = js("({options:{didEndSelect:function(r){log+=r.imageFile}}})");
        Intent pick = new Intent("pick");
        // Request code 1001 with RESULT_OK sends the select_result path to didEndSelect as
        // imageFile, after which cameraOKCB is cleared.
        a.startActivityForResult(pick, 1001);
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of("/x.png"))));
        assertEquals("/x.png", js("log").toString());
        assertNull(a.cameraOKCB);
        Intent other = new Intent("other");
        // Any other code, here 7 with RESULT_CANCELED, reaches the hook as onActivityResult, with
        // resultRequestCode already set to 7.
        a.startActivityForResult(other, 7);
        shadowOf(a).receiveResult(other, RESULT_CANCELED, null);
        assertEquals("[onActivityResult7]", got.toString());
    }
}
