package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Interstitial represents a simple fullscreen view that has a view and a close
 * button, and displays in a new activity.
 */
public class Interstitial {
	/**
	 * Receives visibility changes and decides what closing means. show() installs a default whose
	 * close() calls doClose() when no delegate is given.
	 */
	public static interface Delegate {
		public void onVisibilityChange(boolean visible);

		public void close();
	}

	private static final int CLOSE_ICON_SIZE_DIPS = 50;
	protected View subView;
	private RelativeLayout containerView;
	protected RelativeLayout view;
	private ImageView closeButton;
	protected RelativeLayout.LayoutParams layout;// set this to override
													// full-screen default
	protected Delegate delegate;
	protected boolean usesCloseArea = true;// Set this to false to hide the
											// "X" close area
	protected boolean usesCloseIcon = true;// Set this to false to disable
											// the "X" icon on the close area,
											// leaving just a transparent
											// clickable area (useful if the
											// content provides its own close
											// button)
	protected boolean isFullScreen = true;// Set this to false to prevent
											// full-screen
	private WeakReference<InterstitialActivity> activity = new WeakReference<InterstitialActivity>(null);

	public Interstitial(View subView) {
		this.subView = subView;
	}

	public Activity getActivity() {
		return activity.get() == null ? null : activity.get();
	}

	public void show(Context parentContext, Delegate delegate) {
		// Does nothing while an activity from an earlier show() is still held. onDestroy() clears
		// that reference and allows another show().
		if (getActivity() == null) {
			this.delegate = delegate == null ? new Delegate() {
				@Override
				public void onVisibilityChange(boolean visible) {
				}

				@Override
				public void close() {
					Interstitial.this.doClose();
				}
			} : delegate;
			// Hands this object to InterstitialActivity, which calls onOpen() from its onCreate.
			LaggingActivity.start(parentContext, InterstitialActivity.class, this);
		}
	}

	protected View onOpen(InterstitialActivity activity) {
		this.activity = new WeakReference<InterstitialActivity>(activity);
		containerView = new RelativeLayout(activity);
		// A custom layout is centred in the screen; the default fills it. addRule changes the
		// caller's params object on every open.
		RelativeLayout.LayoutParams viewLayout = layout;
		if (viewLayout == null) {
			viewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			viewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		containerView.setLayoutParams(viewLayout);
		containerView.addView(subView);

		view = new RelativeLayout(activity);
		view.addView(containerView);

		if (usesCloseArea) {
			closeButton = new ImageView(activity);
			closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			int closeSize = DisplayHelper.dipsToPixels(activity, CLOSE_ICON_SIZE_DIPS);
			RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(closeSize, closeSize);
			closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton.setLayoutParams(closeLayout);
			// Must come after the activity reference is set and closeButton exists, or only the
			// flag would be stored.
			setUsesCloseIcon(usesCloseIcon);

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Interstitial.this.close();
				}
			});
			// Added to containerView, so with a custom layout the close area sits at the content's
			// top right, not the screen's.
			containerView.addView(closeButton);
		}
		return view;
	}

	/**
	 * Before onOpen() there is no activity, so this only records the flag, and onOpen() applies it
	 * later.
	 */
	protected void setUsesCloseIcon(boolean usesCloseIcon) {
		this.usesCloseIcon = usesCloseIcon;
		if (getActivity() != null) {
			if (usesCloseIcon) {
				// The icon is looked up by resource name at runtime, so the host app must ship a
				// drawable with this name.
				int closeId = view.getResources().getIdentifier("aim_close", "drawable", getActivity().getPackageName());
				closeButton.setImageResource(closeId);
			} else {
				closeButton.setImageDrawable(null);
			}
		}
	}

	protected void onVisibilityChange(boolean visible) {
		delegate.onVisibilityChange(visible);
	}

	protected void close() {
		delegate.close();
	}

	public void doClose() {
		if (getActivity() != null) {
			view.setVisibility(View.INVISIBLE);
			// Detaches subView so a later onOpen() can add it to a new container. A view can have
			// only one parent.
			containerView.removeView(subView);
			getActivity().finish();
		}
	}

	protected void onDestroy() {
		// clear all references to prevent memory leaks
		activity.clear();
		view = null;
		if (containerView != null) {
			containerView.removeView(subView);
		}
		containerView = null;
		closeButton = null;
	}
}
