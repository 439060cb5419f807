package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A stand-in for the DragSortListView library (com.mobeta.android.dslv), which cannot be had.
 * While dragging is enabled, a row grabbed by its "drag_handle" view and released over another
 * row is reported to the DropListener; released after moving sideways by more than half the list
 * width, it is reported to the RemoveListener instead. No floating row is drawn.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private final int handleId;
	private boolean dragEnabled = true;
	private boolean dragging;
	private int dragFrom;
	private float downX;
	private DropListener dropListener;
	private RemoveListener removeListener;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The handle is found by its resource name here, not read from an XML attribute as in the
		// library.
		handleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragging() {
		return dragging;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(handleId);
				if (handle != null && handle.getVisibility() == VISIBLE) {
					Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
					offsetDescendantRectToMyCoords(handle, rect);
					if (rect.contains((int) ev.getX(), (int) ev.getY())) {
						dragging = true;
						dragFrom = position;
						downX = ev.getX();
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			dragging = false;
			if (Math.abs(ev.getX() - downX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.remove(dragFrom);
				}
			} else {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == INVALID_POSITION) {
					to = ev.getY() < 0 ? 0 : getCount() - 1;
				}
				if (to != dragFrom && dropListener != null) {
					dropListener.drop(dragFrom, to);
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
		}
		return true;
	}
}
