/*
 * Shows a contact web page in a WebView, with a placeholder fragment over it until the page
 * finishes loading. The WebView starts hidden. The page-finished callback removes the placeholder
 * and reveals the page, but only while resumed is true.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import app.screens.EmptyFragment;

public class ContactFragment extends BaseFragment {

    WebView webView;
    private EmptyFragment loadingFragment = null;

    public static ContactFragment newInstance ()
    {
        ContactFragment fragment = new ContactFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        LinearLayout linearLayoutMain = view.findViewById(R.id.layout_web);
        int main = linearLayoutMain.getId();

        loadingFragment = EmptyFragment.newInstance();

        // The placeholder goes through the parent fragment manager into the layout_web container,
        // and the page-finished callback later removes it through the same manager.
        FragmentTransaction fm = getParentFragmentManager().beginTransaction();
        fm.add(main, loadingFragment);
        fm.commit();

        webView = view.findViewById(R.id.web_view);
        // Kept hidden until onPageFinished shows it, so only the placeholder is visible while
        // loading.
        webView.setVisibility(View.GONE);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The language parameter comes from the idioma string resource, so the page follows the
        // app's current locale.
        String url = "https://app.service.example/redirect.php?funcion=CONTACTO&cadena=1&idioma=" + getString(R.string.idioma);
        webView.loadUrl(url);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // An initial scale of 1 with a wide viewport and overview mode starts the page zoomed out
        // to fit the screen width; pinch zoom stays available without on-screen zoom buttons.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When not resumed, the callback returns early, so the placeholder stays in place
                // and the WebView stays hidden; nothing here retries the reveal later.
                if (!resumed)
                    return;

                FragmentTransaction fm = getParentFragmentManager().beginTransaction();
                fm.remove(loadingFragment);
                fm.commit();

                webView.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }


    @Override
    public boolean shouldShowBackButton() {
        return false;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.contacto);
    }
}
