/*
 * A CursorAdapter that lists linked accounts from a cursor. Each row has a name, site icon,
 * auto-upload checkbox and enabled switch. Toggling either control writes the change straight to
 * SettingsDBHelper, using the account id stored in that control's tag. Columns are read by fixed
 * index except "enabled", which is looked up by name.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.databases.SettingsDBHelper;

public class cursorAdapterAccounts extends CursorAdapter {


    public cursorAdapterAccounts(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_row_accounts, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // newView sets no tag, so the holder and its click listeners are created on the first bind
        // of each view and then reused.
        cursorAdapterAccounts.ViewHolder holder = (cursorAdapterAccounts.ViewHolder)view.getTag();
        if(holder == null) {
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.textViewName);
            holder.icon = (ImageView) view.findViewById(R.id.imageView);
            holder.autoUpload = view.findViewById(R.id.checkBox);

            // The listener is attached once per view and reads the account id from the tag, which
            // is reset on every bind. A recycled view therefore writes to the account it currently
            // shows.
            holder.autoUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDBHelper.getInstance(context)
                            .editAccountAutoUpload((Long) v.getTag(), ((CheckBox) v).isChecked());
                }
            });

            holder.enabled = view.findViewById(R.id.switchEnable);
            holder.enabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDBHelper.getInstance(context)
                            .changeEnabled((Long)v.getTag(), ((SwitchCompat)v).isChecked());
                }
            });


            view.setTag(holder);
        }

        // Fixed column positions: 0 is the id, 1 the site code and 2 the display name.
        holder.id = cursor.getLong(0);
        holder.siteCode = cursor.getInt(1);
        holder.name.setText(cursor.getString(2));
        holder.autoUpload.setTag(holder.id);
        // Column 6 holds the auto-upload flag, and any nonzero value means checked.
        holder.autoUpload.setChecked(cursor.getInt(6) != 0);
        holder.icon.setImageResource(Accounts.getSiteIcon(holder.siteCode));


        // the "enabled" column may be missing; treat the account as enabled then
        int enabledIndex = cursor.getColumnIndex("enabled");
        boolean enabled = true;
        if(enabledIndex >= 0) {
            enabled = cursor.getInt(enabledIndex) != 0;
            holder.enabled.setChecked(enabled);
        } else {
            holder.enabled.setChecked(true);
        }
        // The tag is set on every bind so the switch listener acts on the current row's account.
        holder.enabled.setTag(holder.id);
    }

    public static class ViewHolder
    {
        public long id;
        public int siteCode;
        TextView name;
        ImageView icon;
        CheckBox autoUpload;
        SwitchCompat enabled;
    }

    public static interface OnAutoUploadClickedListener
    {
        void onAutoUpload(long id, boolean autoUpload);
    }

}
