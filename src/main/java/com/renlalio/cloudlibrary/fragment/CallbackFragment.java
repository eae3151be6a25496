/*
 * Base for fragments that report customer changes to their host: while attached, the host is kept
 * as the callback if it implements CustomerCallback and dropped on detach. The four hooks do
 * nothing unless a subclass overrides them.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
import android.view.MotionEvent;

public abstract class CallbackFragment extends BaseFragment {
	
	public interface CustomerCallback {
		void onCustomerChanged();
	}
	protected CustomerCallback listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CustomerCallback) {
			listener = (CustomerCallback) context;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	public void handleTouch(MotionEvent event) {
	}
	
	public void onVisibilityChanged(boolean visible) {
	}
	
	public void onReset() {
	}
	
	public void onRefresh() {
	}
}
