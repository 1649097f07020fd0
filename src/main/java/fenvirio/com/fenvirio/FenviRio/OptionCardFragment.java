/*
 * A selectable card that shows a title and an icon and reports taps by an integer id. newInstance
 * stores the title, icon resource, id, height and selected flag in the bundle under the keys "aa"
 * to "ee", onCreate copies them into fields, and onCreateView inflates the card and applies them.
 * Once the view exists, setHeight resizes it and updateColors recolors both title and icon, and a
 * tap is passed to the listener registered with setOnCardClickListener.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screens.AppUtils;

public class OptionCardFragment extends Fragment {
    private String title;
    private int iconRes;
    private int id;
    private float height;
    private boolean selected;
    private OnCardClickListener listener;
    private TextView titleView;
    private ImageView iconView;
    private View rootView;

    /**
     * Unlike setting fields here, every value goes only into the bundle, so the fields stay at
     * their defaults until onCreate reads the same five keys back.
     */
    public static OptionCardFragment newInstance(String title, int iconRes, int id, float height, boolean selected) {
        OptionCardFragment fragment = new OptionCardFragment();
        Bundle args = new Bundle();
        args.putString("aa", title);
        args.putInt("bb", iconRes);
        args.putInt("cc", id);
        args.putFloat("dd", height);
        args.putBoolean("ee", selected);
        fragment.setArguments(args);
        return fragment;
    }

    // Updates the card height
    public void setHeight(float height) {
        this.height = height;
        if (rootView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.getLayoutParams();
            if (params != null) {
                // Math.round converts the float to whole pixels, e.g. 48.5f becomes 49 and 48.4f
                // becomes 48.
                params.height = Math.round(height);
                rootView.setLayoutParams(params);
            }
        }
    }

    /**
     * Needs titleView and iconView, which exist only after onCreateView, so calls made before then
     * have no views to update. colorId holds a resolved color value, not a resource id.
     */
    public void updateColors(boolean isSelected) {
        int colorId = isSelected ? AppUtils.getColorCompat(getActivity(), R.color.colorSelected) : AppUtils.getColorCompat(getActivity(), R.color.colorUnselected);
        titleView.setTextColor(colorId);

        Drawable icon = AppUtils.getDrawableCompat(getActivity(), iconRes);
        // SRC_ATOP paints only the icon's visible pixels, so the icon keeps its shape but takes
        // the selected or unselected color.
        icon.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);

        iconView.setImageDrawable(icon);
    }

    // Interface for click listener
    interface OnCardClickListener {
        /**
         * The id given is the one passed to newInstance, not the view's Android id.
         */
        void onCardClick(int id);
    }

    // Method to set the click listener
    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("aa");
            iconRes = getArguments().getInt("bb");
            // This private id field is separate from any view id; it is what the click handler
            // reports.
            id = getArguments().getInt("cc");
            height = getArguments().getFloat("dd");
            selected = getArguments().getBoolean("ee");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.option_card, container, false);

        titleView = view.findViewById(R.id.cardTitleView);
        iconView = view.findViewById(R.id.cardIconView);

        titleView.setText(title);
        iconView.setImageResource(iconRes);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is registered are ignored.
                if (listener != null) {
                    listener.onCardClick(id);
                }
            }
        });

        // Save the inflated view
        rootView = view;

        // Set the initial height
        setHeight(height);

        // Runs after titleView and iconView are assigned, which updateColors needs, and after
        // setHeight, which could only size the card once rootView was set.
        updateColors(selected);

        return view;
    }
}
