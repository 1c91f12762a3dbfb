package com.elnerio.android.lib.ui.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.DwollaAccount;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.AsyncTaskBase;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.FundSourceTask;
import com.elnerio.android.lib.support.PaymentTask;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.task.CheckPinTask;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.view.pattern.PatternListener;
import com.elnerio.android.lib.view.pattern.PatternStatus;
import com.elnerio.android.lib.view.pattern.PatternView;

import java.util.List;

/**
 * Screen 7, the PIN step of PayDialog: the user draws the pattern saved on an earlier checkout,
 * the server checks it, and the selected source is then paid as the pay screen pays it.
 */
public final class PatternCheckDialog extends BaseDialog implements PatternListener, FundSourceTaskCallback {

	PatternView patternView;

	public PatternCheckDialog() {
		super(ActivityProvider.getInstance().getActivity());
		patternView.setPatternListener(this);
	}

	@Override
	protected final String getDialogName() {
		return "PatternCheckDialog";
	}

	@Override
	protected final View createContentView() {
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(0xFFEEEEEE);
		root.addView(new HeaderView(getContext()));
		root.addView(new DividerView(getContext(), true), LinearLayout.LayoutParams.MATCH_PARENT, 1);
		TextView hint = new TextView(getContext());
		int padding = DensityUtils.dpToPx(10);
		hint.setPadding(padding, padding, padding, padding);
		hint.setText(ResourceHelper.getString(R.string.draw_pattern));
		hint.setTextColor(0xFF221F1F);
		root.addView(hint);
		patternView = new PatternView(getContext());
		root.addView(patternView, DensityUtils.dpToPx(240), DensityUtils.dpToPx(240));
		return root;
	}

	@Override
	public final void onPatternDetected(List pattern) {
		patternView.disableInput();
		new PinCheckTask(PatternView.patternToString(pattern)).execute();
	}

	@Override
	public final void onPause() {
	}

	@Override
	public final void onDialogStop() {
	}

	/** Checks the pattern at the server, then pays. */
	private final class PinCheckTask extends AsyncTaskBase {

		private final String pattern;

		PinCheckTask(String pattern) {
			super(getContext(), ResourceHelper.getString(R.string.processing));
			this.pattern = pattern;
		}

		@Override
		protected Object runInBackground(Object[] params) throws ApiException {
			return new CheckPinTask(ActivityProvider.getInstance().getActivity(), pattern).execute();
		}

		@Override
		protected void onError() {
			patternView.setStatus(PatternStatus.Wrong);
			patternView.enableInput();
			super.onError();
		}

		@Override
		protected void onSuccess(Object result) {
			patternView.setStatus(PatternStatus.Correct);
			CheckoutSession session = CheckoutSession.getInstance();
			FundSource fundSource = (FundSource) session.get("SELECTED_FUND_SOURCE");
			String transactionId = session.getString("TRX_GUID");
			String currency = session.getString("CURRENCY_CODE");
			double amount = session.getDouble("PAY_AMOUNT");
			if (fundSource instanceof PaymentCard || fundSource instanceof DwollaAccount) {
				new PaymentTask(getContext(), fundSource, currency, amount, transactionId, null, PatternCheckDialog.this).execute();
			} else {
				new FundSourceTask(getContext(), fundSource, transactionId, amount, currency, session.getBoolean("IS_SANDBOX"),
						PatternCheckDialog.this, session.getString("APP_KEY")).execute();
			}
		}
	}
}
