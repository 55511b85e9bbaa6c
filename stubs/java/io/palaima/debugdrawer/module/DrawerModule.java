package io.palaima.debugdrawer.module;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for DebugDrawer's DrawerModule (the library is not served here): one panel of the
 * debug drawer.
 */
public interface DrawerModule {

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    void onRefreshView();

    void onStart();

    void onStop();
}
