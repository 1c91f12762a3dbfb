/*
 * A mutable holder of readings for one call: code reads and writes the public fields directly,
 * while the serving cell location and the neighbouring-cell list sit behind getters and setters.
 */
package com.ralnonex.lib.model;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;

import java.util.List;

public class CallSnapshot{


	private CellLocation currentCellInfo;

	public double accuracy;
	public double speed;
	public double lon;
	public double lat;
	public int color;

	public String audioRoute;
	public String orientation;
	public double tri;


	/**
	 * proximity, rssi, channel and volume start at 0 and networkType at the empty string; the
	 * other fields keep Java defaults until set.
	 */
	public int proximity = 0;


	// Mobile network info
	public String networkType = "";
	public int rssi = 0;
	public int channel = 0;


	//Volume values
    public int volume = 0;
	public int max_volume;



	/**
	 * The setter stores the caller's list reference, so later changes to that list show here.
	 */
	private List<NeighboringCellInfo> neighboringCellInfos;




	public List<NeighboringCellInfo> getNeighboringCellInfos() {
		return neighboringCellInfos;
	}

	public void setNeighboringCellInfos(
			List<NeighboringCellInfo> neighboringCellInfos) {
		this.neighboringCellInfos = neighboringCellInfos;
	}

	public CellLocation getCurrentCellInfo() {
		return currentCellInfo;
	}

	public void setCurrentCellInfo(CellLocation currentCellInfo) {
		this.currentCellInfo = currentCellInfo;
	}

}
