/*
 * Shows one tab per quote asset of the bot and, under the tabs, the quote screen for the chosen
 * asset, swapping it into contentContainer with an animated scene change. start fills the tabs,
 * hooks tab selection to showQuote and shows the first asset's quote directly. showQuote picks the
 * long or short Quote for that asset, and switchScene runs the transition.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.base.BaseFrameView;
import com.studio.clubok.cryptobot.base.BaseActivity;
import com.studio.clubok.cryptobot.view.Tabs;

@SuppressLint("ViewConstructor")
public class AssetTabsScreen extends BaseFrameView {
    public AssetTabsScreen(Context context, BaseActivity activity) {
        super(context, activity);
    }

    Tabs tabs;
    FrameLayout contentContainer;

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onAttached() {
        prepare();
    }

    @Override
    public void setup() {

    }

    @Override
    public void onRelease() {

    }

    /**
     * When quote_asset_list is empty this only builds the (empty) tabs, since there is no first
     * asset to show.
     */
    public void start() {
        populateTabs();
        if (bot.quote_asset_list.size() > 0)
            showQuote(bot.quote_asset_list.get(0));
    }


    /**
     * A Scene built on contentContainer replaces that container's current content with view; a
     * null transition falls back to a plain ChangeBounds.
     */
    private void switchScene(View view, Transition transition) {
        Scene scene = new Scene(contentContainer, view);

        if (transition == null) {
            transition = new ChangeBounds();
        }

        TransitionManager.go(scene, transition);
    }

    private void prepare() {

    }

    private void populateTabs() {
        for (String asset_name :
                bot.quote_asset_list) {
            // The asset name is passed as both arguments; the selection listener later reads it
            // back from the tab text.
            tabs.addTab(asset_name, asset_name);
        }

        // Only onTabSelected reacts, showing the asset read from tab.getText(). The other two are empty.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String asset_name = (String) tab.getText();
                showQuote(asset_name);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showQuote(String asset_name) {
        Quote longQuote = bot.long_quote_map.get(asset_name);
        Quote shortQuote = bot.short_quote_map.get(asset_name);

        // The long quote is the default, and the short one is used only when it is started and the
        // long one is not. For example, long stopped and short started gives short, while both
        // stopped gives long.
        Quote quote = longQuote;
        if (!longQuote.isStart && shortQuote.isStart) {
            quote = shortQuote;
        }

        QuoteScreen quoteScreen = QuoteScreenContainer.create(context, this, quote);
        // The transition targets only the app bar and content ids, so ChangeBounds animates just
        // those views.
        Transition transition = new ChangeBounds();
        transition.addTarget(R.id.appBarLayout);
        transition.addTarget(R.id.container_content);
        switchScene(quoteScreen, transition);
    }

}
