/*
 * Builds a multiple-choice list with one row per package that has a launcher activity, sorted by
 * label without regard to case, and ticks the rows whose package is in the stored selection.
 * mPkgList records the package behind each row position, so onItemClick maps a tapped position
 * back to its package. It then updates mSelectedPkgSet and writes the whole set back to storage on
 * every tap. The set is seeded from storage rather than from the listed packages, so packages that
 * are never shown keep whatever state they had.
 */
package com.draravan.NotiCenter.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lists the installed apps that have a launcher entry, by label. Ticking or unticking one stores
 * the selection at once; selected packages that are not installed stay in the stored set.
 */
public class SettingAppListActivity extends Activity implements AdapterView.OnItemClickListener {
    private final String TAG = SettingAppListActivity.class.getSimpleName();
    /**
     * Index i holds the package of row i; it is filled once in init, in the same order as the
     * adapter's labels.
     */
    private final ArrayList<String> mPkgList = new ArrayList<String>();
    private HashSet<String> mSelectedPkgSet;
    private ListView mAppListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app_list);
        init();
    }

    private void init() {
        final PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<String[]> apps = new ArrayList<String[]>();
        HashSet<String> listedPkgSet = new HashSet<String>();
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            // A package with several launcher activities gets one row, labelled from the first
            // activity resolved for it; later duplicates fail the add and are skipped.
            if (listedPkgSet.add(info.activityInfo.packageName)) {
                apps.add(new String[]{pm.getApplicationLabel(info.activityInfo.applicationInfo).toString(),
                        info.activityInfo.packageName});
            }
        }
        // Sorting the label/package pairs before splitting them keeps labels and packages aligned,
        // e.g. "beta" and "Alpha" come out as Alpha, beta with their packages in the same order.
        Collections.sort(apps, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return a[0].compareToIgnoreCase(b[0]);
            }
        });

        ArrayList<String> labels = new ArrayList<String>();
        for (String[] app : apps) {
            labels.add(app[0]);
            mPkgList.add(app[1]);
        }

        // The stored selection is copied into a new HashSet, so the adds and removes below never
        // touch the collection storage returned.
        mSelectedPkgSet = new HashSet<String>(SettingStorage.getSeletedAppPkgListFromSPreference(this));
        mAppListView = (ListView) findViewById(R.id.app_list);
        mAppListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Checked states are set by position after the adapter is attached, so row i reflects
        // whether mPkgList's package i is selected.
        for (int i = 0; i < mPkgList.size(); i++) {
            mAppListView.setItemChecked(i, mSelectedPkgSet.contains(mPkgList.get(i)));
        }
        mAppListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String pkgName = mPkgList.get(position);
        // The row's checked state after the tap decides add or remove; adding a package twice or
        // removing an absent one leaves the set unchanged.
        if (mAppListView.isItemChecked(position)) {
            mSelectedPkgSet.add(pkgName);
        } else {
            mSelectedPkgSet.remove(pkgName);
        }
        Log.d(TAG, "onItemClick pkg=" + pkgName + " selected=" + mSelectedPkgSet);
        SettingStorage.putSeletedAppPkgListToSPreference(this, mSelectedPkgSet);
    }
}
