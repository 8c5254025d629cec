/*
 * Extends ListView to report a drag between rows: ACTION_DOWN records the row under the finger,
 * and ACTION_UP finds the row under the release point and calls the listener once with both
 * positions.
 */
package com.telbefen.nycbustime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be dragged: pressing a row, moving and releasing over another row reports
 * both positions to the DropListener.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Nothing is reported when no listener is set, when either point misses every row, or
			// when the release lands on the pressed row.
			if (mDropListener != null && mDragPos != INVALID_POSITION && to != INVALID_POSITION && to != mDragPos) {
				mDropListener.drop(mDragPos, to);
			}
			// Clearing the start after UP and CANCEL stops a stale press from pairing with a later
			// release.
			mDragPos = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragPos = INVALID_POSITION;
			break;
		}
		// Every event still reaches ListView, so scrolling and row clicks keep working alongside
		// the drag report.
		return super.onTouchEvent(ev);
	}
}
