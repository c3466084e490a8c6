/*
 * Shows folder items in a list and puts a check mark on the row whose id equals the folder id
 * saved in default shared preferences.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import jp.co.zalsavel.viewer.R;
import app.storage.FolderItem;

import java.util.List;

public class FolderListAdapter extends ArrayAdapter {

    public FolderListAdapter(Context context, List objects) {
        // The parent adapter inflates this layout and writes each item's toString text into the
        // view with this id.
        super(context, R.layout.folder_selection_item, R.id.folder_item_layout, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View buff = super.getView(position, convertView, parent);
        FolderItem fi = (FolderItem)getItem(position);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is read again for every row. The default -1 marks no row unless some
        // folder's id is -1.
        long current = prefs.getLong("folder_id", -1);
        ImageView selection = buff.findViewById(R.id.uselect);
        if(current == fi.getId()) {
            selection.setImageResource(R.drawable.ic_check_mark);
        } else {
            // Rows are reused through convertView, so the mark has to be cleared here or a reused
            // row would keep it.
            selection.setImageBitmap(null);
        }
        return buff;
    }

}
