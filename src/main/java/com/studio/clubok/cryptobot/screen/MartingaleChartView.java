/*
 * Extends MartingaleChartLayout so the view inflates the container_martingale_chart layout into
 * itself, binds the radar chart and the four check boxes, and draws the chart. create builds the
 * view and calls onFinishInflate, which inflates the layout once and fires this instance's
 * OnViewChangedNotifier. That notifier runs onViewChanged, which wires each check box to its
 * toggle handler and then calls refresh, so the data sets exist by the time the user can toggle a
 * box.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.MartingaleUtil;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
@SuppressWarnings("unused")
public final class MartingaleChartView extends MartingaleChartLayout implements HasViews, OnViewChangedListener {


    /**
     * Prevents inflating and binding the views a second time when onFinishInflate is called again.
     */
    private boolean inflated = false;

    public static MartingaleChartLayout create(Context context, BaseFrameView rootLayout, MartingaleUtil.Result result) {
        MartingaleChartView instance = new MartingaleChartView(context, rootLayout, result);
        instance.onFinishInflate();
        return instance;
    }



    public MartingaleChartView(Context context, BaseFrameView rootLayout, MartingaleUtil.Result result) {
        super(context, rootLayout, result);
        // injector is already set when this line runs, because field initializers run right after
        // the super call.
        initInjector();
    }



    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private void initInjector() {
        // This view's notifier is made current only while registering, so the listener is added to
        // this instance's notifier; the previously current notifier is then put back.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(@IdRes int viewId) {
        // Looks up ids among this view's children, where onFinishInflate placed the inflated
        // layout.
        return findViewById(viewId);
    }


    @CallSuper
    @Override
    public void onViewChanged(@NonNull HasViews finder) {
        chart = finder.internalFindViewById(R.id.chart_radar);
        orderSizeBox = finder.internalFindViewById(R.id.cb_order_size);
        orderStepBox = finder.internalFindViewById(R.id.cb_order_step);
        profitStepBox = finder.internalFindViewById(R.id.cb_profit_step);
        profitSizeBox = finder.internalFindViewById(R.id.cb_profit_size);



        // 以下为View对象初始化
        if (orderSizeBox != null) {
            // Each box is wired to the handler for its own series; a box missing from the layout
            // simply gets no listener.
            orderSizeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onOrderSizeToggled(buttonView, isChecked);
                }
            });
        }
        if (orderStepBox != null) {
            orderStepBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onOrderStepToggled(buttonView, isChecked);
                }
            });
        }
        if (profitStepBox != null) {
            profitStepBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onProfitStepToggled(buttonView, isChecked);
                }
            });
        }
        if (profitSizeBox != null) {
            profitSizeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onProfitSizeToggled(buttonView, isChecked);
                }
            });
        }
        // Builds the chart only after chart has been looked up, because populateChart writes to it
        // directly.
        refresh();
    }



    @CallSuper
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // Attaches the layout's views as children of this view before notifyViewChanged asks
            // onViewChanged to find them.
            FrameLayout.inflate(getContext(), R.layout.container_martingale_chart, this);
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }



}
