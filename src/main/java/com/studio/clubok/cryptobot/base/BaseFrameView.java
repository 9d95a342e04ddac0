/*
 * Base for full-screen frame views built on a BaseActivity, either directly as a root or as a
 * child of another frame view. A root copies the host's session, bot, eventBus and requestBase and
 * uses the host for each callback role. A child copies all of these from its parent and takes the
 * nearest ancestor that implements MessageListener or TimeoutListener. Each view owns its own
 * CompositeDisposable: subscribe adds main-thread subscriptions, and detaching clears them before
 * onRelease. setup runs at the end of each constructor, before any subclass field initializers, so
 * it sees the copied fields but not subclass field defaults.
 */
package com.studio.clubok.cryptobot.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.studio.clubok.cryptobot.bot.MultiBot;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.callback.BaseCallback;
import com.studio.clubok.cryptobot.callback.MessageListener;
import com.studio.clubok.cryptobot.callback.ReadyCheck;
import com.studio.clubok.cryptobot.callback.ResponseListener;
import com.studio.clubok.cryptobot.callback.StateCallback;
import com.studio.clubok.cryptobot.callback.TimeoutListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.Subject;

public abstract class BaseFrameView extends FrameLayout implements ReadyCheck {
    public Context context;
    public AppCompatActivity activity;
    public BaseActivity host;
    public BaseFrameView root, parent;
    public BotClient session;
    public MultiBot bot;
    public int requestBase;

    public CompositeDisposable disposables;
    public Subject<EventProtocol> eventBus;
    public BaseCallback serviceHost;
    public StateCallback navigationHost;
    public ResponseListener contentHost;
    public MessageListener drawerController;
    public TimeoutListener fragmentHost;

    /**
     * Builds a root view: root is this, parent is null and fragmentHost stays null.
     */
    public BaseFrameView(Context context, BaseActivity host) {
        super(context);
        initFromHost(context, host);
        setup();
    }

    public BaseFrameView(Context context, BaseFrameView parent) {
        super(context);
        inheritFrom(context, parent);
        setup();
    }

    private void releaseResources() {
        clearSubscriptions();
    }

    /**
     * Does nothing when the observable is null or the container is disposed; clearSubscriptions
     * only clears it, so a view reattached after detaching can subscribe again. onSuccess runs on
     * the main thread.
     */
    public void subscribe(Observable observable, Consumer onSuccess) {
        if (disposables.isDisposed() || observable == null) return;
        disposables.add(observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess));
    }

    public abstract void onAttached();

    public void clearSubscriptions() {
        disposables.clear();
    }

    public abstract void setup();

    /**
     * Children share their parent's root, host and eventBus, but get a fresh disposable container
     * of their own.
     */
    void inheritFrom(Context context, BaseFrameView other) {
        this.context = context;
        activity = other.activity;
        host = other.host;
        root = other.root;
        parent = other;
        session = other.session;
        bot = other.bot;
        requestBase = other.requestBase;
        disposables = new CompositeDisposable();
        eventBus = other.eventBus;
        serviceHost = other.serviceHost;
        navigationHost = other.navigationHost;
        contentHost = other.contentHost;
        // A parent that is itself a MessageListener wins; otherwise the parent's own choice is
        // passed down, ending at the host for views under a root.
        drawerController = other instanceof MessageListener ? (MessageListener) other : other.drawerController;
        // Resolved like drawerController, except a root has none, so the chain yields null unless
        // an ancestor implements TimeoutListener.
        fragmentHost = other instanceof TimeoutListener ? (TimeoutListener) other : other.fragmentHost;
    }

    void initFromHost(Context context, BaseActivity host) {
        this.context = context;
        activity = host;
        this.host = host;
        root = this;
        parent = null;
        session = host.session;
        bot = host.bot;
        requestBase = host.requestBase;
        disposables = new CompositeDisposable();
        eventBus = host.eventBus;
        serviceHost = host;
        navigationHost = host;
        contentHost = host;
        drawerController = host;
    }

    public abstract void onRelease();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Consume all touches so they don't reach the views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Subscriptions are cleared before onRelease, so no subscriber callback runs while the
        // subclass releases its state.
        releaseResources();
        onRelease();
    }
}
