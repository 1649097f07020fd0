package app.camera;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.common.CameraSize;

/**
 * Subclasses of this class compare camera image resolutions and choose the most desirable ones.
 */
public abstract class PreviewSizeChooser {

  private static final String TAG = "q";

  public List sortByPreference(List previewSizes, final CameraSize viewfinderSize) {
    if (viewfinderSize == null) {
      return previewSizes;
    }

    Collections.sort(previewSizes, new Comparator() {
      public int compareSizes(CameraSize sizeA, CameraSize sizeB) {
        float aScore = score(sizeA, viewfinderSize);
        float bScore = score(sizeB, viewfinderSize);
        return Float.compare(bScore, aScore);
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareSizes((CameraSize) o1, (CameraSize) o2);
      }
    });
    return previewSizes;
  }

  public CameraSize getBestPreview(List previewSizes, CameraSize viewfinderSize) {
    List inOrder = sortByPreference(previewSizes, viewfinderSize);
    Log.i(TAG, "Viewfinder size: " + viewfinderSize);
    Log.i(TAG, "Preview in order of preference: " + inOrder);
    return (CameraSize) inOrder.get(0);
  }

  protected abstract float score(CameraSize previewSize, CameraSize viewfinderSize);

  public abstract Rect getFramingRect(CameraSize previewSize, CameraSize viewfinderSize);

}
