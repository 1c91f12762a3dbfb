package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.enums.FundSourceType;

import org.json.JSONObject;

/**
 * A way to pay: saved at the server (id above 0) or entered in this checkout (id 0).
 */
public abstract class FundSource {

	protected long id;
	protected String name;
	private FundStatus status;

	public long getId() {
		return id;
	}

	public abstract FundSourceType getType();

	public String getName() {
		return name == null ? getType().name() : name;
	}

	public String getDisplayName() {
		return getName();
	}

	public int getIconResId() {
		return R.drawable.zooz_icon;
	}

	public int getImageName() {
		return getIconResId();
	}

	public FundStatus getStatus() {
		return status;
	}

	public void setStatus(FundStatus status) {
		this.status = status;
	}

	public void fromJson(JSONObject json) {
		id = json.optLong("id");
		name = json.optString("name", null);
	}
}
