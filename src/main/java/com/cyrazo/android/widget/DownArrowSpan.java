package com.cyrazo.android.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Shrinks the down-arrow glyph that ends a label to the given proportion of the text size and
 * raises it, so the smaller arrow sits at the middle of the text instead of on its baseline.
 */
public class DownArrowSpan extends MetricAffectingSpan {
	private final float mProportion;

	public DownArrowSpan(float proportion) {
		mProportion = proportion;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		apply(tp);
	}

	private void apply(TextPaint tp) {
		// The ascent is read at the full size: the arrow goes up by half of the height it loses.
		float ascent = -tp.ascent();
		tp.setTextSize(tp.getTextSize() * mProportion);
		tp.baselineShift -= (int) (ascent * (1 - mProportion) / 2);
	}
}
