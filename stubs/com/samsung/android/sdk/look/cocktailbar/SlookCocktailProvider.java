/*
 * Stand-in, not the vendor's code: the base class of an Edge panel provider. It turns this
 * stand-in host's broadcasts (the actions and extras below, listed in the app's manifest) into
 * the calls that a provider overrides. See README.md.
 */
package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Routes each broadcast by its action to the matching callback, whose bodies here are empty. An
 * update carrying a non-null id array first records those panels for this provider in the shared
 * manager. A disable drops this provider's panels before onDisabled runs.
 */
public class SlookCocktailProvider extends BroadcastReceiver {
    public static final String ACTION_UPDATE = "com.samsung.android.sdk.look.cocktailbar.stub.UPDATE";
    public static final String ACTION_ENABLED = "com.samsung.android.sdk.look.cocktailbar.stub.ENABLED";
    public static final String ACTION_DISABLED = "com.samsung.android.sdk.look.cocktailbar.stub.DISABLED";
    public static final String ACTION_VISIBILITY_CHANGED = "com.samsung.android.sdk.look.cocktailbar.stub.VISIBILITY_CHANGED";
    /** int[]: the panels that an update names. */
    public static final String EXTRA_COCKTAIL_IDS = "cocktail_ids";
    public static final String EXTRA_COCKTAIL_ID = "cocktail_id";
    public static final String EXTRA_VISIBILITY = "visibility";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SlookCocktailManager manager = SlookCocktailManager.getInstance(context);
        ComponentName provider = new ComponentName(context, getClass());
        if (ACTION_UPDATE.equals(action)) {
            int[] cocktailIds = intent.getIntArrayExtra(EXTRA_COCKTAIL_IDS);
            if (cocktailIds != null) {
                manager.addCocktailIds(provider, cocktailIds);
                onUpdate(context, manager, cocktailIds);
            }
        } else if (ACTION_ENABLED.equals(action)) {
            onEnabled(context);
        } else if (ACTION_DISABLED.equals(action)) {
            manager.removeCocktailIds(provider);
            onDisabled(context);
        } else if (ACTION_VISIBILITY_CHANGED.equals(action)) {
            onVisibilityChanged(context, intent.getIntExtra(EXTRA_COCKTAIL_ID, 0),
                    intent.getIntExtra(EXTRA_VISIBILITY, 0));
        }
    }

    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
    }

    public void onEnabled(Context context) {
    }

    public void onDisabled(Context context) {
    }

    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
    }
}
