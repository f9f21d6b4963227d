/*
 * Shows one promotion as an image loaded from the promo's URL with an optional caption; tapping
 * the image opens the promo's link in a BrowserFragment. getFragment puts the Promo in the
 * arguments, onCreateView binds the views and reads it back, and onResume fills the views and
 * starts the download, so this repeats on every resume. A tap records an analytics event before
 * navigating.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.interfaces.ImageDownloadListener;
import com.weldaza.fma.views.widgets.ObservableNetworkImageView;
import com.galrelor.data.services.http.services.MbDataService;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment displays a single promotion
 */
public class PromoFragment extends FMAFragment {

    private static final String ARGS_PROMO = "PromoFragment.ARGS_PROMO";
    private TextView mPromoCaption;
    private ObservableNetworkImageView mPromoImage;
    private ProgressBar mLoading;

    private Promo promo;

    /**
     * Always create the fragment through this factory, so onCreateView finds the promo under
     * ARGS_PROMO; the promo is stored as a Serializable.
     */
    public static android.support.v4.app.Fragment getFragment(Promo promo) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_PROMO, promo);

        android.support.v4.app.Fragment promoFragment = new PromoFragment();
        promoFragment.setArguments(args);
        return promoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_promo, container, false);
        mPromoCaption = (TextView) v.findViewById(R.id.promo_caption);
        mPromoImage = (ObservableNetworkImageView) v.findViewById(R.id.promo_image);
        mLoading = (ProgressBar) v.findViewById(R.id.loading);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, promo stays null and onResume leaves the views untouched.
            promo = (Promo) args.get(ARGS_PROMO);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (promo != null) {
            // Called when promo is clicked to open webpage for promotion
            mPromoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPromoClick();
                }
            });

            // The caption is shown only for a non-empty title; a null or empty title uses GONE so
            // the caption takes no space.
            if (promo.getTitle() != null && !promo.getTitle().isEmpty()) {
                mPromoCaption.setVisibility(View.VISIBLE);
                mPromoCaption.setText(promo.getTitle());
            }
            else {
                mPromoCaption.setVisibility(View.GONE);
            }

            loadPromoImage();
        }
    }

    private void loadPromoImage() {
        // The image URL comes from the promo's url, while its link is used for the browser on tap.
        String thumbUrl = promo.getUrl();

        // Show progress bar while image is loading
        mLoading.setVisibility(View.VISIBLE);

        // Listener for when image is downloaded
        mPromoImage.setResponseListener(new ImageDownloadListener() {
            public void downloadSucceded() {
                mLoading.setVisibility(View.GONE);
            }
            // Nothing happens on failure, so the loading bar stays visible after a failed
            // download.
            public void downloadFinishedWithError() {
            }
        });

        // Uses the shared image loader from MbDataService.
        mPromoImage.setImageUrl(thumbUrl, MbDataService.getServiceInstance().getImageLoader());
    }

    private void onPromoClick() {
        String link = promo.getLink();
        // A promo without a link ignores taps and records no event.
        if (link == null || "".equals(link)) {
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        String flurryIdentifier = promo.getFlurryIdentifier();
        // Identifier is added only when non-empty; otherwise PromoClick is tracked with an empty
        // parameter map.
        if (flurryIdentifier != null && !"".equals(flurryIdentifier)) {
            parameters.put("Identifier", flurryIdentifier);
        }
        AnalyticsManager.getInstance().trackEvent("PromoClick", parameters);

        // Open webpage for promotion
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        // The browser fragment is pushed on the main navigation stack, so back returns to the
        // promo.
        activity.addFragmentToStack(BrowserFragment.getFragment(link));
    }
}
