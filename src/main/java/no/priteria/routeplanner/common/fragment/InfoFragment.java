/*
 * Shows the app's info page in a WebView and loads it on demand. onCreateView makes the inflated
 * layout itself the WebView, and showInfoPage, which must be called after that, turns on
 * JavaScript and loads the URL from a string resource.
 */
package no.priteria.routeplanner.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.util.AnalyticsUtil;

public class InfoFragment extends Fragment implements TrackedFragment {

    private WebView webView;

    @Override
    public void onResume() {
        super.onResume();

        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }

        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a WebView, or this cast fails.
        webView = (WebView) inflater.inflate(R.layout.activity_info, container, false);
        return webView;
    }

    public void showInfoPage() {
        webView.getSettings().setJavaScriptEnabled(true);

        // With a WebViewClient set, links open inside this view instead of being handed to another
        // app.
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(getResources().getString(R.string.info_page_url));
    }

    @Override
    public String getScreenName() {
        return "Info page";
    }

}
