/*
 * An ArrayAdapter that shows Accounts.Account entries as rows with an icon and a name. Row views
 * are reused, and their child views are cached in a ViewHolder stored as the row's tag.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.accounts.Accounts;

import java.util.ArrayList;

public class arrayAdapterAddAccount extends ArrayAdapter<Accounts.Account> {

    public arrayAdapterAddAccount(Context context, ArrayList<Accounts.Account> accounts) {
        super(context, R.layout.list_row_image_text, accounts);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Accounts.Account account = getItem(position);
        ViewHolder viewHolder;

        View result;

        // A new row inflates the layout and stores its child views in the tag. A recycled row
        // reads them back from the tag instead of calling findViewById again.
        if (convertView == null){
            viewHolder = new ViewHolder();

            result = LayoutInflater.from(getContext()).inflate(R.layout.list_row_image_text, parent, false);
            viewHolder.name = (TextView) result.findViewById(R.id.textView);
            viewHolder.icon = (ImageView) result.findViewById(R.id.imageView);

            result.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.name.setText(account.name);
        // The icon is applied as the view's background resource, not as its image source.
        viewHolder.icon.setBackgroundResource(account.icon);

        return result;
    }

    public static class ViewHolder {
        TextView name;
        ImageView icon;

        /**
         * Only the enclosing adapter can create holders.
         */
        private ViewHolder() {}
    }
}
