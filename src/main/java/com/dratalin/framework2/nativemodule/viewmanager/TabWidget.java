/*
 * Hosts JS controllers behind a bar of tabs in a vertical flex column: a fragment container on
 * top, a thin separator, then a TabLayout. Setting controllers from JS queues reloadControllers on
 * the main thread. It swaps the hosted fragments in one transaction and then rebuilds one tab per
 * fragment from its BarItem. Selecting a tab hides every fragment, shows the chosen one, hands its
 * navigation item to the hosting fragment and swaps in the selected icon. The fragments list is
 * indexed by tab position and is the state that tabs, badges and lifecycle forwarding all share.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.MainThread;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.controllermanager.BarItem;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationItem;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.Associate;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.GUID;
import com.dratalin.utils.ImageUtil;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabWidget extends FlexLayout {

    public static final String widgetName = "tab";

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
    public void setFlexLayoutParams(LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    private FrameLayout contentView;
    private TabLayout tabBar;

    /**
     * Fallback page for tabItemOnClicked when the bar reports a negative position.
     */
    private int currentSelectedItemIndex = 0;

    /**
     * The column direction is what stacks the content, separator and tab bar vertically, in the
     * order initContent adds them.
     */
    public TabWidget(Context context) {
        super(context);
        FlexLayout.LayoutParams lp = new LayoutParams();
        // Attaches a fresh flex LayoutParams to this view under the "layout" key with a strong
        // policy, so the layout system can find it.
        Associate.set(this, "layout", lp, Associate.Policy.Strong);
        setFlexDirection(CSSFlexDirection.COLUMN);
        initContent(context);
    }

    /**
     * Makes the widget take all free space along its parent's main axis.
     */
    public void clearLayoutParams(LayoutParams lp) {
        lp.flex = 1.0f;
    }

    /**
     * Returns false; the pages come from the controllers passed to _set_controllers, not from
     * child views.
     */
    @Override
    public boolean autoLoadChildren() {
        return false;
    }

    /**
     * Removes all previously hosted fragments and adds one fragment per JS controller in a single
     * transaction, then rebuilds the tabs. Controllers that already have a native Fragment, found
     * through their __native_id, are reused; the others get a new Fragment wrapping the
     * controller.
     */
    void reloadControllers(JSObject controllers) {
        try {
            if (this.currentSelectedItemIndex < 0) {
                this.currentSelectedItemIndex = 0;
            }
            // The JS array length decides how many fragments and tabs are built; an empty array
            // leaves no pages and no tabs.
            int count = controllers.property("length").toNumber().intValue();
            FragmentManager fm = ((Activity) this.getContext()).getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (this.fragments == null) {
                this.fragments = new ArrayList<>();
            } else {
                for (int i = 0; i < this.fragments.size(); i++) {
                    Fragment f = this.fragments.get(i);
                    if (f != null) {
                        // Old fragments are removed in the same transaction that adds the new
                        // ones, so the container never holds both sets after commit.
                        transaction.remove(this.fragments.get(i));
                    }
                }
                this.fragments.clear();
            }

            for (int index = 0; index < count; index++) {
                JSObject controller = controllers.propertyAtIndex(index).toObject();
                Fragment fragment = null;
                try {
                    fragment = (Fragment) ObjcCache.nativeOBJ(controller.property("__native_id").toString());
                } catch (InstanceNotFoundException e) {
                    // no native fragment yet; a new one is created below
                }
                if (fragment == null) {
                    fragment = new Fragment(controller);
                }
                // Adding requires the container's view id, which initContent assigned from
                // GUID.generateViewId().
                transaction.add(this.contentView.getId(), fragment);
                this.fragments.add(fragment);
                if (this.currentSelectedItemIndex >= this.fragments.size() - 1) {
                    this.currentSelectedItemIndex = this.fragments.size() - 1;
                }
            }
            transaction.commit();
            // Runs after the list is filled, because tabs and badges are built by index from
            // fragments.
            refreshTabbarItems();
        } catch (JSException e) {
            // Only JS errors are caught here; the lifecycle hook below is still registered even
            // when loading failed.
            e.printStackTrace();
        }
        // When this widget sits inside a fragment, that fragment's appear and disappear events are
        // forwarded to the page of the selected tab only.
        Fragment fragment = Fragment.findFragment(this);
        if (fragment != null) {
            fragment.registerLifecycleListener(this, new Fragment.LifecycleListener() {
                @Override
                public void onViewDidAppear(Fragment fragment) {
                    TabWidget.this.fragments.get(TabWidget.this.tabBar.getSelectedTabPosition()).onViewDidAppear();
                }

                @Override
                public void onViewDisappear(Fragment fragment) {
                    TabWidget.this.fragments.get(TabWidget.this.tabBar.getSelectedTabPosition()).onViewDisappear();
                }
            });
        }
    }

    /**
     * Parallel to the tabs: entry i is the page shown when tab i is selected.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Clears the bar and adds one tab per fragment, with title, normal and selected icons, and
     * badge taken from the fragment's BarItem. A failure on one item is logged and the loop goes
     * on to the next item.
     */
    void refreshTabbarItems() {
        this.tabBar.removeAllTabs();
        for (int index = 0; index < this.fragments.size(); index++) {
            try {
                final BarItem item = this.fragments.get(index).getTabBarItem();
                final int position = index;
                // position is captured per tab, so a later badge change on this item updates the
                // same tab; a non-string badge value hides the badge.
                item.setOnPropertyChanged(new BarItem.OnPropertyChanged() {
                    @Override
                    public void onPropertyChanged(String name, JSValue prop) {
                        if (name.equals("badge")) {
                            String s = prop.isString() ? prop.toString() : "";
                            setBadgeAtIndex(s, position);
                        }
                    }
                });

                TabLayout.Tab tab = tabBar.newTab();
                tab.setTag(item);
                tab.setText(item.getTitle());
                tab.setIcon(new StateListDrawable());
                // The image callbacks hold the tab only weakly, so a tab dropped by a later
                // rebuild is not kept alive and its callback does nothing.
                final WeakReference<TabLayout.Tab> wTab = new WeakReference<TabLayout.Tab>(tab);
                final StateListDrawable sld = new StateListDrawable();
                tab.setIcon(sld);
                ImageUtil.LoadImage(this.getContext(), item.image, new ImageUtil.OnImageLoaded() {
                    @Override
                    public void action(String image, Drawable drawable) {
                        if (wTab.get() != null) {
                            TabLayout.Tab tab = wTab.get();
                            BarItem item = (BarItem) tab.getTag();
                            // Ignores a load whose image no longer matches the item's image. The
                            // drawable is cached on the item so the tab listener can swap icons
                            // later, but it is applied now only while the tab is unselected.
                            if (item.image.equals(image)) {
                                item._drawable = drawable;
                                if ( !tab.isSelected() ) {
                                    tab.setIcon(drawable);
                                }
                            }
                        }
                    }
                });
                ImageUtil.LoadImage(this.getContext(), item.selected_image, new ImageUtil.OnImageLoaded() {
                    @Override
                    public void action(String image, Drawable drawable) {
                        Log.d("ImageUtil", "OnImageLoaded: " + image + "\n" + drawable);
                        if (wTab.get() != null) {
                            TabLayout.Tab tab = wTab.get();
                            BarItem item = (BarItem) tab.getTag();
                            // Mirror of the normal-image callback: caches the selected drawable
                            // and applies it only while the tab is selected.
                            if (item.selected_image.equals(image)) {
                                item._selected_drawable = drawable;
                                if ( tab.isSelected() ) {
                                    tab.setIcon(drawable);
                                }
                            }
                        }
                    }
                });
                tabBar.addTab(tab);

                // Must follow addTab, because setBadgeAtIndex rejects indexes at or beyond the
                // current tab count.
                this.setBadgeAtIndex(item.getBadgeString(), index);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the page at index and hides all others in one transaction. It then tells that page it
     * appeared and gives its navigation item to the native fragment found through this widget's
     * __context_id.
     */
    void tabItemOnClicked(int index) {
        if (index < 0) {
            index = this.currentSelectedItemIndex;
        }
        // A positive index past the end of fragments throws here; only negative indexes are
        // redirected.
        Fragment fragment = this.fragments.get(index);
        FragmentManager fm = ((Activity) this.getContext()).getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : this.fragments) {
            transaction.hide(f);
        }
        transaction.show(fragment).commit();
        fragment.onViewDidAppear();
        NavigationItem naviItem = fragment.getNavigationItem();
        try {
            // hand the selected tab's navigation item to the hosting fragment
            String fragmentId = JSHandle.property("__context_id").toString();
            // fragment is reused here and now refers to the hosting fragment, not the selected
            // page.
            fragment = (Fragment) ObjcCache.nativeOBJ(fragmentId);
            fragment.setNavigationItem(naviItem);
        } catch (JSException e) {
            e.printStackTrace();
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("TabWidget", Fragment.findFragment(this) != null ? "" : "Fragment for TabWidget not found");
    }

    /**
     * Shared by the tab bar for the widget's lifetime; it keeps page visibility, navigation bar
     * and icons in step with the selection.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            tabItemOnClicked(tabBar.getSelectedTabPosition());
            try {
                int position = tab.getPosition();
                Fragment fragment = fragments.get(position);
                fragment.updateNavigationBarItem();
                BarItem item = fragment.getTabBarItem();
                // If the selected image has not loaded yet, the load callback sets it later, since
                // the tab will then be selected.
                if ( item._selected_drawable != null ) {
                    tab.setIcon(item._selected_drawable);
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            try {
                int position = tab.getPosition();
                Fragment fragment = fragments.get(position);
                fragment.onViewDisappear();
                BarItem item = fragment.getTabBarItem();
                if ( item._drawable != null ) {
                    tab.setIcon(item._drawable);
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Builds the three children in order: a content frame with flex 1 that takes the leftover
     * height, a 0.75 dip separator stretched across, and a 55 dip tab bar.
     */
    void initContent(Context context) {
        this.contentView = new FrameLayout(context);
        // The generated id is the container id that fragment transactions add pages into.
        this.contentView.setId(GUID.generateViewId());
        View separator = new View(context);
        separator.setBackgroundColor(new Color("#EBEBEB").colorValue());
        this.tabBar = new TabLayout(context);
        tabBar.setOnTabSelectedListener(onTabSelectedListener);
        LayoutParams clp = new LayoutParams();
        clp.flex = 1.0f;
        addView(this.contentView,clp);
        LayoutParams slp = new LayoutParams();
        slp.alignSelf = CSSAlign.STRETCH;

        DensityUtil densityUtil = new DensityUtil(context);

        slp.height = densityUtil.dipTopx(0.75f);
        addView(separator,slp);
        LayoutParams tlp = new LayoutParams();
        tlp.height = densityUtil.dipTopx(55);
        addView(this.tabBar, tlp);
        setBackgroundColor(new Color("#FCFCFC").colorValue());
    }

    /**
     * Red-dot style label with the badge drawable as background and 12 sp white text.
     */
    class BadgeView extends TextView {
        public BadgeView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.badge);
            setTextSize(12);
            setTextColor(android.graphics.Color.WHITE);
        }
    }

    /**
     * Shows badge on the tab at index, or hides it when badge is null or empty. It finds the tab's
     * view as child index of the bar's first child, reuses an existing BadgeView in it, or inserts
     * a new one at position 0.
     */
    public void setBadgeAtIndex(String badge, int index) {
        // Only the upper bound is checked, so a call made before the tab exists is logged and
        // dropped.
        if (index >= this.tabBar.getTabCount()) {
            Log.e("tab", "setBadgeAtIndex index out of range, index = " + index + " tabCount = " + this.tabBar.getTabCount());
            return;
        }
        LinearLayout tabViewContainer = (LinearLayout) ((ViewGroup) this.tabBar.getChildAt(0)).getChildAt(index);
        BadgeView badgeView = null;
        int count = tabViewContainer.getChildCount();
        for (int position = 0 ; position < count; position++) {
            View child = tabViewContainer.getChildAt(position);
            if (BadgeView.class.isAssignableFrom(child.getClass())) {
                badgeView = (BadgeView) child;
            }
        }
        DensityUtil densityUtil = new DensityUtil(this.getContext());
        if (badgeView == null) {
            badgeView = new BadgeView(this.getContext());
            // The badge height is 19 dip converted by dipTopx. For example, if that gives 38 px,
            // the right margin is -45 and the bottom margin -38, so the badge overlaps the tab
            // content instead of pushing it aside.
            int dimension = densityUtil.dipTopx(19);
            badgeView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dimension);
            layoutParams.rightMargin = -dimension - 7;
            layoutParams.bottomMargin = -dimension;
            tabViewContainer.addView(badgeView, 0, layoutParams);
        }
        if (badge == null || badge.isEmpty()) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(badge);
        }
    }

    public void setBadgeAtIndex(int badge, int index) {
        // Zero hides the badge; any other number is shown as text, for example 5 becomes "5" and
        // -1 becomes "-1".
        this.setBadgeAtIndex(badge == 0 ? "" : "" + badge, index);
    }

    @MainThread
    public void _set_controllers(final JSValue controllers) {
        try {
            // The reload is queued on the main thread, since it commits fragment transactions and
            // rebuilds views.
            JSLooper.AsyncMain(new Runnable() {
                @Override
                public void run() {
                    reloadControllers(controllers.toObject());
                }
            });
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    @MainThread
    public void _set_selectedtitlecolor(JSValue color) {
        Color selectedColor = new Color(color.toString());
        // Unselected titles are always light gray; only the selected title color comes from JS.
        this.tabBar.setTabTextColors(android.graphics.Color.LTGRAY,selectedColor.colorValue());
    }

}
