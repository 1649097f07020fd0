/*
 * An ArrayAdapter that asks each SpinnerItem whether its row may be picked, and dims the rows that
 * may not.
 */
package app.screens;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows SpinnerItems by their title in the given row layout, whose root is a TextView. Rows whose
 * item is not enabled (the hint, a promotion entered by code) cannot be picked from the list and
 * are drawn dimmed there.
 */
public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {

    public SpinnerItemAdapter(Context context, int layoutId, ArrayList<SpinnerItem> items) {
        super(context, layoutId, items);
        // The dropdown rows use the same layout, so the closed spinner and its open list match.
        setDropDownViewResource(layoutId);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Alpha is set both ways because row views are recycled: a dimmed view reused for an
        // enabled row must go back to 1.0.
        view.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
        return view;
    }
}
