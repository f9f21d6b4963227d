/*
 * Loads a URL from the fragment arguments into an embedded WebView, showing a translucent overlay
 * and a progress bar while a page loads. An action-bar button sends the same URL to an external
 * app. getFragment normalizes the link and stores it in the arguments, and onCreateView configures
 * the WebView and then loads the URL through processArguments. WebClient shows the overlay when a
 * page starts and hides it when the page finishes, while FMAWebChromeClient feeds the progress
 * bar. onResume installs the action-bar view and onPause clears it, so the host must implement
 * FMAActionBarCustomViewInterface.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weldaza.fma.R;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import timber.log.Timber;

public class BrowserFragment extends FMAFragment {

    public static final String ARGUMENT_URL = "BrowserActivity.EXTRA_URL";

    /* Variables */
    private WebView webView;
    /**
     * WebClient posts its visibility changes through this handler, so they run on the queue of the
     * thread that created the fragment.
     */
    protected Handler mHandler = new Handler();
    private ProgressBar progressBar;
    private View modalView;

    /**
     * link must not be null, since startsWith is called on it.
     */
    public static FMAFragment getFragment(String link) {
        FMAFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();

        // Prefix a scheme when the link has none
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "http://" + link;
        }
        args.putString(ARGUMENT_URL, link);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser, container, false);

        webView = (WebView) v.findViewById(R.id.webview);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        modalView = v.findViewById(R.id.modal);
        // The overlay uses the frost menu colour passed through ColorHelper.adjustAlpha with a
        // factor of 0.8f.
        modalView.setBackgroundColor(ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(),
                R.color.menuBackgroundFrost), 0.8f));

        Bundle arguments = getArguments();
        // The clients come from overridable factory methods, so a subclass can supply its own.
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
        ViewCompat.setNestedScrollingEnabled(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // The SetJavaScriptEnabled lint warning for this call is suppressed by the annotation on
        // the method.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // The URL is loaded only after the clients and settings are set, so the first page start
        // already drives the overlay and the progress bar.
        processArguments(arguments);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle arguments = getArguments();

        // The cast throws a ClassCastException if the host does not implement the interface.
        FMAActionBarCustomViewInterface activity = (FMAActionBarCustomViewInterface) getActivity();
        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);
        final IconTextView openExternalBrowserButton = (IconTextView) activity.getActionBarCustomView()
                .findViewById(R.id.schedule_share);
        // Iconify renders a key wrapped in braces as the matching FontAwesome glyph.
        openExternalBrowserButton.setText("{" + FontAwesomeIcons.fa_external_link.key() + "}");
        openExternalBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // arguments is captured when the fragment resumes, so the button reopens the
                // original URL, not a page reached later inside the WebView.
                if (arguments != null && arguments.containsKey(ARGUMENT_URL)) {
                    String external_url = arguments.getString(ARGUMENT_URL);
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(external_url));

                    // Check that some activity can open the link
                    PackageManager packageManager = getActivity().getPackageManager();
                    List<ResolveInfo> resolvedIntentActivities = packageManager
                            .queryIntentActivities(linkIntent, 0);

                    // An empty list means no app can handle the intent, and skipping startActivity
                    // avoids an ActivityNotFoundException.
                    if (!resolvedIntentActivities.isEmpty()) {
                        // Open external link
                        getActivity().startActivity(linkIntent);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // This pairs with the installation in onResume, so the external-link button does not
        // outlive the fragment in the action bar.
        super.onPause();
        ((FMAActionBarCustomViewInterface) getActivity()).setActionBarCustomView(null);
    }

    protected void processArguments(Bundle extras) {
        // Without a URL argument the WebView stays blank and the overlay never appears.
        if (extras != null && extras.containsKey(ARGUMENT_URL)) {
            String external_url = extras.getString(ARGUMENT_URL);
            Timber.d("Loading URL: %1$s", external_url);
            webView.loadUrl(external_url);
        }
    }

    protected void popFragment() {
        // Pops the back stack when MainNavigationActivity is the host, otherwise closes the whole
        // activity.
        if (getActivity() instanceof MainNavigationActivity) {
            ((MainNavigationActivity) getActivity()).popFragmentStack();
        } else {
            getActivity().finish();
        }
    }

    private class FMAWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The WebView reports progress from 0 to 100, which matches the default maximum of the
            // bar.
            progressBar.setProgress(progress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Define a callback so that we know when the WebView has fully loaded the page.
     */
    protected class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Posting through mHandler defers the change to the handler's queue instead of
            // applying it inside the WebView callback.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    modalView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each navigation is loaded in this same WebView, and returning true marks it as
            // handled, so links never leave the fragment.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Both the bar and the overlay are hidden together, undoing onPageStarted.
                    progressBar.setVisibility(View.GONE);
                    modalView.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Returns null before onCreateView has run.
     */
    public WebView getWebView() {
        return webView;
    }

    protected WebViewClient getWebViewClient() {
        return new WebClient();
    }

    protected WebChromeClient getWebChromeClient() {
        return new FMAWebChromeClient();
    }
}
