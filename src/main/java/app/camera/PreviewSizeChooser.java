/*
 * Base for strategies that rank camera preview sizes against a viewfinder size: subclasses supply
 * score and a framing rect, sortByPreference orders candidates by descending score, and
 * getBestPreview takes the first.
 */
package app.camera;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.journeyapps.barcodescanner.Size;

/**
 * Subclasses of this class compare camera image resolutions and choose the most desirable ones.
 */
public abstract class PreviewSizeChooser {

  private static final String TAG = "PreviewSizeChooser";

  /**
   * Sorts the given list in place and returns that same list; with no viewfinder size the list
   * comes back in its original order.
   */
  public List sortByPreference(List previewSizes, final Size viewfinderSize) {
    if (viewfinderSize == null) {
      return previewSizes;
    }

    Collections.sort(previewSizes, new Comparator() {
      public int compareSizes(Size sizeA, Size sizeB) {
        float aScore = score(sizeA, viewfinderSize);
        float bScore = score(sizeB, viewfinderSize);
        // Arguments are swapped so higher scores come first; each comparison recomputes both
        // scores.
        return Float.compare(bScore, aScore);
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareSizes((Size) o1, (Size) o2);
      }
    });
    return previewSizes;
  }

  public Size getBestPreview(List previewSizes, Size viewfinderSize) {
    List inOrder = sortByPreference(previewSizes, viewfinderSize);
    Log.i(TAG, "Viewfinder size: " + viewfinderSize);
    Log.i(TAG, "Preview in order of preference: " + inOrder);
    // Expects at least one candidate, since get(0) on an empty list throws.
    return (Size) inOrder.get(0);
  }

  protected abstract float score(Size previewSize, Size viewfinderSize);

  public abstract Rect getFramingRect(Size previewSize, Size viewfinderSize);

}
