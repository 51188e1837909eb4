/*
 * Hosts a stack of script-driven pages under a native navigation bar, in one portrait activity.
 * Script calls arrive through the static bridge methods at the end. They forward to the last
 * created instance in shareActivity, or, when no instance exists yet, queue a push in the static
 * resume callbacks and start the activity. pushFragment, popFragment and popToRootFragment keep
 * the fragment back stack, the bar's item and back arrow, and each page's appear and disappear
 * hooks in step, finding pages by their back stack entry name. Lifecycle events go to the static
 * navigation listener and to one-shot callbacks, and a counter lets nested callers share one
 * loading dialog.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.dratalin.framework2.ExternalAPI;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.framework2.view.MaterialDialog;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.GUID;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavigationActivity extends Activity {

    /**
     * Receives every permission result this activity gets, with no filtering by request code.
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions,
                                        int[] grantResults);
    }

    /**
     * Registering under a flag already present replaces the earlier callback; each callback fires
     * once, at the next permission result of this instance, and is then dropped.
     */
    @MainThread
    public void addOnRequestPermissionsResultCallback(String flag, OnRequestPermissionsResultCallback callback) {
        onRequestPermissionsResultCallbacks.put(flag, callback);
    }

    public interface OnPauseCallback {
        void onPause();
    }

    public interface OnResumeCallback {
        void onResume(NavigationActivity activity);
    }

    /**
     * Lifecycle listener; onActivityResult gets only the activity, so the listener reads the
     * result from resultRequestCode, resultCode and resultData.
     */
    public interface Navigation {
        void onCreate(Context context);

        void onPause(Context context);

        void onResume(Context context);

        void onStop(Context context);

        void onDestroy(Context context);

        void onActivityResult(Context context);
    }

    /**
     * The most recently created instance; the static bridge methods and the exit dialog go through
     * it, and the static pushFragment starts an activity only while it is null.
     */
    public static NavigationActivity shareActivity;

    /**
     * Shared by every instance; when null, lifecycle events and results other than the image pick
     * are not forwarded anywhere.
     */
    public static Navigation navigation = null;
    /**
     * Static and keyed by flag, in the order added. Each callback fires at the next onResume of any
     * instance and is then removed.
     */
    private static Map<String, OnResumeCallback> onResumeCallbacks = new LinkedHashMap<String, OnResumeCallback>();

    /**
     * One-shot pause callbacks keyed by flag; because this is a HashMap, several flags do not fire
     * in the order they were added.
     */
    private static Map<String, OnPauseCallback> onPauseCallbacks = new HashMap<String, OnPauseCallback>();

    private NavigationBar navigationBar;
    private FrameLayout contentView;
    private FrameLayout rootView;

    /**
     * Number of showLoadingDialog calls not yet matched by closeLoadingDialog; the dialog is up
     * only while this is above zero.
     */
    private int dialogReference = 0;

    private ProgressDialog progressDialog = null;

    /**
     * Script value whose options.didEndSelect receives the picked image for request 1001; it is
     * cleared only after a successful call.
     */
    public JSValue cameraOKCB = null;

    private Map<String, OnRequestPermissionsResultCallback> onRequestPermissionsResultCallbacks =
            new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so bridge calls made from the listener or callbacks below already reach this
        // instance.
        shareActivity = this;

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before the listener below because it creates navigationBar; the bar's arrow and
        // the system back key both end in backViewClicked.
        initContentView();

        this.navigationBar.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backViewClicked();
            }
        });

        if (navigation != null) {
            navigation.onCreate(this);
        }

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        // Registers this activity with the application-wide list that the exit dialog's confirm
        // button closes through SysApplication.exit.
        SysApplication.getInstance().addActivity(this);

    }

    /**
     * A second registration with the same flag replaces the first, so a page queued twice under
     * one native id is pushed once.
     */
    public static void addOnResumeCallback(String flag, OnResumeCallback callback) {
        onResumeCallbacks.put(flag, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener and the push library are told first; the one-shot callbacks run last, on an
        // activity whose super.onResume has completed.
        if (navigation != null) {
            navigation.onResume(this);
        }

        JPushInterface.onResume(this);

        // Each callback runs once and is then removed
        for (Iterator<String> it = onResumeCallbacks.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            OnResumeCallback callback = onResumeCallbacks.get(key);
            callback.onResume(this);
            it.remove();
        }
    }

    public static void addOnPauseCallback(String flag, OnPauseCallback callback) {
        onPauseCallbacks.put(flag, callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (navigation != null) {
            navigation.onPause(this);
        }

        JPushInterface.onPause(this);

        // Each callback runs once and is then removed
        for (Iterator<String> it = onPauseCallbacks.keySet().iterator(); it.hasNext(); ) {
            String flag = it.next();
            OnPauseCallback callback = onPauseCallbacks.get(flag);
            callback.onPause();
            it.remove();
        }
    }

    /**
     * Pushes a page: the current top page is told it disappears, the soft keyboard is closed, the
     * transaction is committed under the page's native id, and the bar switches to the new page's
     * item.
     */
    public void pushFragment(Fragment fragment, boolean animated) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fmTransaction = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            try {
                FragmentManager.BackStackEntry entry = fm
                        .getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                // Entry names are the native ids passed to addToBackStack, so ObjcCache maps them
                // back to page objects; a missing page is only logged and the push goes on.
                Fragment f = (Fragment) ObjcCache.nativeOBJ(entry.getName());
                f.onViewDisappear();
            } catch (InstanceNotFoundException e) {
                e.printStackTrace();
            }
        }

        try {
            InputMethodManager imeManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imeManager.isActive()) {
                imeManager.hideSoftInputFromWindow(
                        getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // commit() is asynchronous. If state is already saved it throws IllegalStateException;
            // that is logged and the bar keeps the page that is shown.
            fmTransaction.add(this.contentView.getId(), fragment)
                    .addToBackStack(fragment.getNative_id())
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        this.navigationBar.setItem(fragment.getNavigationItem());
        // commit has not run yet, so this count is the number of pages before this push: the first
        // push sees 0 and keeps the arrow hidden, and the second sees 1 and shows it.
        if (fm.getBackStackEntryCount() >= 1) {
            this.navigationBar.setBackItemHidden(false);
        }
    }

    /**
     * popBackStack() is asynchronous, so the counts read afterwards still include the popped
     * entry. At least two entries must exist, because index count - 2 is read; at the root it does
     * nothing. With 3 entries: index 1 becomes visible, and the back item stays shown because 3 > 2.
     */
    public void popFragment(boolean animated) {
        try {
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count > 1) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
                // The leaving page is looked up before the pop request, while it is still the top
                // entry; a failed lookup anywhere in the method ends it silently, after the steps
                // already done.
                Fragment fragment = (Fragment) ObjcCache.nativeOBJ(entry.getName());
                getFragmentManager().popBackStack();

                InputMethodManager imeManager =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (imeManager.isActive()) {
                    imeManager.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                fragment.onViewDisappear();

                count = fm.getBackStackEntryCount();
                Log.d("popFragment", "fragment entry count: " + count);
                this.navigationBar.setBackItemHidden(count <= 2);

                FragmentManager.BackStackEntry backEntry =
                        fm.getBackStackEntryAt(count - 2);
                Fragment backFragment = (Fragment) ObjcCache.nativeOBJ(backEntry.getName());
                // The bar item and the didAppear hook go to the page at index count - 2, which
                // becomes the top once the queued pop runs.
                this.navigationBar.setItem(backFragment.getNavigationItem());
                backFragment.onViewDidAppear();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = getFragmentManager();
                        fm.getBackStackEntryCount();
                    }
                });
            }
        } catch (InstanceNotFoundException e) {
        }
    }

    public NavigationBar getNavigationBar() {
        return this.navigationBar;
    }

    /**
     * Builds the view tree: the root frame holds a vertical column with the bar, HEIGHT dp tall,
     * above a frame that fills the rest and hosts the pages; popups are later added to the root so
     * they cover both.
     */
    private void initContentView() {
        this.rootView = new FrameLayout(this);
        setContentView(this.rootView);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        this.rootView.addView(ll);
        this.navigationBar = new NavigationBar(this);
        ll.addView(this.navigationBar,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        new DensityUtil(this).dipTopx(NavigationBar.HEIGHT)));
        this.contentView = new FrameLayout(this);
        // Fragment transactions find their container by id, so the page frame needs a unique one.
        this.contentView.setId(GUID.generateViewId());
        ll.addView(this.contentView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Reference counted: only a call made while the count is zero creates and shows a dialog that
     * can't be cancelled, and nested calls just add to the count. Example: show, show, close
     * leaves the count at 1 with the dialog up; a second close dismisses it.
     */
    public void showLoadingDialog() {
        if (dialogReference > 0) {
            dialogReference = dialogReference + 1;
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在拼命加载...");
            progressDialog.show();
            dialogReference = dialogReference + 1;
        }
    }

    /**
     * Extra closes are clamped at zero. The last close dismisses the dialog; the next first show
     * creates a new one.
     */
    public void closeLoadingDialog() {
        if (dialogReference <= 0) {
            dialogReference = 0;
        } else {
            dialogReference = dialogReference - 1;
            if (dialogReference == 0) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Covers the root with a translucent overlay that holds the popup near the anchor and removes
     * itself when tapped, and returns the overlay's ObjcCache id, which dismissPopups takes.
     */
    public String showPopups(View anchor, View popup) {
        int[] location = new int[2];
        Log.d("showPopups", "location data: " + location);
        anchor.getLocationOnScreen(location);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackground(new ColorDrawable(new Color("#77111111").colorValue()));

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An anchor whose top is above 130 screen pixels gets the popup at the top right, below
        // the anchor's middle; any other gets it at the bottom left, at the anchor's x. Example:
        // an anchor at y 40 and 60 high gives a top margin of 70.
        if (location[1] < 130) {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.topMargin = location[1] + anchor.getHeight() / 2;
        } else {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.bottomMargin = anchor.getHeight();
            rlp.leftMargin = location[0];
        }

        rl.addView(popup, rlp);

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the overlay itself, so a tap on it removes the overlay together with its
                // popup.
                rootView.removeView(v);
            }
        });

        rootView.addView(rl);

        return ObjcCache.nativeID(rl);
    }

    /**
     * Expects the overlay that showPopups added, not the popup inside it, since only the overlay
     * is a direct child of the root.
     */
    public void dismissPopups(View popup) {
        rootView.removeView(popup);
    }

    @Override
    public void onBackPressed() {
        backViewClicked();
    }

    /**
     * 点击左上侧的返回箭头
     */
    private void backViewClicked() {
        try {
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            // With an empty back stack, index -1 throws; the Throwable catch only logs it, so no
            // dialog appears.
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
            Fragment fragment = (Fragment) ObjcCache.nativeOBJ(entry.getName());

            // A top page whose item sets showBackItem to "false" gets the exit dialog even when
            // other pages lie below it.
            if (count > 1 && !fragment.getNavigationItem().getShowBackItem().equals("false")) {
                popFragment(true);
            } else {
                exitApplicationTotally(shareActivity).show();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the exit dialog but does not show it; confirm dismisses it and ends the activities
     * registered with SysApplication, and cancel only dismisses it.
     */
    private MaterialDialog exitApplicationTotally(Context context) {
        final MaterialDialog dialog = new MaterialDialog(context);
        dialog.setTitle("退出您的照护助手");
        dialog.setMessage("请问您确定退出吗?");
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SysApplication.getInstance().exit();
            }
        });

        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Unwinds to the first page one entry per call: each level points the bar at the page below
     * the top, fires that page's didAppear hook, pops the top at once and recurses until one entry
     * remains. Example with 3 entries: the first level keeps the arrow (3 > 2), shows index 1 and
     * pops to 2; the next hides the arrow, shows index 0 and pops to 1; then it stops.
     */
    public void popToRootFragment() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();

        if (count > 1) {
            this.navigationBar.setBackItemHidden(count <= 2);
            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(count - 2);
            Fragment fragment = null;
            try {
                fragment = (Fragment) ObjcCache.nativeOBJ(backEntry.getName());
            } catch (InstanceNotFoundException e) {
                e.printStackTrace();
            }
            this.navigationBar.setItem(fragment.getNavigationItem());

            InputMethodManager imeManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imeManager.isActive()) {
                imeManager.hideSoftInputFromWindow(
                        getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            fragment.onViewDidAppear();
            // popBackStackImmediate pops right away, so the recursive call reads the reduced
            // count; popped pages do not get onViewDisappear here.
            fm.popBackStackImmediate();
            popToRootFragment();
        }
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 carries an image pick: the first path in the "select_result" list goes to
        // the script as {imageFile} through cameraOKCB. A result other than RESULT_OK leaves
        // cameraOKCB in place, and a null cameraOKCB or a missing path throws and is only logged.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                List<String> path = data.getStringArrayListExtra("select_result");
                try {
                    JSObject imageParamsObj = new JSObject(cameraOKCB.getContext());
                    imageParamsObj.property("imageFile", path.get(0));
                    cameraOKCB.toObject()
                            .property("options")
                            .toObject()
                            .property("didEndSelect")
                            .toObject()
                            .callAsFunction(null, new JSValue[]{imageParamsObj});
                    cameraOKCB = null;

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (navigation != null) {
                // Stored before the call because the listener receives only the activity and reads
                // the result from these fields; with no listener set, the fields keep their
                // earlier values.
                this.resultRequestCode = requestCode;
                this.resultCode = resultCode;
                this.resultData = data;
                navigation.onActivityResult(this);
            }
        }
    }

    /**
     * Last result handed to navigation; it reflects the latest forwarded result, not necessarily
     * the latest one received.
     */
    public int resultRequestCode;
    public int resultCode;
    public Intent resultData;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every registered callback gets this result whatever its request code and is then
        // removed, so a later request needs a new registration.
        for (Iterator<String> it = onRequestPermissionsResultCallbacks.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            OnRequestPermissionsResultCallback callback = onRequestPermissionsResultCallbacks.get(key);
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            it.remove();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (navigation != null) {
            navigation.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (navigation != null) {
            navigation.onDestroy(this);
        }
    }

    // Called from JS through sys.msgSend, already on the main thread; each drives the instance
    // method of the same name.

    /**
     * argv {controller, animated}. Without an activity yet, the first such call starts one, and
     * every page is pushed at its first onResume, in push order.
     */
    public static JSValue pushFragment(JSContext ctx, JSValue argv) {
        JSObject options = argv.toObject();
        // Wraps the script controller object; its native id later names the page's back stack
        // entry.
        final Fragment fragment = new Fragment(options.property("controller").toObject());
        final boolean animated = options.property("animated").toBoolean();
        if (shareActivity == null) {
            // Any pending resume callback is taken to mean a start is already under way, so only a
            // push made while the map is empty starts the activity.
            boolean started = !onResumeCallbacks.isEmpty();
            // Each push is committed at once, so the next one sees it as the top page.
            addOnResumeCallback(fragment.getNative_id(), a -> {
                a.pushFragment(fragment, animated);
                a.getFragmentManager().executePendingTransactions();
            });
            if (!started) {
                Application app = ExternalAPI.shareInstance().getApplication();
                // The application context is not an activity, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                app.startActivity(new Intent(app, NavigationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            shareActivity.pushFragment(fragment, animated);
        }
        return null;
    }

    /**
     * This and the bridge methods after it use shareActivity directly, so an activity must already
     * have been created; each returns null to the script.
     */
    public static JSValue popFragment(JSContext ctx, JSValue argv) {
        shareActivity.popFragment(true);
        return null;
    }

    public static JSValue popToRootFragment(JSContext ctx, JSValue argv) {
        shareActivity.popToRootFragment();
        return null;
    }

    public static JSValue showLoadingDialog(JSContext ctx, JSValue argv) {
        shareActivity.showLoadingDialog();
        return null;
    }

    public static JSValue closeLoadingDialog(JSContext ctx, JSValue argv) {
        shareActivity.closeLoadingDialog();
        return null;
    }

    /**
     * argv {anchor: a rendered element, popup: an element}; answers the overlay id for dismissPopups.
     */
    public static JSValue showPopups(JSContext ctx, JSValue argv) {
        JSObject options = argv.toObject();
        try {
            // The anchor is found through the __native_id property on the script element, and the
            // popup element is rendered into a new native view with the activity as its context.
            View anchor = (View) ObjcCache.nativeOBJ(options.property("anchor").toObject().property("__native_id").toString());
            View popup = ViewManager.renderElement(shareActivity, options.property("popup").toObject());
            return new JSValue(ctx, shareActivity.showPopups(anchor, popup));
        } catch (InstanceNotFoundException e) {
            Log.e("showPopups", "anchor not found", e);
            return null;
        }
    }

    /**
     * argv {popup: the id showPopups answered}.
     */
    public static JSValue dismissPopups(JSContext ctx, JSValue argv) {
        try {
            // The id is resolved through ObjcCache and the overlay removed from the root; an
            // unknown id is only logged.
            shareActivity.dismissPopups((View) ObjcCache.nativeOBJ(argv.toObject().property("popup").toString()));
        } catch (InstanceNotFoundException e) {
            Log.e("dismissPopups", "popup not found", e);
        }
        return null;
    }
}
