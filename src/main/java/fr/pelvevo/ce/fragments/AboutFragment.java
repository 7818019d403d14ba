/*
 * Shows the service's about page in a WebView, at a URL built from the base URL of the current
 * user's configuration plus the path segments ce and about. Mailto links go to a mail app and
 * other links load in the same WebView. The search and logout menu items are hidden while it is
 * shown.
 */
package fr.pelvevo.ce.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.User;

import okhttp3.HttpUrl;

public class AboutFragment extends Fragment {

    private View rootView;

    private WebView uiWebview;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Without this, onPrepareOptionsMenu is not called for this fragment and the menu items
        // stay visible.
        setHasOptionsMenu(true);

        // Must come before the client is set below, as uiWebview is null until it runs.
        initializeFields();

        uiWebview.setWebViewClient(new WebViewClient() {
            // Ouvre les liens mailto: dans l'application de messagerie, les autres dans la WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView the app handled the URL, so other links load
                // only through the explicit loadUrl above.
                return true;
            }
        });

        HttpUrl aboutUrl = User.getCurrentConfig(getContext())
                .getService()
                .getBaseUrl()
                .addPathSegments("ce")
                .addPathSegments("about")
                .build();

        Log.i("#CE", "url = " + aboutUrl.toString());

        uiWebview.loadUrl(aboutUrl.toString());

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
    }

    private void initializeFields() {
        uiWebview = rootView.findViewById(R.id.about_webview);
    }

}
