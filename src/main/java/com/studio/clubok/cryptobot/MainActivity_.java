package com.studio.clubok.cryptobot;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import f.a.a.a.a_2;
import f.a.a.a.b_2;
import f.a.a.a.c_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Every setContentView overload calls injector.a after the layout is set, so it always runs with
 * views in place.
 */
@SuppressLint("Registered")
public final class MainActivity_ extends BotActivity implements a_2, b_2 {
    private final c_2 injector = new c_2();
    private final Map<Class<?>, Object> instanceCache = new HashMap<>();

    private void injectDependencies(Bundle bundle) {
        c_2.b(this);
        initViews();
    }

    @Override
    public <T extends View> T h(int i) {
        return findViewById(i);
    }

    @Override
    public void m(a_2 views) {
        // Notification channels and initialize run from here, once the injected views are ready.
        setUpNotifications();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The value returned by c_2.c is put back after super.onCreate. The swap lasts only
        // through injection and superclass setup.
        c_2 previousInjector = c_2.c(this.injector);
        injectDependencies(bundle);
        super.onCreate(bundle);
        c_2.c(previousInjector);
        // The layout is set last. Through the overrides below, this also triggers injector.a.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setContentView(int i) {
        super.setContentView(i);
        this.injector.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injector.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        this.injector.a(this);
    }
}
