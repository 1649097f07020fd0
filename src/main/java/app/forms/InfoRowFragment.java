/*
 * Shows one center as a row with its name and province, tinted as highlighted or normal, and
 * reports a tap to the MapFragment given at creation. create writes the center, the texts, the
 * flag and the handler straight into fields; no argument bundle is used, and onCreateView only
 * reads those fields.
 */
package app.forms;

import app.booking.Center;
import fenvirio.com.fenvirio.FenviRio.R;
import app.screens.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fenvirio.com.fenvirio.FenviRio.MapFragment;

public class InfoRowFragment extends Fragment {
    private String label;
    private String value;
    private Center item;
    private View rootView;
    private boolean highlighted;

    private TextView labelView;
    private TextView valueView;
    private MapFragment handler;

    /**
     * Skipped when no handler was passed; otherwise hands over the same Center the row was built
     * from.
     */
    private void onRowSelected() {
        if (handler != null) {
            handler.setSelectedStore(item);
        }
    }

    public static InfoRowFragment create(Center center, boolean highlighted, MapFragment handler) {
        InfoRowFragment fragment = new InfoRowFragment();
        fragment.label = center.name;
        fragment.highlighted = highlighted;
        fragment.value = center.province;
        fragment.handler = handler;
        fragment.item = center;
        return fragment;
    }

    public InfoRowFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        AppUtils.logInfo("inflater");
        rootView = inflater.inflate(R.layout.info_row, container, false);
        labelView = rootView.findViewById(R.id.infoLabel);
        valueView = rootView.findViewById(R.id.infoValue);

        labelView.setText(label);
        valueView.setText(value);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowSelected();
            }
        });

        // The background comes from one of two color resources: rowHighlighted when the flag is
        // set, rowNormal otherwise.
        if (highlighted) {
            rootView.setBackgroundColor(getResources().getColor(R.color.rowHighlighted));
        }
        else {
            rootView.setBackgroundColor(getResources().getColor(R.color.rowNormal));
        }

        return rootView;
    }
}
