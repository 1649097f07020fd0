/*
 * Shows one tappable line of text; the text travels in the argument bundle and is read back in
 * onCreate. A tap calls the ActionListener set through setListener, if there is one.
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

public class LinkFragment extends Fragment {
    private static final String KEY_TEXT = "1";

    private String text;
    private View rootView;

    private ActionListener listener;

    public LinkFragment() {}

    public static LinkFragment create(String title) {
        LinkFragment fragment = new LinkFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = getArguments().getString(KEY_TEXT);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.link_row, container, false);
        TextView labelView = rootView.findViewById(R.id.linkText);
        labelView.setText(text);
        // Only the text view is clickable, not the whole row, and taps before setListener are
        // ignored.
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction();
                }
            }
        });

        // The font is loaded from the app assets each time the view is built, so an activity must
        // be attached.
        Typeface tfBtn = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueNormal.ttf");
        labelView.setTypeface(tfBtn);
        return rootView;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
