/*
 * Lists CostumerData in the platform's two-line row. ArrayAdapter inflates or reuses the row, and
 * getView then writes the order's name into the first line and its address into the second.
 */
package com.qualevel.taxi.driver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualevel.taxi.driver.obj.CostumerData;

import java.util.ArrayList;

/** The pending orders: a row an order, the customer's name over the address. */
public class OrderAdapter extends ArrayAdapter<CostumerData> {

    public OrderAdapter(Context context, ArrayList<CostumerData> orders) {
        // The field id text1 tells ArrayAdapter which TextView to fill, since this layout holds
        // two. That default text, taken from toString, is overwritten in getView.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, orders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        CostumerData order = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(order.getFull_name());
        ((TextView) row.findViewById(android.R.id.text2)).setText(order.getLocation_detail());
        return row;
    }
}
