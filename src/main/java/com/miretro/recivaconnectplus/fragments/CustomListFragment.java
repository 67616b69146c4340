/*
 * Shows a list with a loading panel that can stand in for it, switching between them either at
 * once or with a fade. setListShown and setListShownWithAnimation share one flag recording whether
 * the list is the visible side. The animated switch reads that flag, so it only runs when the
 * requested state differs. All views are looked up through the host activity, so every method
 * needs the fragment attached and the list_menu layout in place.
 */
package com.miretro.recivaconnectplus.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.miretro.minxcontrol.R;

public class CustomListFragment extends SherlockListFragment {

	/**
	 * True means the list is showing. It starts true, so a first setListShownWithAnimation(true)
	 * does nothing.
	 */
	private boolean loadingViewShown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so its root takes no layout parameters from the
		// container.
		View root = inflater.inflate(R.layout.list_menu, null);
		return root;
	}

	@Override
	public void setEmptyText(CharSequence text) {
		// The id is found through the activity, not this fragment's root, so the loading text
		// doubles as the empty text.
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loading_text);
		loading.setText(text);
	}

	public void showSpinner(boolean visible) {
		ProgressBar loadingSpinner = (ProgressBar) getActivity().findViewById(
				R.id.loading_spinner);
		// INVISIBLE rather than GONE keeps the spinner's space in the layout.
		loadingSpinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		Log.d("CurrentListFragment", "spinner =" + loadingSpinner.getVisibility());
	}

	@Override
	public void setListShown(boolean shown) {
		// The flag is stored first, so a later animated call compares against this state.
		loadingViewShown = shown;
		final RelativeLayout view = (RelativeLayout) getActivity()
				.findViewById(R.id.loading_view);
		ListView listView = getListView();
		// non-animated
		if (!shown) {
			view.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the loading panel changes here. The list and the shared flag are left untouched.
	 */
	public void displayBufferingView(boolean visible) {
		RelativeLayout bufferingView = (RelativeLayout) getActivity()
				.findViewById(R.id.loading_view);
		if (visible) {
			bufferingView.setVisibility(View.VISIBLE);
		} else {
			bufferingView.setVisibility(View.INVISIBLE);
		}
	}

	public void setListShownWithAnimation(boolean shown) {
		// Repeated calls with the same value are ignored, so no animation restarts.
		if (shown != loadingViewShown) {
			loadingViewShown = shown;
			final RelativeLayout view = (RelativeLayout) getActivity()
					.findViewById(R.id.loading_view);
			final ListView listView = getListView();
			// animate the loading view
			final Animation animation;
			if (!shown) {
				animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_in_animation);
				// The visible side flips at the start of the animation and flips back at its end,
				// so the new state only holds once the fade finishes.
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						view.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {
						view.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
					}
				});
			} else {

				animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						view.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {
						view.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
					}
				});
			}
			// Only the loading panel is animated. The list just changes visibility in the
			// listener.
			view.startAnimation(animation);
		}
	}

}
