/*
 * Builds a FilterEditorView whose child views come from the container_filter_settings_new layout
 * and are wired through the AndroidAnnotations notifier. Each constructor registers the instance
 * as a listener on its own notifier. The createFor factories then call onFinishInflate, which
 * inflates the layout once and fires that notifier. onViewChanged then copies the inflated views
 * into the inherited fields, attaches click and text listeners and schedules the parent's reload,
 * which needs all of those fields set.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.bot.Algorithm;
import com.studio.clubok.cryptobot.bot.Quote;
import com.studio.clubok.cryptobot.base.BaseFrameView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ViewConstructor")
public final class BoundFilterEditorView extends FilterEditorView implements HasViews, OnViewChangedListener {
   /**
    * Guards the inflate-and-bind step, so a second onFinishInflate call only reaches the
    * superclass.
    */
   private boolean initialized = false;
   /**
    * Per-instance notifier: injectViews registers this view on it and onFinishInflate fires it.
    */
   private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

   public BoundFilterEditorView(Context context, BaseFrameView parent, Algorithm alg) {
      super(context, parent, alg);
      this.injectViews();
   }

   public BoundFilterEditorView(Context context, BaseFrameView parent, Quote quote) {
      super(context, parent, quote);
      this.injectViews();
   }

   /**
    * Use these factories rather than a bare constructor: construction only registers the listener,
    * and nothing is inflated or bound until onFinishInflate runs.
    */
   public static FilterEditorView createForAlgorithm(Context context, BaseFrameView parent, Algorithm alg) {
      BoundFilterEditorView view = new BoundFilterEditorView(context, parent, alg);
      view.onFinishInflate();
      return view;
   }

   public static FilterEditorView createForQuote(Context context, BaseFrameView parent, Quote quote) {
      BoundFilterEditorView view = new BoundFilterEditorView(context, parent, quote);
      view.onFinishInflate();
      return view;
   }

   private void injectViews() {
      // Makes this.binder the current global notifier so the static register call below lands on
      // it, then restores the previous notifier so other views being built are not affected.
      OnViewChangedNotifier prevBinder = OnViewChangedNotifier.replaceNotifier(this.binder);

      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(prevBinder);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Lookups search this view's own subtree, which holds the layout inflated in
      // onFinishInflate.
      return this.findViewById(id);
   }

   @Override
   public void onViewChanged(HasViews finder) {
      // An id missing from the layout leaves its field null; the listener wiring below checks for
      // that, but reload later uses the spinners and containers directly.
      this.title = finder.internalFindViewById(R.id.tv_title);
      this.currentFilters = finder.internalFindViewById(R.id.container_current_filters);
      this.filterCreator = finder.internalFindViewById(R.id.container_filter_creator);
      this.indicatorContainer = finder.internalFindViewById(R.id.container_indicator);
      this.mainSpinner = finder.internalFindViewById(R.id.spinner_main);
      this.timeFrameSpinner = finder.internalFindViewById(R.id.spinner_time_frame);
      this.actionSpinner = finder.internalFindViewById(R.id.spinner_action);
      this.operatorIcon = finder.internalFindViewById(R.id.iv_operator);
      this.indicatorValue = finder.internalFindViewById(R.id.edt_indicator_value);
      this.addButton = finder.internalFindViewById(R.id.btn_add);
      if (this.operatorIcon != null) {
         this.operatorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
               BoundFilterEditorView.this.onOperatorClicked();
            }
         });
      }

      if (this.addButton != null) {
         this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
               BoundFilterEditorView.this.onAddClicked();
            }
         });
      }

      // Same view as indicatorValue, looked up again as a TextView to attach the watcher; each
      // edit reaches onValueChanged after the text has changed.
      TextView valueView = finder.internalFindViewById(R.id.edt_indicator_value);
      if (valueView != null) {
         valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
               BoundFilterEditorView.this.onValueChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
         });
      }

      // Deferred by 500 ms through scheduleReload; reload reads every field bound above.
      this.scheduleReload();
   }

   @Override
   public void onFinishInflate() {
      if (!this.initialized) {
         this.initialized = true;
         // Inflates with this view as parent, so the layout's views become children that
         // internalFindViewById can reach.
         FrameLayout.inflate(this.getContext(), R.layout.container_filter_settings_new, this);
         this.binder.notifyViewChanged(this);
      }

      super.onFinishInflate();
   }
}
