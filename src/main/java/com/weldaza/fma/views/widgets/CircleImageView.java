/*
 * Draws a Volley network image as a circle. onDraw paints a filled circle, clips the canvas to
 * that circle for the image, then strokes a border on top. Failed loads are recognised because the
 * constructor installs a marker error id. setImageResource swaps that id for the remembered
 * default image and tells the optional listener; setImageBitmap reports each non-null bitmap as a
 * success.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.weldaza.fma.views.interfaces.ImageDownloadListener;

/**
 * A network image drawn inside a circle over a fill colour, with a border around it.
 */
public class CircleImageView extends NetworkImageView {

    // Volley shows the error image only through setImageResource; this marker id tells a failed
    // load apart from the default image and is never drawn.
    private static final int ERROR_MARKER = android.R.color.transparent;

    /**
     * Both paints are transparent until a colour resource is set, so fill and border stay
     * invisible by default.
     */
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    /**
     * Remembered because the parent's default id is not read back here; setImageResource needs it
     * as the fallback shown after a failure.
     */
    private int mDefaultImageId;
    private ImageDownloadListener mListener;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // Must stay the error id: setImageResource relies on seeing exactly this value to detect a
        // failure.
        setErrorImageResId(ERROR_MARKER);
    }

    public void setFillColorResource(int colorRes) {
        mFillPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setBorderColorResource(int colorRes) {
        mBorderPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setResponseListener(ImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
        super.setDefaultImageResId(defaultImage);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Volley may pass a null bitmap while a load is still pending, and only a real bitmap
        // counts as a success.
        if (bm != null && mListener != null) {
            mListener.downloadSucceded();
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (resId != ERROR_MARKER) {
            super.setImageResource(resId);
            return;
        }
        // The default image stands in for an error image, so a failed load looks the same as no
        // image at all.
        super.setImageResource(mDefaultImageId);
        if (mListener != null) {
            mListener.downloadFinishedWithError();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke is subtracted because a stroke is centred on the path. In a 100 by 80 px
        // view at density 2 the stroke is 4, so the radius is 40 − 2 = 38 and the border ends
        // exactly at the edge.
        float radius = Math.min(cx, cy) - mBorderPaint.getStrokeWidth() / 2;
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        // The save and restore keep the clip only for the image. Without them the border drawn
        // next would be clipped to its inner half.
        int saved = canvas.save();
        mClip.reset();
        mClip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        canvas.drawCircle(cx, cy, radius, mBorderPaint);
    }
}
