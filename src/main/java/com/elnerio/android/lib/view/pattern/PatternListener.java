package com.elnerio.android.lib.view.pattern;

import java.util.List;

/** Told of each pattern drawn on a PatternView, and of the pause and stop of its screen. */
public interface PatternListener {

	void onPatternDetected(List pattern);

	void onPause();

	void onDialogStop();
}
