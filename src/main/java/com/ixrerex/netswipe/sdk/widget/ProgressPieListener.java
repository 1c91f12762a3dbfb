/*
 * Single-method callback interface; implementers are notified through progressPieButtonFinished.
 */
package com.ixrerex.netswipe.sdk.widget;

public interface ProgressPieListener {
    void progressPieButtonFinished();
}
