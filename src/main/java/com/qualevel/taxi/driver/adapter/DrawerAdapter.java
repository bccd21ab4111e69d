/*
 * Turns each DrawerItem of a list into one single-line platform row, with the item's title as its
 * text and its icon resource drawn on the left.
 */
package com.qualevel.taxi.driver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualevel.taxi.driver.obj.DrawerItem;

import java.util.ArrayList;

/** The drawer's menu: a row an item, its icon beside its title. */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the cast holds. ArrayAdapter inflates a
        // new row or reuses convertView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        DrawerItem item = getItem(position);
        row.setText(item.getTitle());
        // The three zeros leave the top, right and bottom without a drawable; an icon id of 0
        // would leave the left side empty too.
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        return row;
    }
}
