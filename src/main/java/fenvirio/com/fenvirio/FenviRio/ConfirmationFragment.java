/*
 * Shows a result screen whose message and icon depend on a success flag given to newInstance. The
 * flag is written both to a field and to the arguments bundle under "tipo", and onCreate reads it
 * back from the bundle, so it is restored when the fragment is rebuilt from its arguments.
 * onCreateView wires the confirm button to the inherited listener's onFinish and applies a bold
 * asset typeface to the header and a normal one to the message and button.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfirmationFragment extends BaseFragment {

    ImageView imageView;
    Button button;
    TextView messageView;
    private boolean success;

    /**
     * Setting the field directly makes the flag usable before onCreate runs; the bundle copy is
     * what onCreate relies on afterwards.
     */
    public static ConfirmationFragment newInstance(boolean success) {
        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.success = success;
        Bundle args = new Bundle();
        args.putBoolean("tipo", success);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are no arguments, success keeps whatever the field already holds.
        if (getArguments() != null) {
            success = getArguments().getBoolean("tipo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirmation, container, false);
        // An empty listener still consumes the tap, so touches on blank areas of this layout do
        // not pass through to views underneath it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks on the background
            }
        });

        button = rootView.findViewById(R.id.confirmButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener comes from BaseFragment and is not null-checked here, so it must be set
                // before the button can be tapped.
                listener.onFinish();
            }
        });

        imageView = rootView.findViewById(R.id.confirmationImage);
        messageView = rootView.findViewById(R.id.messageTextView);

        // Example: newInstance(false) leads here to failureMessage with error_icon;
        // newInstance(true) gives successMessage with success_icon.
        if (success) {
            messageView.setText(getResources().getString(R.string.successMessage));
            imageView.setImageResource(R.drawable.success_icon);
        } else {
            messageView.setText(getResources().getString(R.string.failureMessage));
            imageView.setImageResource(R.drawable.error_icon);
        }

        // Titles
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaBold.ttf");

        TextView headerView = ((TextView)rootView.findViewById(R.id.headerView));
        headerView.setTypeface(typeface);

        // The typeface variable is reused, so the header keeps the bold face while the message and
        // button get the normal one.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueNormal.ttf");

        messageView.setTypeface(typeface);
        button.setTypeface(typeface);

        return rootView;
    }

    /**
     * Returns true, so this screen asks for a back button.
     */
    @Override
    public boolean shouldShowBackButton() { return true; }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.confirmationTitle);
    }
}
