/*
 * Builds a TouchListView with a header, four adapter rows and a footer, all 50 pixels tall, lays
 * it out at 300 by 600 without a window, and replays down, move and up gestures to check which
 * (from, to) pairs reach the drop listener.
 */
package com.cyrazo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The drop positions TouchListView reports: adapter positions (headers not counted), a drop
 * on the footer lands on the last row, and only a touch on the grab handle drags.
 */
@RunWith(com.cyrazo.android.AppTestRunner.class)
@Config(application = Application.class)
public class TouchListViewTest {
	/**
	 * Height of every row, header and footer included, so row edges fall on multiples of 50.
	 */
	private static final int ROW = 50;
	/**
	 * Width of the grab handle at the left of each row: x = 20 lands on it, x = 200 lands on the
	 * row's text.
	 */
	private static final int HANDLE = 40;

	private TouchListView mList;
	/**
	 * One {from, to} pair per drop, in the order the drops happen.
	 */
	private final List<int[]> mDrops = new ArrayList<int[]>();

	@Before
	public void setUp() {
		final Context context = RuntimeEnvironment.getApplication();
		mList = new TouchListView(context, null);
		TextView header = new TextView(context);
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
		mList.addHeaderView(header);
		TextView footer = new TextView(context);
		footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
		mList.addFooterView(footer);
		// The resource id 0 is never inflated, because getView is overridden and builds every row
		// itself.
		mList.setAdapter(new ArrayAdapter<String>(context, 0, Arrays.asList("A", "B", "C", "D")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(context);
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
				View handle = new View(context);
				handle.setId(R.id.grab_handle);
				row.addView(handle, new LinearLayout.LayoutParams(HANDLE, ROW));
				TextView text = new TextView(context);
				text.setText(getItem(position));
				row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
				return row;
			}
		});
		// With no divider, rows stack with no gap, so the y values in the tests hit the intended
		// rows.
		mList.setDividerHeight(0);
		mList.setDropListener(new TouchListView.DropListener() {
			public void drop(int from, int to) {
				mDrops.add(new int[] { from, to });
			}
		});
		// The list is never attached to a window, so measure and layout must be called here to
		// create and position the row views before any touch arrives.
		mList.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		mList.layout(0, 0, 300, 600);
	}

	@Test
	public void dropReportsAdapterPositionsAndClampsToLastRow() {
		// list rows: header 0-50, A 50-100, B 100-150, C 150-200, D 200-250, footer 250-300
		drag(20, 75, 175);
		// onto the footer
		drag(20, 125, 275);

		// Drag from y = 75 (A) to 175 (C) gives [0, 2]. Drag from y = 125 (B) onto the footer
		// gives [1, 3].
		assertEquals(2, mDrops.size());
		assertEquals("[0, 2]", Arrays.toString(mDrops.get(0)));
		assertEquals("[1, 3]", Arrays.toString(mDrops.get(1)));
	}

	@Test
	public void onlyTheGrabHandleStartsADrag() {
		// x = 200 is past the 40-pixel handle, so this drag must report no drop.
		drag(200, 75, 175);

		assertTrue(mDrops.isEmpty());
	}

	/**
	 * One gesture: down at fromY, a single move to toY 50 ms later, then up at toY at 100 ms. All
	 * three events share downTime t.
	 */
	private void drag(float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
