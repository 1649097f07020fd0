/*
 * Binds Service tickets to item_ticket rows showing charged amount, description, date and center
 * name, with alternating row backgrounds. The center name is looked up in AppState from the
 * ticket's centerId.
 */
package app.screens;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking.Service;
import fenvirio.com.fenvirio.FenviRio.R;
import app.state.AppState;

public class TicketListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public Context context;
	ArrayList items;
	private Resources resources;

  public TicketListAdapter(Context context, ArrayList items, Resources resources) {
    this.context = context;
    this.items = items;
    this.resources = resources;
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

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (inflater == null)
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (convertView == null)
      convertView = inflater.inflate(R.layout.item_ticket, null);

    TextView desc = convertView.findViewById(R.id.dateText);
    TextView promotion = convertView.findViewById(R.id.descriptionText);
    TextView vendingMachine = convertView.findViewById(R.id.centerText);
    TextView price = convertView.findViewById(R.id.priceText);
    LinearLayout linearLayout = (LinearLayout) convertView
        .findViewById(R.id.rowLayout);

    // Every item must be a Service; getView casts without checking.
    Service enl = (Service) getItem(position);

    price.setText(String.format("%.2f \u20ac", enl.chargedAmount));
    promotion.setText(enl.description);
    // An empty registrationDate leaves the date text unset; otherwise the year-month-day before
    // the first space is shown as day/month/year.
    if (!enl.registrationDate.isEmpty()) {
      String[] date_time = enl.registrationDate.split(" ");
      String[] fields = date_time[0].split("-");
      desc.setText(fields[2] + "/" + fields[1] + "/" + fields[0]);
    }

    // A non-numeric centerId, or any exception from getCenterName, blanks the center text instead
    // of failing the row.
    try {
      int machine = Integer.parseInt(enl.centerId);
      vendingMachine.setText(AppState.getInstance().getCenterName(
          machine));
    } catch (Exception e) {
      vendingMachine.setText("");
    }

    // Even rows use rowBackground and odd rows rowBackgroundAlt, the reverse of JsonOrderAdapter;
    // both branches set a color, so recycled rows never keep the old one.
    if (position % 2 == 0) {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackground));
    } else {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackgroundAlt));
    }

		return convertView;
	}
}
