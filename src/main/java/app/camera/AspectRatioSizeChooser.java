/*
 * Scores camera preview sizes for PreviewSizeChooser by how little each dimension must be scaled
 * to fill the viewfinder and, weighted more heavily, by how closely the aspect ratios match; the
 * framing rect is always the whole viewfinder.
 */
package app.camera;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class AspectRatioSizeChooser extends PreviewSizeChooser {

  /**
   * Folds a ratio onto values of at least 1, so 0.5 and 2 both become 2 and shrinking is penalised
   * the same as enlarging.
   */
  private static float inverseIfBelowOne(float value) {
    if (value < 1.0f) {
      value = 1.0f / value;
    }
    return value;
  }

  @Override
  protected float score(Size previewSize, Size viewfinderSize) {
    if (previewSize.width <= 0 || previewSize.height <= 0) {
      // A zero score sorts unknown sizes after every measured candidate, since those score above
      // zero.
      return 0.0f; // Image size is not known
    }
    float previewXYRatio = previewSize.width / (float) previewSize.height;
    float viewfinderXYRatio = viewfinderSize.width / (float) viewfinderSize.height;

    float scoreWidth = previewSize.width / (float) viewfinderSize.width;
    scoreWidth = inverseIfBelowOne(scoreWidth);
    float scoreHeight = previewSize.height / (float) viewfinderSize.height;
    scoreHeight = inverseIfBelowOne(scoreHeight);

    float scaleScore = 1.0f / scoreWidth / scoreHeight; // Prefer to scale each dimension less
    float diffVal = inverseIfBelowOne(previewXYRatio / viewfinderXYRatio); // Prefer previews with same aspect ratio as frame
    // The ratio mismatch is cubed: 1280x720 against 1920x1080 scores 1/1.5/1.5 ≈ 0.44 with no
    // ratio penalty, while 640x480 there has ratio 0.75, folded to 1.333, so its scale score is
    // multiplied by about 0.42.
    float finalScore = scaleScore * (1.0f / diffVal / diffVal / diffVal);
    return finalScore;
  }

  @Override
  public Rect getFramingRect(Size previewSize, Size viewfinderSize) {
    return new Rect(0, 0, viewfinderSize.width, viewfinderSize.height);
  }
}
