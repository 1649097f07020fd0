/*
 * Full-screen camera activity that reads one QR code and returns it to its caller. onCreate
 * inflates the layout, and initControls limits decoding to QR codes and starts continuous
 * scanning. The callback answers the first non-null text with RESULT_OK and puts the text under
 * "qr_result", then finishes. The cancel button finishes with no result data, and the camera view
 * is paused and resumed together with the activity.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.screens.AppUtils;

import com.google.zxing.BarcodeFormat;

import com.journeyapps.barcodescanner.BarcodeView;

import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.Arrays;
import java.util.List;

public class BarcodeScanner extends Activity {
    /**
     * Continuous decoding keeps calling the callback while frames are processed, so this flag lets
     * only the first result be sent and finish be called only once.
     */
    private boolean scanned = false;

    private Button cancelButton;
    private BarcodeView barcodeView;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null && !scanned) {

                scanned = true;

                String code = result.getText();

                AppUtils.logInfo("QR Scanned: " + code);

                Intent intent = new Intent();
                intent.putExtra("qr_result", code);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

        @Override
        public void possibleResultPoints(List resultPoints) {}
    };

    private void initControls() {
        AppUtils.logInfo("QR init controls!");

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        barcodeView = findViewById(R.id.barcodeView);

        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(formats));

        barcodeView.decodeContinuous(callback);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the Activity default, RESULT_CANCELED, for
                // the caller.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_scanner);

        initControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key event first; only keys it does not handle fall through to
        // the default behaviour.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }
}
