/*
 * Fills a layout with the details of the center held in AppState, reading that center once when
 * the view is built, and shows or removes the WiFi block depending on whether the center has a
 * network name.
 */
package app.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.Center;
import fenvirio.com.fenvirio.FenviRio.R;
import app.state.AppState;
import fenvirio.com.fenvirio.FenviRio.BaseFragment;

/**
 * Center info (menu step 4): the selected center's name, address, town, province, closing time
 * and, when the center has one, its WiFi network. WelcomeActivity opens it only with a center
 * selected.
 */
public class InfoFragment extends BaseFragment {

    /**
     * The arguments are empty; everything shown comes from AppState.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        TextView nameText = view.findViewById(R.id.infoName);
        TextView addressText = view.findViewById(R.id.infoAddress);
        TextView townText = view.findViewById(R.id.infoTown);
        TextView provinceText = view.findViewById(R.id.infoProvince);
        TextView closingText = view.findViewById(R.id.infoClosing);
        LinearLayout wifiLayout = view.findViewById(R.id.infoWifiLayout);
        TextView wifiNameText = view.findViewById(R.id.infoWifiName);
        TextView wifiPasswordText = view.findViewById(R.id.infoWifiPassword);

        // The center is read only when the view is created, so a later change of the selected
        // center shows only after the view is rebuilt; with no center the layout keeps its own
        // texts.
        Center center = AppState.getInstance().selectedCenter;
        if (center != null) {
            nameText.setText(center.name);
            addressText.setText(center.address);
            // trim drops the joining space when one part is empty: postal code "" and town
            // "Centro" give " Centro", which is shown as "Centro".
            townText.setText((center.postalCode + " " + center.town).trim());
            provinceText.setText(center.province);
            closingText.setText(center.closingTime);
            // The WiFi rows show only for a center that has a network.
            if (center.wifiName != null && !center.wifiName.isEmpty()) {
                wifiNameText.setText(center.wifiName);
                wifiPasswordText.setText(center.wifiPassword);
                wifiLayout.setVisibility(View.VISIBLE);
            } else {
                // GONE also frees the space of the hidden rows, which INVISIBLE would not.
                wifiLayout.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public boolean shouldShowBackButton() {
        // This menu screen shows no back button.
        return false;
    }

    @Override
    public String getTitle(Resources res) {
        // The screen title is the menu's info string.
        return res.getString(R.string.menu_info);
    }
}
