/*
 * A ViewPager whose swiping a caller can turn off. While a caller reports a scaling gesture,
 * touches are not intercepted for paging, so child views keep them. Each size change is forwarded
 * to one optional listener.
 */
package com.jalsaria.droidguard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

	private boolean allowPaging = true;
	private boolean scaling = false;

	public interface SizeChangeListener {
		void sizeChanged(int w, int h);
	}

	private SizeChangeListener listener = null;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With paging off, every touch is refused, so the pager never scrolls by drag.
		if (allowPaging) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!allowPaging) {
			return false;
		}
		// Scaling only blocks interception; touches that reach the pager directly still page while
		// allowPaging is true.
		if (scaling) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setAllowPaging(boolean enable) {
		allowPaging = enable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.sizeChanged(w, h);
		}
	}

	public void setListener(SizeChangeListener listener) {
		this.listener = listener;
	}

	public void setScaling(boolean scaling) {
		this.scaling = scaling;
	}

}
