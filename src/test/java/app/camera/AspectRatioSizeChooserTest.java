/*
 * Checks how AspectRatioSizeChooser orders camera preview sizes against a viewfinder size, which
 * single preview it picks, and what framing rect it returns. Sizes are built from flat width and
 * height pairs, and lists are compared through their toString.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preview size choice: the same shape as the viewfinder first, then the least scaling; unknown sizes last. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioSizeChooserTest {
    private final AspectRatioSizeChooser chooser = new AspectRatioSizeChooser();

    private static List<Size> sizes(int... wh) {
        List<Size> list = new ArrayList<>();
        // Reads the values two at a time as width and height, so it needs an even count.
        for (int i = 0; i < wh.length; i += 2) {
            list.add(new Size(wh[i], wh[i + 1]));
        }
        return list;
    }

    private static String names(List<?> sizes) {
        return sizes.toString();
    }

    @Test
    public void ranksSameShapeThenLeastScalingAndUnknownLast() {
        Size viewfinder = new Size(1280, 720);
        List<Size> previews = sizes(640, 480, 1920, 1080, 0, 0, 1280, 960, 1280, 720);
        // 1920x1080 has the same 16:9 shape as the viewfinder, so it ranks before 1280x960, which
        // is 4:3. Among the 4:3 sizes, 1280x960 needs less scaling than 640x480, and 0x0 has no
        // shape, so it goes last.
        assertEquals("[1280x720, 1920x1080, 1280x960, 640x480, 0x0]",
                names(chooser.sortByPreference(previews, viewfinder)));

        // An upright viewfinder wants the upright preview of the same pixels.
        Size upright = new Size(720, 1280);
        List<Size> both = sizes(1280, 720, 720, 1280);
        assertSame(both.get(1), chooser.getBestPreview(both, upright));
    }

    @Test
    public void withoutViewfinderTheCameraOrderStandsAndTheFrameIsTheViewfinder() {
        List<Size> previews = sizes(320, 240, 1920, 1080);
        assertEquals("[320x240, 1920x1080]", names(chooser.sortByPreference(previews, null)));
        assertSame(previews.get(0), chooser.getBestPreview(previews, null));

        // With a 720x1280 viewfinder, the frame covers all of it whatever the preview size.
        assertEquals(new Rect(0, 0, 720, 1280), chooser.getFramingRect(new Size(640, 480), new Size(720, 1280)));
    }
}
