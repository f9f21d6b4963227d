package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.weldaza.fma.views.interfaces.ImageDownloadListener;

/**
 * A network image that tells a listener when its image has arrived or failed to load.
 */
public class ObservableNetworkImageView extends NetworkImageView {

    // Volley reports a failed load only by showing the error image; this marker id tells the
    // failure apart and is never shown.
    private static final int ERROR_MARKER = android.R.color.transparent;

    private int errorImageId;
    private ImageDownloadListener listener;

    public ObservableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calling super skips the override, so Volley holds the marker while the caller's error
        // image is only stored.
        super.setErrorImageResId(ERROR_MARKER);
    }

    public void setResponseListener(ImageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void setErrorImageResId(int errorImage) {
        // The caller's image is only remembered here. Volley keeps the marker.
        errorImageId = errorImage;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap means no image arrived, so it does not count as a success.
        if (bm != null && listener != null) {
            listener.downloadSucceded();
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (resId != ERROR_MARKER) {
            super.setImageResource(resId);
            return;
        }
        // Without an error image, a failed load leaves the image it already shows.
        if (errorImageId != 0) {
            super.setImageResource(errorImageId);
        }
        if (listener != null) {
            listener.downloadFinishedWithError();
        }
    }
}
