/*
 * build() moves whatever children the activity's content holds at that moment into a DrawerLayout,
 * with the modules' panel as its end drawer, so it must come after setContentView. The activity
 * has to call onStart and onStop itself for them to reach the modules.
 */
package io.palaima.debugdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import io.palaima.debugdrawer.module.DrawerModule;

/**
 * Stand-in for DebugDrawer (the library is not served here): build() moves the activity's content
 * into a DrawerLayout whose end drawer holds the modules' views; opening it refreshes them, and
 * onStart/onStop are passed on to them.
 */
public class DebugDrawer {
    private final DrawerModule[] modules;

    private DebugDrawer(Activity activity, DrawerModule[] modules) {
        this.modules = modules;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        DrawerLayout drawer = new DrawerLayout(activity);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            drawer.addView(child);
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (DrawerModule module : modules) {
            panel.addView(module.onCreateView(LayoutInflater.from(activity), panel));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(panel);
        drawer.addView(scroll, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                for (DrawerModule module : DebugDrawer.this.modules) {
                    module.onRefreshView();
                }
            }
        });
        content.addView(drawer);
    }

    public void onStart() {
        for (DrawerModule module : modules) {
            module.onStart();
        }
    }

    public void onStop() {
        for (DrawerModule module : modules) {
            module.onStop();
        }
    }

    public static class Builder {
        private final Activity activity;
        private DrawerModule[] modules = {};

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder modules(DrawerModule... modules) {
            this.modules = modules;
            return this;
        }

        public DebugDrawer build() {
            return new DebugDrawer(activity, modules);
        }
    }
}
