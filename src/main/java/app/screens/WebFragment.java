/*
 * Builds a full-size WebView in code and loads the url passed in the arguments, with JavaScript on
 * and the page scaled to fit. When its view is destroyed, it tells the optional registration form
 * to reset its message.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows one web page (a web promotion, the terms page) in a WebView; links open inside it. It is
 * shown both in WelcomeActivity and over the registration form in LoginActivity, so it is a plain
 * fragment, not a registered screen. When it is closed, the registration form that opened it gets
 * its title back and hides the page's container.
 */
public class WebFragment extends Fragment {

    private String url;
    /**
     * Optional; only the two-argument factory sets it.
     */
    private RegistrationFragment registrationFragment;

    public static WebFragment newInstance(String url) {
        return newInstance(url, null);
    }

    public static WebFragment newInstance(String url, RegistrationFragment registrationFragment) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        // Not kept in the arguments: after a recreation nothing is reset on close.
        fragment.registrationFragment = registrationFragment;
        return fragment;
    }

    public WebFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url stays null.
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // A wide viewport together with overview mode lays the page out at its own width and then
        // zooms out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Setting a WebViewClient keeps link loads in this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isAdded guards against a form that has already left its activity.
        if (registrationFragment != null && registrationFragment.isAdded()) {
            registrationFragment.resetMessage();
        }
    }
}
