/*
 * Shows the settings screen, filling a shared row layout for each entry, routing row taps to this
 * activity's onClick and displaying values read from SettingStorage. onCreate builds the rows in
 * init and opens PermissionDialog when Utils reports the permission missing. onResume rebuilds the
 * app-filter and view-type summaries each time the screen returns, so changes made elsewhere show
 * up. Taps open SettingAppListActivity, show a popup that saves the view type and broadcasts
 * Constants.ACTION_CHANGE_VIEW_TYPE, confirm clearing the database, or flip a switch whose new
 * state is saved at once.
 */
package com.draravan.NotiCenter.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.NotiCenter.Constants;
import com.draravan.NotiCenter.PermissionDialog;
import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.utils.Log;
import com.draravan.NotiCenter.utils.Utils;

import java.util.ArrayList;

/**
 * One listener serves every tappable row, and onClick dispatches on the view id, so each row needs
 * its own id.
 */
public class SettingsMainActivity extends Activity implements View.OnClickListener{
    private final String TAG = SettingsMainActivity.class.getSimpleName();
    private TextView mApplicationFilterSubTextView;
    private TextView mViewTypeSubTextView;
    private Switch mEdgeLightSwitchView;
    private Switch mShowOnLockView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);
        // Must follow setContentView, because init looks rows up by id in that layout.
        init();
        if (!Utils.isPermissionObtained(this)) {
            // The permission screen opens on top, and this activity stays underneath it.
            startActivity(new Intent(this, PermissionDialog.class));
        }
    }

    private void init() {
        setTitleText(R.id.application_filter_setting_title, R.string.filter_setting_title);
        // The returned summary view is kept so onResume can fill it with the selected app labels.
        mApplicationFilterSubTextView = setSubItemTextAndClickListener(R.id.application_filter_setting, this, R.string.setting_application_filter);

        setTitleText(R.id.display_setting_title, R.string.display_setting_title);

        mViewTypeSubTextView = setSubItemTextAndClickListener(R.id.view_type_settingr, this, R.string.view_type_setting);

        setTitleText(R.id.more_setting_title, R.string.more_setting_title);
        setSingleItemTextAndClickListener(R.id.remove_all_notification, this, R.string.clear_all);
        mShowOnLockView = setSwitchItemTextAndClickListener(R.id.show_notification_on_lock_setting, this, R.string.show_notification_on_lock_setting);
        // Shows on when the user has never set this switch.
        mShowOnLockView.setChecked(SettingStorage.isSwitchOn(this, SettingStorage.SwitchType.SHOW_ON_LOCK, true));
        // Attached after the initial setChecked, so loading the stored value does not write it
        // back; later changes, from the switch itself or from the row tap in onClick, are saved.
        mShowOnLockView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateShowOnLockSwitchStatus(isChecked);
            }
        });
    }

    private void updateShowOnLockSwitchStatus(boolean isChecked) {
        SettingStorage.setSwitchType(this, SettingStorage.SwitchType.SHOW_ON_LOCK, isChecked);
    }

    private void updateEdgeLightingSwitchStatus(boolean isChecked) {
        SettingStorage.setSwitchType(this, SettingStorage.SwitchType.EDGE_LIGHTING, isChecked);
    }

    /**
     * Header rows only get their setting_name text and no click listener.
     */
    private void setTitleText(int viewId, int titleTextId) {
        View view = findViewById(viewId);
        TextView textView = (TextView) view.findViewById(R.id.setting_name);
        textView.setText(titleTextId);

    }

    /**
     * Rows of this shape contain setting_name and sub_setting_name; the title is set here and the
     * summary view is returned for later updates.
     */
    private TextView setSubItemTextAndClickListener(int viewId, View.OnClickListener onClickListener, int titleTextId) {
        ViewGroup viewGroup = (ViewGroup) findViewById(viewId);
        viewGroup.setOnClickListener(onClickListener);
        TextView textView = (TextView) viewGroup.findViewById(R.id.setting_name);
        textView.setText(titleTextId);

        return (TextView)viewGroup.findViewById(R.id.sub_setting_name);
    }

    private void setSingleItemTextAndClickListener(int viewId, View.OnClickListener onClickListener, int titleTextId) {
        ViewGroup viewGroup = (ViewGroup) findViewById(viewId);
        viewGroup.setOnClickListener(onClickListener);
        TextView textView = (TextView) viewGroup.findViewById(R.id.setting_name);
        textView.setText(titleTextId);
    }

    /**
     * Makes the row visible, wires its click and returns the switch inside it so the caller can
     * set and observe its state.
     */
    private Switch setSwitchItemTextAndClickListener(int viewId, View.OnClickListener onClickListener, int titleTextId) {
        ViewGroup viewGroup = (ViewGroup) findViewById(viewId);
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.setOnClickListener(onClickListener);
        TextView textView = (TextView) viewGroup.findViewById(R.id.setting_name);
        textView.setText(titleTextId);
        return (Switch) viewGroup.findViewById(R.id.setting_switch);
    }
    @Override

    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume rather than once in init, so edits made in
        // SettingAppListActivity or in the popup appear on return.
        updateApplicationFilterSubTextView();
        updateViewTypeSubTextView();
    }

    private void updateViewTypeSubTextView() {
        String selectedType;

        // Any stored type other than CARD1 is labeled as the list view; CARD2 is what the popup's
        // "list" entry saves.
        if (SettingStorage.getViewType(this).ordinal() == SettingStorage.ViewType.CARD1.ordinal()) {
            selectedType = getResources().getString(R.string.view_type_card);
        } else {
            selectedType = getResources().getString(R.string.view_type_list);
        }
        mViewTypeSubTextView.setText(selectedType);
    }

    /**
     * Joins the labels of the stored packages with commas and no spaces. Packages that are not
     * installed throw NameNotFoundException and are skipped before anything is appended, and
     * isFirst only flips once a label is written, so no leading or doubled comma appears: [a,
     * missing, b] gives "A,B".
     */
    private void updateApplicationFilterSubTextView() {
        StringBuilder builder = new StringBuilder();
        ArrayList<String> pkgList = SettingStorage.getSeletedAppPkgListFromSPreference(this);
        PackageManager pm = getPackageManager();
        boolean isFirst = true;
        for (String pkgName : pkgList) {
            try {
                Log.d(TAG, "updateApplicationFilterSubTextView pkg=" + pkgName);
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                if (!isFirst) {
                    builder.append(',');
                } else {
                    isFirst = false;
                }
                builder.append(pm.getApplicationLabel(ai));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        mApplicationFilterSubTextView.setText(builder.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


       // The menu action clears the database immediately, without the confirmation dialog that the
       // remove_all_notification row shows, then has Utils refresh the views.
       switch (id) {
           case R.id.action_clear_all:
               //delete all in DB
               NotiCenterDatabaseHelper.getInstance(this).deleteAll();
               Utils.refreshViewData(this);
               break;
       }
        // The superclass result is returned even after handling the clear action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.application_filter_setting:
                Intent intent = new Intent(this, SettingAppListActivity.class);
                startActivity(intent);
                break;
            case R.id.view_type_settingr:
                showViewTypeListWindow(v);
                break;
            case R.id.remove_all_notification:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.remove_all_messages)
                        .setCancelable(true);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Only the OK button deletes; the database is cleared first and the views
                // refreshed afterwards, and the dialog closes on its own after a button press.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //delete all in DB
                        NotiCenterDatabaseHelper.getInstance(SettingsMainActivity.this).deleteAll();
                        Utils.refreshViewData(SettingsMainActivity.this);
                    }
                });
                builder.show();
                break;
            }
            case R.id.edge_lighting_setting:
            {
                boolean newState = !mEdgeLightSwitchView.isChecked();
                mEdgeLightSwitchView.setChecked(newState);
                updateEdgeLightingSwitchStatus(newState);
                break;
            }
            // A tap on the row flips its switch and saves the new state; setChecked also fires the
            // listener from init, which writes the same value again.
            case R.id.show_notification_on_lock_setting:
            {
                boolean newState = !mShowOnLockView.isChecked();
                mShowOnLockView.setChecked(newState);
                updateShowOnLockSwitchStatus(newState);
                break;
            }
            // Any tapped row whose id has no case here only shows a toast.
            default:
                Toast.makeText(this, "Not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The popup is anchored to the row's first child. Label position 0 saves CARD1 and position 1
     * saves CARD2, so the label array order must match the switch cases.
     */
    private void showViewTypeListWindow(View v) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAnchorView(((ViewGroup) v).getChildAt(0));

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,
                        R.layout.setting_view_type_list_item,
                        new String[]{getResources().getString(R.string.view_type_card), getResources().getString(R.string.view_type_list)});
        listPopupWindow.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                SettingStorage.setViewType(SettingsMainActivity.this, SettingStorage.ViewType.CARD1);
                                break;
                            case 1:
                                SettingStorage.setViewType(SettingsMainActivity.this, SettingStorage.ViewType.CARD2);
                                break;
                            default:
                        }

                        // After saving, the summary is refreshed, the popup is closed and the
                        // view-type change is broadcast so the view that shows notifications can
                        // redraw.
                        updateViewTypeSubTextView();
                        listPopupWindow.dismiss();
                        Utils.sendBRtoCocktailPanel(SettingsMainActivity.this,
                                Constants.ACTION_CHANGE_VIEW_TYPE);
                    }
                });
        // Width comes from a dimension resource, and the adapter is set before show so the popup
        // has items when it opens.
        listPopupWindow.setWidth((int)getResources().getDimension(R.dimen.seting_popup_width));
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.show();
    }
}
