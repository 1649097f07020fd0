/*
 * Shows a tappable row with a title and a subtitle and passes any tap on it to a RowListener.
 * create packs both texts and a default-subtitle flag into the argument bundle, onCreate reads
 * them back, and onCreateView picks one of two layouts, fills both text views and wires the taps.
 * The listener is set separately through setListener and is held only in a field.
 */
package app.forms;

import fenvirio.com.fenvirio.FenviRio.R;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ActionRowFragment extends Fragment {
    private static final String KEY_TITLE = "1";
    private static final String KEY_SUBTITLE = "2";
    private static final String KEY_USEDEFSUBTIT = "3";

    private String title;
    private String subtitle;
    private View rootView;
    private boolean useDefaultSubtitle;

    /**
     * Null until setListener is called, so taps before then are dropped by onRowClicked.
     */
    private RowListener listener;

    private void onRowClicked() {
        if (listener != null) {
            listener.onRowClicked();
        }
    }

    /**
     * Always stores the flag as true, so rows built here use action_row_default and get the
     * subtitle fallback applied in onCreateView.
     */
    public static ActionRowFragment create(String title, String subtitle) {
        ActionRowFragment fragment = new ActionRowFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_SUBTITLE, subtitle);
        args.putBoolean(KEY_USEDEFSUBTIT, true);

        fragment.setArguments(args);
        return fragment;
    }

    public ActionRowFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only for a fragment made through the bare constructor; its texts
        // then stay null and the flag false.
        if (getArguments() != null) {
            title = getArguments().getString(KEY_TITLE);
            subtitle = getArguments().getString(KEY_SUBTITLE);
            useDefaultSubtitle = getArguments().getBoolean(KEY_USEDEFSUBTIT);

        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, 
        ViewGroup container,
        Bundle savedInstanceState
    ) 
    {
        // A true flag picks action_row_default. The other layout is only used when the arguments
        // lack the flag.
        int res = !useDefaultSubtitle ? R.layout.action_row : R.layout.action_row_default;
        rootView = inflater.inflate(res, container, false);
        TextView labelView = rootView.findViewById(R.id.rowTitle);
        labelView.setText(title);


        TextView fieldView = rootView.findViewById(R.id.rowSubtitle);
        // With the flag set, an empty subtitle is swapped for the book_cancel string:
        // create("Title", "") shows that string, while create("Title", "Extra") keeps "Extra".
        if (useDefaultSubtitle) {
            subtitle = subtitle.equals("") ? getString(R.string.book_cancel) : subtitle;
        }
        fieldView.setText(subtitle);

        Typeface tfBtn = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueNormal.ttf");
        labelView.setTypeface(tfBtn);
        fieldView.setTypeface(tfBtn);

        // The root and both text views share one handler, so a tap on any of them reaches
        // onRowClicked.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked();
            }
        });
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked();
            }
        });
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked();
            }
        });
        return rootView;
    }


    public void setListener(RowListener listener) {
        this.listener = listener;
    }
}
