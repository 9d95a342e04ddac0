/*
 * Extends the material tab layout with icon tinting and tab locking. It listens to its own
 * selection events and tints the icon of each tab as it is selected or unselected, using an accent
 * or a highlight color. It offers two ways to enable or disable the views in its first child, the
 * tab strip. When attached to a view pager that has an adapter, it reapplies the disabled state
 * whenever the adapter reports a change.
 */
package com.studio.clubok.cryptobot.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.util.AppUtils;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab layout that tints tab icons on selection and can lock its tabs.
 */
public class Tabs extends TabLayout implements TabLayout.OnTabSelectedListener {

    private Context context;
    private ViewPager viewPager;
    private int selectedColor;
    private int unselectedColor;
    private boolean tabsClickable = true;

    public Tabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Returns the layout's first child when that child is a ViewGroup, otherwise null, so callers
     * can skip the loop when no strip exists.
     */
    private ViewGroup getTabStrip(TabLayout tabLayout) {
        if (tabLayout != null) {
            if (tabLayout.getChildCount() > 0) {
                View strip = tabLayout.getChildAt(0);
                if (strip != null && strip instanceof ViewGroup) {
                    return (ViewGroup) strip;
                }
            }
        }
        return null;
    }

    private void init(Context context) {
        this.context = context;
        this.addOnTabSelectedListener(this);

        // The unselected color comes from the theme's colorControlHighlight attribute, resolved to
        // a resource id and then to a color.
        this.selectedColor = AppUtils.getColorRes(context, R.color.colorAccent);
        this.unselectedColor = AppUtils.getColorRes(context, AppUtils.resolveThemeAttr(
                context, android.R.attr.colorControlHighlight).resourceId);
    }

    public void addTab(String label, String contentDesc) {
        TabLayout.Tab tab = this.newTab();
        tab.setContentDescription(contentDesc);
        tab.setText(label);
        this.addTab(tab);
    }

    public void setTabsEnabled(boolean clickable) {
        this.tabsClickable = clickable;
        ViewGroup tabStrip = getTabStrip(this);
        if (tabStrip != null) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setEnabled(clickable);
                }
            }
        }
    }

    /**
     * SRC_ATOP keeps the icon's shape and replaces its color; tabs without an icon are left alone,
     * and any exception is logged instead of thrown.
     */
    public void applyTabColor(TabLayout.Tab tab, boolean selected) {
        try {
            int color = (selected ? this.selectedColor : this.unselectedColor);
            Drawable drawable = tab.getIcon();
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }catch(Exception ex) {
            AppUtils.printError(ex);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // set unselected color
        this.applyTabColor(tab, false);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // set selected color
        this.applyTabColor(tab, true);
    }

    /**
     * Unlike setTabsEnabled, this also changes each tab view's clickability, and it reads the
     * strip directly as the first child cast to LinearLayout.
     */
    public void setTabsClickable(boolean clickable) {
        this.tabsClickable = clickable;
        LinearLayout tabStrip = ((LinearLayout) this.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setEnabled(clickable);
            tabStrip.getChildAt(i).setClickable(clickable);
        }
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        this.viewPager = viewPager;
        if (viewPager != null){
            if(viewPager.getAdapter() != null){
                // The observer only re-locks: while tabsClickable is false it disables the tab
                // views again, and otherwise it just logs.
                DataSetObserver dataObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        AppUtils.logDebug("onChanged");
                        if (!tabsClickable) {
                            setTabsEnabled(false);
                        }
                    }

                    @Override
                    public void onInvalidated() {
                        AppUtils.logDebug("onInvalidated");
                        if (!tabsClickable) {
                            setTabsEnabled(false);
                        }
                    }
                };

                viewPager.getAdapter().registerDataSetObserver(dataObserver);
            }
        }

    }
}
