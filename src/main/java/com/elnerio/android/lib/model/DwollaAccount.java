package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.FundSourceType;

public class DwollaAccount extends FundSource {

	@Override
	public FundSourceType getType() {
		return FundSourceType.Dwolla;
	}
}
