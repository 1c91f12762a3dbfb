package com.elnerio.android.lib.task;

import com.elnerio.android.lib.model.PaymentResult;

/** The result of a charge made at once (cards, saved sources). */
public class ChargeResult extends PaymentResult {
}
