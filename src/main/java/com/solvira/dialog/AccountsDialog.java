/*
 * Shows the given account names as rows of a plain list in a light Material dialog. The picked
 * name goes to the "preference_name" preferences, the same file that SubscriptionActivity reads
 * for its purchase payload. With an empty list the dialog has no rows, so it can only be
 * cancelled.
 */
package com.solvira.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the device's account names; the one picked is saved as "email", then the callback runs and
 * the dialog closes.
 */
public class AccountsDialog extends Dialog {

    public interface OnAccountChosenListener {
        void onAccountChosen();
    }

    public AccountsDialog(Context context, final List<String> accountNames, final Activity activity, final OnAccountChosenListener callback) {
        super(context, android.R.style.Theme_Material_Light_Dialog);
        setTitle("Choose your account");
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, accountNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply writes to disk in the background, but the new value can be read from the
                // same preferences at once, so the callback can use it.
                activity.getSharedPreferences("preference_name", Context.MODE_PRIVATE).edit()
                        .putString("email", accountNames.get(position)).apply();
                callback.onAccountChosen();
                dismiss();
            }
        });
        setContentView(listView);
    }
}
