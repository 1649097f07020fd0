/*
 * Shows an account removal web page in a WebView, with a placeholder fragment over it until the
 * page finishes loading. The request URL carries the language plus the user id and token read from
 * the AppState singleton, so AppState must hold a user before the view is created. The WebView
 * starts hidden. The page-finished callback removes the placeholder and reveals the page, but only
 * while resumed is true.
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
import app.state.AppState;

public class UnsubscribeFragment extends BaseFragment {

    WebView webView;
    private EmptyFragment loadingFragment = null;

    public static UnsubscribeFragment newInstance ()
    {
        UnsubscribeFragment fragment = new UnsubscribeFragment();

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

        // Reuses the contact layout, which supplies the layout_web container and the web_view used
        // below.
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        LinearLayout linearLayoutMain = view.findViewById(R.id.layout_web);
        int main = linearLayoutMain.getId();

        loadingFragment = EmptyFragment.newInstance();

        // The placeholder goes through the parent fragment manager, and the page-finished callback
        // later removes it through that same manager.
        FragmentTransaction fm = getParentFragmentManager().beginTransaction();
        fm.add(main, loadingFragment);
        fm.commit();

        webView = view.findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // The user id and token are read from AppState when the view is created; a null user in
        // AppState would fail here.
        String url = "https://app.service.example/redirect.php?funcion=BAJA&cadena=1&idioma=" + getString(R.string.idioma)
                + "&idUser=" + AppState.getInstance().user.userId
                + "&token=" + AppState.getInstance().user.token;

        webView.loadUrl(url);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // An initial scale of 1 with a wide viewport and overview mode starts the page zoomed out
        // to fit the screen width; pinch zoom works without on-screen buttons.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When not resumed, the callback returns early, so the placeholder stays and the
                // WebView stays hidden; nothing here retries the reveal later.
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
        // Unlike the contact screen, this page shows a back button.
        return true;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.menu_unsub);
    }
}
