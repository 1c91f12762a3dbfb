/*
 * Timestamped State describing one radio reading: network type, a 3G flag, channel, RSSI, a tri
 * value and an integer Color. It also holds the current cell location and the neighbouring-cell
 * list, reached through getters and setters. The four constants are named colour codes, and Color
 * starts at -1, which matches none of them. clone copies every field, reuses the same cell
 * references, and stamps the copy with the current time.
 */
package com.ralnonex.lib.Samplers.States;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;

import java.util.List;

public class RadioState extends State  {
    private static final long serialVersionUID = -4432023156266355469L;
    
    public static final int GREY = 6666;
    public static final int RED = 7777;
    public static final int YELLOW = 8888;
    public static final int GREEN = 9999;

    public int NetworkType = -1;
    public boolean Is3G = false;
    public int Channel = -1;
    public int Color = -1;    
    public int RSSI = -1;
    public double tri = -1;
    private CellLocation currentCellInfo;
    private List<NeighboringCellInfo> neighboringCellInfos;

    public RadioState ()
    {
    }

    public RadioState(int networkType,
                        boolean is3G,
                        int channel,
                        int color,
                        int rssi,
                        double tri,
                        long timestamp,
                        CellLocation currentCellInfo,
                        List<NeighboringCellInfo> neighboringCellInfos)
    {
        super (timestamp);
        this.Channel = channel;
        this.NetworkType = networkType;
        this.Is3G = is3G;
        this.Color = color;

        this.RSSI = rssi;
        this.tri = tri;

        // Both setters just store the reference they are given, so later changes to the caller's
        // list are visible through this state.
        setCurrentCellInfo(currentCellInfo);
        setNeighboringCellInfos(neighboringCellInfos);
    }
    
    @Override
    public RadioState clone(){
        // The cell location and neighbour list go in by reference, so the source and the copy
        // share one list.
        return new RadioState (this.NetworkType, this.Is3G, this.Channel, this.Color, this.RSSI, this.tri, System.currentTimeMillis(), getCurrentCellInfo(), getNeighboringCellInfos());
    }

    @Override
    public String toString(){
        // The cell location and neighbour list are left out of this string.
        return "[" + getTimestamp() + "] color: " + this.Color + ", networkType: " + this.NetworkType + ", is3G: " + this.Is3G+ ", channel: " + this.Channel + ", rssi: " + this.RSSI + ", tri: " + this.tri;
    }

    public List<NeighboringCellInfo> getNeighboringCellInfos() {
        return this.neighboringCellInfos;
    }

    public void setNeighboringCellInfos(List<NeighboringCellInfo> neighboringCellInfos) {
        this.neighboringCellInfos = neighboringCellInfos;
    }

    public CellLocation getCurrentCellInfo() {
        return currentCellInfo;
    }

    public void setCurrentCellInfo(CellLocation currentCellInfo) {
        this.currentCellInfo = currentCellInfo;
    }
}
