/*
 * Shows a staff member's picture, name and bio from the Staff passed in the arguments, and
 * enlarges the picture with an animation when it is tapped. onCreate reads the Staff, onCreateView
 * binds the views and sets a translucent background, and onResume fills the views. The picture
 * becomes tappable only after its download succeeds. zoomImageFromThumb then animates an overlay
 * image from the thumbnail's bounds to the container's, and tapping the overlay animates it back.
 * mCurrentAnimator holds the running animation so that any new one cancels it first.
 */
package com.weldaza.fma.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.views.interfaces.ImageDownloadListener;
import com.weldaza.fma.views.widgets.CircleImageView;
import com.galrelor.data.services.http.services.MbDataService;

public class ScheduleStaffInfoFragment extends FMAFragment {

	public static final String ARG_STAFF_DATA = "ScheduleStaffInfo.ARGS_STAFF_DATA";

	/**
	 * Must be supplied through ARG_STAFF_DATA, because updateStaffData reads it without a check.
	 */
	private Staff staffData;
	private CircleImageView instructorPic;
	private TextView instructorName;
	private TextView instructorDescription;

    private ImageView expandedImageView;

    private View frameContainer;

    /**
     * Duration in milliseconds of both the zoom-in and zoom-out animations.
     */
    protected final long mShortAnimationDuration = 200;

    protected Animator mCurrentAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (args != null) {
			staffData = (Staff) args.getSerializable(ARG_STAFF_DATA);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_schedule_staff_info, container, false);

		instructorPic = (CircleImageView) v.findViewById(R.id.instructor_pic);
		instructorName = (TextView) v.findViewById(R.id.class_instructor);
		instructorDescription = (TextView) v.findViewById(R.id.staff_description);

        expandedImageView = (ImageView) v.findViewById(R.id.expanded_image);
        frameContainer = v.findViewById(R.id.container);

        View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        // The background color at 80% opacity, so content behind it shows through.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8f)));

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are refilled on every resume.
		updateStaffData();

	}

	private void updateStaffData() {
		instructorPic.setFillColorResource(R.color.classDetailTextColor);
        instructorPic.setBorderColorResource(R.color.classDetailTextColor);
		instructorPic.setDefaultImageResId(R.drawable.staff_profile);

        String thumbUrl = staffData.getImageUrl();
        // Without an image URL, any click listener is removed, so no zoom can start without a
        // loaded picture.
        if (thumbUrl != null) {
            instructorPic.setImageUrl(thumbUrl, MbDataService.getServiceInstance().getImageLoader());
            instructorPic.setResponseListener(new ImageDownloadListener() {

                @Override
                public void downloadSucceded() {
                    // The listener is installed only on success, so the zoom always has a
                    // downloaded drawable to show.
                    instructorPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            zoomImageFromThumb(instructorPic, instructorPic.getDrawable());
                        }
                    });
                }

                @Override
                public void downloadFinishedWithError() { }
            });
        } else {
            instructorPic.setOnClickListener(null);
        }

        // Name and bio are rendered as HTML, and a null bio becomes empty text.
        instructorName.setText(Html.fromHtml(staffData.getName()));
		instructorDescription.setText(staffData.getBio() != null ? Html.fromHtml(staffData.getBio()) : "");

	}

    private void zoomImageFromThumb(final View thumbView, Drawable imageDrawable) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        expandedImageView.setImageDrawable(imageDrawable);
        // A translucent black backdrop behind the enlarged picture.
        expandedImageView.setBackgroundColor(0xBB000000);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles start in screen coordinates and are shifted by the container's offset,
        // making them relative to the container. That matches the x and y properties being
        // animated.
        thumbView.getGlobalVisibleRect(startBounds);
        frameContainer.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // Widens or heightens the start bounds so they have the container's aspect ratio. Example:
        // container 1000x500 and thumbnail 100x100 gives 2 > 1, so startScale = 100/500 = 0.2,
        // startWidth = 200 and deltaWidth = 50. The start bounds become 200x100, centered on the
        // thumbnail.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden while the overlay covers it, and both collapse paths restore it.
        ViewCompat.setAlpha(thumbView, 0.0f);
        expandedImageView.setVisibility(View.VISIBLE);

        // A top-left pivot makes scaling grow from the animated x and y. Platforms lacking these
        // methods skip them.
        try {
            expandedImageView.setPivotX(0f);
            expandedImageView.setPivotY(0f);
        } catch  (NoSuchMethodError error) { }

        AnimatorSet set = new AnimatorSet();
        // Moves and scales the overlay together, from the adjusted thumbnail bounds at startScale
        // to the container bounds at full size.
        set.play(ObjectAnimator.ofFloat(expandedImageView, "x", startBounds.left, finalBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, "y", startBounds.top, finalBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, "scaleX", startScale, 1f)).with(ObjectAnimator.ofFloat(expandedImageView, "scaleY", startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;

        // A final copy so the click listener below can use it.
        final float startScaleFinal = startScale;
        // Tapping the overlay runs the same four animations in reverse. Whether the animation ends
        // or is cancelled, the thumbnail reappears and the overlay is hidden.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(expandedImageView, "x", finalBounds.left, startBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, "y", finalBounds.top, startBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, "scaleX", 1f, startScaleFinal)).with(ObjectAnimator.ofFloat(expandedImageView, "scaleY", 1f, startScaleFinal));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewCompat.setAlpha(thumbView, 1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }
}
