/*
 * Stand-in, not the vendor's code: the Edge panel host's side. It keeps which panels each
 * provider has, the views last pushed to each panel and the list reloads asked for; getPanel is
 * the host's own read of them. See README.md.
 */
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SlookCocktailManager {
    private static SlookCocktailManager sInstance;

    /** What the host holds for one panel. */
    public static final class Panel {
        public RemoteViews views;
        public RemoteViews helpViews;
        /** The view ids whose data the app asked to reload, in order. */
        public final List<Integer> reloads = new ArrayList<Integer>();
    }

    private final Map<ComponentName, Set<Integer>> mCocktailIds = new HashMap<ComponentName, Set<Integer>>();
    private final Map<Integer, Panel> mPanels = new HashMap<Integer, Panel>();

    public static synchronized SlookCocktailManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SlookCocktailManager();
        }
        return sInstance;
    }

    public synchronized int[] getCocktailIds(ComponentName provider) {
        Set<Integer> ids = mCocktailIds.get(provider);
        if (ids == null) {
            return new int[0];
        }
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }

    public void updateCocktail(int cocktailId, RemoteViews views) {
        getPanel(cocktailId).views = views;
    }

    public void updateCocktail(int cocktailId, RemoteViews views, RemoteViews helpViews) {
        Panel panel = getPanel(cocktailId);
        panel.views = views;
        panel.helpViews = helpViews;
    }

    public void notifyCocktailViewDataChanged(int cocktailId, int viewId) {
        getPanel(cocktailId).reloads.add(viewId);
    }

    public synchronized Panel getPanel(int cocktailId) {
        Panel panel = mPanels.get(cocktailId);
        if (panel == null) {
            panel = new Panel();
            mPanels.put(cocktailId, panel);
        }
        return panel;
    }

    synchronized void addCocktailIds(ComponentName provider, int[] cocktailIds) {
        Set<Integer> ids = mCocktailIds.get(provider);
        if (ids == null) {
            ids = new LinkedHashSet<Integer>();
            mCocktailIds.put(provider, ids);
        }
        for (int id : cocktailIds) {
            ids.add(id);
        }
    }

    synchronized void removeCocktailIds(ComponentName provider) {
        Set<Integer> ids = mCocktailIds.remove(provider);
        if (ids != null) {
            for (int id : ids) {
                mPanels.remove(id);
            }
        }
    }
}
