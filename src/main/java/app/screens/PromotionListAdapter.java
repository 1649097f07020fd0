/*
 * Shows promotions as rows with a title, text and an image fetched from the promotion's URL on a
 * background task. Each row's ImageView carries the task started for it as its tag. A finished
 * task shows its bitmap only while it is still that tag, so a recycled row never displays an image
 * downloaded for the promotion it showed before.
 */
package app.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import app.booking.Promotion;
import fenvirio.com.fenvirio.FenviRio.R;

public class PromotionListAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  public Context context;
  ArrayList items;

  public PromotionListAdapter(Context context, ArrayList items) {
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

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (inflater == null)
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (convertView == null)
      convertView = inflater.inflate(R.layout.item_promotion, null);

    TextView text1 = convertView.findViewById(R.id.promotionTitle);
    ImageView image = convertView.findViewById(R.id.promotionImage);
    TextView text2 = convertView.findViewById(R.id.promotionText);
    LinearLayout linearLayout = (LinearLayout) convertView
        .findViewById(R.id.rowLayout);

    Promotion enl = (Promotion) getItem(position);

    text1.setText(enl.title);
    text2.setText(enl.text);
    String url = enl.imageUrl;
    // A reused row drops the image of its earlier promotion; only the row's latest task may set it.
    image.setImageDrawable(null);
    image.setTag(null);
    if ((url != null) && !url.isEmpty()) {
      // INVISIBLE hides the cleared image while the download runs; showBitmap makes it visible
      // again only when a bitmap arrives.
      image.setVisibility(View.INVISIBLE);
      ImageLoadTask task = new ImageLoadTask(image);
      image.setTag(task);
      task.execute(url);
    }

    if (position % 2 == 0) {
      linearLayout.setBackgroundColor(convertView.getResources().getColor(
          R.color.rowBackground));
    } else {
      linearLayout.setBackground(null);
    }

    return convertView;
  }

/**
 * Downloads one image off the UI thread; onPostExecute runs back on the UI thread, where the view
 * may be touched.
 */
private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView = null;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    public ImageLoadTask(ImageView imageView) {
      this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
      return downloadBitmap(urls);
    }

    protected Bitmap downloadBitmap(String... urls) {
      // Only the first URL is used; any failure, including a malformed URL or a stream
      // BitmapFactory cannot decode, yields null.
      String url = urls[0];
      Bitmap bm = null;
      try {
        URL imageUrl = new URL(url);
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream inputStream = imageUrl.openStream()) {
          bm = BitmapFactory.decodeStream(inputStream);
        }
      } catch (Exception e) {
        // on failure the image stays hidden
      }
      return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      showBitmap(result);
    }

    protected void showBitmap(Bitmap bm) {
      // A null bitmap, or a tag that now points to a newer task or to null after the row was
      // rebound without a URL, leaves the view as the row's latest binding set it.
      if (bm != null && imageView.getTag() == this) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bm);
      }
    }
  }
}
