/*
 * Renders one option in one of three layouts chosen from two argument flags: a checkbox when
 * checkable, an on/off toggle pair when expandable, or an underlined single link otherwise.
 * onCreate reads the flags and texts, onCreateView inflates the matching layout and binds its
 * views, and setChecked keeps the checked field and the visible state in step. A FieldCallback set
 * through setListener hears value changes and taps on the labels.
 */
package app.forms;

import fenvirio.com.fenvirio.FenviRio.R;
import app.screens.AppUtils;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragmento de una opción: casilla, selector de dos estados
 * o enlace con una marca que se muestra al pulsarlo
 */
public class OptionFragment extends Fragment
{
    private static final String KEY_IS_CHECKABLE = "new";
    private static final String KEY_IS_EXPANDIBLE = "1";
    private static final String KEY_LABEL = "2";
    private static final String KEY_DETAIL = "3";
    private static final String KEY_IS_CHECKED = "4";

    /**
     * Optional; every call on it is guarded by a null check.
     */
    private FieldCallback listener;

    private TextView titleView;
    private TextView subtitleView;
    private FrameLayout onPanel;
    private FrameLayout onButton;
    private FrameLayout offPanel;
    private FrameLayout offButton;

    private String label;
    private String detail;
    private boolean checkable;
    private boolean expandable;
    private boolean checked;
    private CheckBox checkBox;

    public OptionFragment() { }


    /**
     * Stores both flags as false, so a fragment built here ends in the single-link layout with no
     * detail text.
     */
    public static OptionFragment createExpandable(String label) {
        OptionFragment fragment = new OptionFragment();
       Bundle args = new Bundle();
        args.putBoolean(KEY_IS_CHECKABLE, false);
        args.putBoolean(KEY_IS_EXPANDIBLE, false);
        args.putString(KEY_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    public static OptionFragment createCheckable(String label, boolean checked) {
        OptionFragment fragment = new OptionFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_CHECKABLE, true);
        args.putBoolean(KEY_IS_EXPANDIBLE, false);
        args.putString(KEY_LABEL, label);
        args.putBoolean(KEY_IS_CHECKED, checked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            checkable = getArguments().getBoolean(KEY_IS_CHECKABLE);
            expandable = getArguments().getBoolean(KEY_IS_EXPANDIBLE);
            label = getArguments().getString(KEY_LABEL);
            // In the single-link case onCreate returns before reading the checked flag, leaving
            // checked false; expandable options read detail and checked, checkable ones read
            // checked only.
            if (!checkable) {
                if (expandable) {
                    detail = getArguments().getString(KEY_DETAIL);
                }
                else return;
            }
            checked = getArguments().getBoolean(KEY_IS_CHECKED);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    )
    {
        View rootView;

        if (checkable) {
            rootView = inflater.inflate(R.layout.option_checkable, container, false);
            checkBox = rootView.findViewById(R.id.optionCheck);
            // setChecked calls checkBox.setChecked again with the same value, which does not fire
            // this listener a second time, so the round trip ends there.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setChecked(isChecked);
                }
            });
            // Applies the initial state from the arguments; with a listener already set this also
            // sends onValueChanged.
            setChecked(checked);
        }
        else {
            if (expandable) {
                rootView = inflater.inflate(R.layout.option_toggle, container, false);
                titleView = rootView.findViewById(R.id.optionTitle);
                subtitleView = rootView.findViewById(R.id.optionSubtitle);
                onButton = rootView.findViewById(R.id.onButton);
                offButton = rootView.findViewById(R.id.offButton);

                int color0 = getResources().getColor(R.color.optionButton);
                // The casts need both button backgrounds to be GradientDrawable shapes, and both
                // buttons get the same optionButton color.
                GradientDrawable backgroundOn = (GradientDrawable) onButton.getBackground();
                backgroundOn.setColor(color0);
                GradientDrawable backgroundOff = (GradientDrawable) offButton.getBackground();
                backgroundOff.setColor(color0);

                onPanel = rootView.findViewById(R.id.onPanel);
                offPanel = rootView.findViewById(R.id.offPanel);

                titleView.setText(label);
                subtitleView.setText(detail);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLabelClicked();
                        }
                    }
                });
                subtitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLabelClicked();
                        }
                    }
                });

                // Shows the on button and hides the off button when checked, or the reverse,
                // before the panel taps are wired.
                setChecked(checked);

                // A panel tap sets its own state rather than toggling, so repeated taps on the
                // same panel leave it unchanged.
                onPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setChecked(true);
                    }
                });
                offPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setChecked(false);
                    }
                });
            }
            else {
                rootView = inflater.inflate(R.layout.option_single, container, false);
                titleView = rootView.findViewById(R.id.optionTitle);
                onButton = rootView.findViewById(R.id.onButton);
                GradientDrawable drawGrad = (GradientDrawable) onButton.getBackground();
                int buttonColor = AppUtils.getColorCompat(getContext(), R.color.singleOptionButton);
                drawGrad.setColor(buttonColor);
                onPanel = rootView.findViewById(R.id.onPanel);
                titleView.setText(label);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLabelClicked();
                        }
                    }
                });

                // The marker starts hidden, and checked is reset to false whatever the arguments
                // held.
                onButton.setVisibility(View.GONE);

                checked = false;
                // Sets checked directly instead of through setChecked, so no onValueChanged is
                // sent, and no tap in this layout clears it again.
                onPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButton.setVisibility(View.VISIBLE);
                        checked = true;
                    }
                });

                // The underline span covers the whole label, from index 0 to its length, and this
                // text replaces the plain label set above.
                SpannableString content = new SpannableString(label);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                titleView.setText(content);
            }
        }
        return rootView;
    }

    public boolean isChecked() {
        return checked;
    }


    public void setListener(FieldCallback listener) {
        this.listener = listener;
    }


    /**
     * Needs the view to exist, since each branch touches the views of the current mode; the
     * listener is told only after the views are updated.
     */
    public void setChecked(boolean value) {
        checked = value;
        if (checkable) {
            checkBox.setChecked(checked);
        }
        else {
            if (expandable) {
                if (checked) {
                    onButton.setVisibility(View.VISIBLE);

                    offButton.setVisibility(View.GONE);
                }
                else {
                    onButton.setVisibility(View.GONE);

                    offButton.setVisibility(View.VISIBLE);

                }
            }
            else {
                if (checked) {
                    onButton.setVisibility(View.VISIBLE);
                }
                else onButton.setVisibility(View.GONE);
            }
        }
        if (listener != null) {
            listener.onValueChanged();
        }

    }


}
