package com.elnerio.android.lib.view.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of 3 x 3 dots to draw a pattern on by touch: the dots touched, in order, are reported to
 * the listener when the finger lifts. Dots drawn are blue, green once correct and red when wrong.
 */
public class PatternView extends View {

	private final List<Integer> pattern = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PatternListener listener;
	private PatternStatus status;
	private boolean inputEnabled = true;

	public PatternView(Context context) {
		super(context);
	}

	public static long getClearDelay() {
		return 2000L;
	}

	/** "0-4-8" for the dots 0, 4 and 8 (rows left to right, top to bottom). */
	public static String patternToString(List pattern) {
		StringBuilder text = new StringBuilder();
		for (Object dot : pattern) {
			text.append(text.length() == 0 ? "" : "-").append(dot);
		}
		return text.toString();
	}

	public int getMinimumLength() {
		return 4;
	}

	public void setPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	public void setStatus(PatternStatus status) {
		this.status = status;
		invalidate();
	}

	public void clear() {
		pattern.clear();
		status = null;
		invalidate();
	}

	public void enableInput() {
		inputEnabled = true;
	}

	public void disableInput() {
		inputEnabled = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			clear();
		}
		int cell = Math.min(getWidth(), getHeight()) / 3;
		if (cell > 0) {
			int column = (int) (event.getX() / cell);
			int row = (int) (event.getY() / cell);
			float dx = event.getX() - (column + 0.5f) * cell;
			float dy = event.getY() - (row + 0.5f) * cell;
			Integer dot = row * 3 + column;
			if (column < 3 && row < 3 && dx * dx + dy * dy < cell * cell / 9f && !pattern.contains(dot)) {
				pattern.add(dot);
				invalidate();
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && !pattern.isEmpty()) {
			listener.onPatternDetected(new ArrayList<Integer>(pattern));
		}
		return true;
	}

	/** The screen is hidden (paused) when its window is. */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != VISIBLE && listener != null) {
			listener.onPause();
		}
	}

	/** The screen is closed (stopped) when the view leaves its window. */
	@Override
	protected void onDetachedFromWindow() {
		if (listener != null) {
			listener.onDialogStop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cell = Math.min(getWidth(), getHeight()) / 3;
		for (int dot = 0; dot < 9; dot++) {
			boolean drawn = pattern.contains(dot);
			paint.setColor(!drawn ? 0xFF9E9E9E : status == PatternStatus.Wrong ? 0xFFD32F2F
					: status == PatternStatus.Correct ? 0xFF388E3C : 0xFF2D6CB5);
			canvas.drawCircle((dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, cell / (drawn ? 5f : 8f), paint);
		}
	}
}
