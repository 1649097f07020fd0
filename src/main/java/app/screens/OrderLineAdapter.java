/*
 * Binds a list of Service lines to item_order_line rows, showing machine, description and price,
 * with badge and text colors chosen by each line's status. Because rows are recycled, every branch
 * sets visibility, badge background and colors explicitly. The machine badge is hidden on a line
 * that repeats the machine of the line just above, so only consecutive lines share a badge.
 */
package app.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking.Service;
import fenvirio.com.fenvirio.FenviRio.R;

public class OrderLineAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  public Context context;
  ArrayList items;

  public OrderLineAdapter(Context context, ArrayList items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressWarnings("deprecation")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (inflater == null)
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (convertView == null)
      convertView = inflater.inflate(R.layout.item_order_line, null);

    TextView vendingMachine = (TextView) convertView
        .findViewById(R.id.machineText);
    TextView desc = convertView.findViewById(R.id.lineDescriptionText);
    TextView price = convertView.findViewById(R.id.linePriceText);
    RelativeLayout linearLayout = (RelativeLayout) convertView
        .findViewById(R.id.rowLayout);

    // Items are cast to Service; the list must hold only Service objects.
    Service enl = (Service) getItem(position);

    vendingMachine.setText(String.valueOf(enl.machine));
    desc.setText(enl.description);
    price.setText(String.format("%.2f %s", enl.price, "\u20ac"));

    // the machine label is shown only on the first line of each machine
    String lastMachine = "";
    // Only the immediately preceding item is compared, ignoring case; position 0 compares against
    // an empty string, so its badge shows unless its machine is empty too.
    if (position > 0) {
      Service prevService = (Service) getItem(position - 1);
      if (prevService != null) {
        lastMachine = prevService.machine;
      }
    }
    if (lastMachine.equalsIgnoreCase(enl.machine)) {
      vendingMachine.setVisibility(View.INVISIBLE);
    } else {
      vendingMachine.setVisibility(View.VISIBLE);
    }

    // status is tested with String.matches, so STATUS_0 acts as a regular expression over the
    // whole string; any status that fails it gets the inactive badge and inactiveText colors.
    if (!enl.status.matches(Service.ServiceStatus.STATUS_0)) {
    	AppUtils.setBackgroundCompat(vendingMachine, AppUtils.loadDrawable(context.getResources(), R.drawable.machine_badge_inactive));
      vendingMachine.setTextColor(AppUtils.getColorCompat(context, R.color.inactiveText));
      desc.setTextColor(AppUtils.getColorCompat(context, R.color.inactiveText));
      price.setTextColor(AppUtils.getColorCompat(context, R.color.inactiveText));
    } else {
      AppUtils.setBackgroundCompat(vendingMachine, AppUtils.loadDrawable(context.getResources(), R.drawable.machine_badge_active));
      vendingMachine.setTextColor(AppUtils.getColorCompat(context, R.color.machineText));
      desc.setTextColor(AppUtils.getColorCompat(context, R.color.activeText));
      price.setTextColor(AppUtils.getColorCompat(context, R.color.activeText));
    }

    // Odd rows clear the background instead of leaving it alone, because a recycled row may still
    // carry the even-row color.
    if (position % 2 == 0) {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackground));
    } else {
      linearLayout.setBackground(null);
    }

    return convertView;
  }
}
