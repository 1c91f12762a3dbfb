package com.elnerio.android.lib.view.pattern;

public enum PatternStatus {
	Correct, Wrong
}
