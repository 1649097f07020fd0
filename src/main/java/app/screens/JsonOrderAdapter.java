/*
 * Binds a JSON array of order objects to list rows, showing each order's total, promotion text and
 * date on alternating row backgrounds. The array is read directly, so getCount and getItem reflect
 * whatever it holds when the list asks. getView inflates item_order only when no recycled row is
 * offered and looks up the inflater once.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvirio.com.fenvirio.FenviRio.R;

public class JsonOrderAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  public Context context;
  JSONArray orders;
  private Resources resources;

  public JsonOrderAdapter(Context context, JSONArray items, Resources resources) {
    this.context = context;
    this.orders = items;
    this.resources = resources;
  }

  @Override
  public int getCount() {
    return orders.length();
  }

  @Override
  public Object getItem(int position) {
		// Returns null instead of throwing when JSONArray.get rejects the index.
		Object datElem = null;
		try {
			datElem = orders.get(position);
		} catch (JSONException ex) {
			// no element at this position
		}

		return datElem;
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
      convertView = inflater.inflate(R.layout.item_order, null);

    TextView desc = convertView.findViewById(R.id.orderDateText);
    TextView promotion = convertView.findViewById(R.id.descriptionText);
    TextView price = convertView.findViewById(R.id.priceText);
    LinearLayout linearLayout = (LinearLayout) convertView
        .findViewById(R.id.rowLayout);

    JSONObject order = (JSONObject) getItem(position);

    if (!order.optString("importe_total").isEmpty()) {
      // importe_total is parsed as a float and shown with two decimals and a euro sign; a
      // non-numeric value makes parseFloat throw.
      float chargedAmount = Float.parseFloat(order.optString("importe_total"));
      price.setText(String.format("%.2f \u20ac", chargedAmount));
    }
    if (order.optString("promotionText") != null)
      promotion.setText(order.optString("promotionText"));
    if ((order.optString("fecha_alta") != null) && !order.optString("fecha_alta").isEmpty()) {
      // fecha_alta is read as a dash-separated year-month-day before the first space; the time
      // part is dropped and the date is shown as day/month/year.
      String[] date_time = order.optString("fecha_alta").split(" ");
      String[] fields = date_time[0].split("-");
      desc.setText(fields[2] + "/" + fields[1] + "/" + fields[0]);
    }

    // Even positions get rowBackgroundAlt and odd ones rowBackground; both branches set a color,
    // so a recycled row never keeps its earlier shade.
    if (position % 2 == 0) {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackgroundAlt));
    } else {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackground));
    }

    return convertView;
  }
}
