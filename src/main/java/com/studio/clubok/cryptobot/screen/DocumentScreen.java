/*
 * Binds the document screen's views and click handlers after its layout is inflated, using the
 * AndroidAnnotations notifier pattern. The constructor registers this object with a private
 * notifier. create() then calls onFinishInflate(), which inflates container_document into this
 * view once and fires that notifier. The notifier calls onViewChanged(), which looks up the title,
 * document and video views, wires the home, video and copy clicks, and then fills the text through
 * showDocument(), after every field it writes has been assigned.
 */
package com.studio.clubok.cryptobot.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.studio.clubok.cryptobot.R;
import com.studio.clubok.cryptobot.base.BaseActivity;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * DocumentView which represents document screen.
 */
@SuppressLint("ViewConstructor") public final class DocumentScreen extends DocumentView
    implements HasViews, OnViewChangedListener {
  /**
   * Keeps inflation and binding to a single run, even when onFinishInflate() is called again after
   * create() has already called it.
   */
  private boolean inflated = false;

  /**
   * A notifier owned by this view, so notifyViewChanged() reaches only listeners registered while
   * it was the current notifier.
   */
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public DocumentScreen(Context context,
      BaseActivity activity, String documentId) {
    super(context, activity, documentId);
    attachBinder();
  }

  /**
   * Creates an instance and inflates its layout.
   */
  public static DocumentView create(Context context, BaseActivity activity, String documentId) {
    DocumentScreen view = new DocumentScreen(context, activity, documentId);
    view.onFinishInflate();
    return view;
  }

  private void attachBinder() {
    // replaceNotifier() swaps the library's static current notifier and returns the old one.
    // Registering between the two swaps ties this listener to binder alone, and restoring the old
    // notifier leaves any outer registration untouched.
    OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousBinder);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // A lookup returns null when the id is not in the inflated layout, which is why each listener
    // below is guarded.
    titleView = finder.internalFindViewById(R.id.tv_title);
    docView = finder.internalFindViewById(R.id.tv_doc);
    youtubeButton = finder.internalFindViewById(R.id.btn_youtube);
    final View homeButton = finder.internalFindViewById(R.id.btn_home);
    final View contentView = finder.internalFindViewById(R.id.container_content);
    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onHomeClick();
        }
      });
    }
    if (youtubeButton != null) {
      youtubeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          onYoutubeClick();
        }
      });
    }
    if (contentView != null) {
      contentView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          copyContent();
        }
      });
    }
    showDocument();
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      // Attaches the inflated children to this view, so the lookups in onViewChanged() can find
      // them when notifyViewChanged() runs next.
      inflate(getContext(), R.layout.container_document, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
