/*
 * Shows an activity that explains the notification-access requirement and offers to open the
 * notification listener settings. onCreate sets the layout, window type, outside-touch behaviour
 * and title, then calls init before setContents, because setContents writes into the text views
 * that init looks up. The go button starts the settings screen in a new task and closes the
 * activity; the no-thanks button only closes it.
 */
package com.draravan.NotiCenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PermissionDialog extends Activity implements View.OnClickListener{

    private TextView mDialogMsg1_TextView;
    private TextView mDialogMsg2_TextView;
    private Button mDialogOK_Button;
    private Button mDialogCancel_Button;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_dialog);
        getWindow().setType(Constants.SEM_TYPE_EDGE_OVERLAY);
        // Touching outside the window does not close it, so the user leaves through one of the two
        // buttons or the back key.
        setFinishOnTouchOutside(false);
        setTitle(getResources().getString(R.string.permission_dialog_title));

        init();
        setContents();
    }

    public void init() {
        mDialogMsg1_TextView = (TextView) findViewById(R.id.perm_dialog_msg1);
        mDialogMsg2_TextView = (TextView) findViewById(R.id.perm_dialog_msg2);

        mDialogOK_Button = (Button) findViewById(R.id.perm_go_btn);
        mDialogOK_Button.setOnClickListener(this);
        mDialogCancel_Button = (Button) findViewById(R.id.perm_no_thx_btn);
        mDialogCancel_Button.setOnClickListener(this);
    }

    public void setContents() {

        String msg1 = getResources().getString(R.string.permission_dialog_msg1, getResources().getString(R.string.app_name));
        SpannableString msg1Modified = new SpannableString(msg1);
        // Bolds the first app_name.length() characters of the message. That covers the app name
        // only if the permission_dialog_msg1 format puts the name at the very start.
        msg1Modified.setSpan(new StyleSpan(Typeface.BOLD), 0, getResources().getString(R.string.app_name).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDialogMsg1_TextView.setText(msg1Modified);
        mDialogMsg2_TextView.setText(getResources().getString(R.string.permission_dialog_msg2));
    }

    /**
     * Override method for handling Permission dialog button clicks.
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        // Buttons are told apart by their view id, and any other id is ignored.
        switch(view.getId()) {
            case R.id.perm_go_btn:
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task, and finish
                // then closes this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.perm_no_thx_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
