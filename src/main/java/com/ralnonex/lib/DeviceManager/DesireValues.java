/*
 * Supplies fixed constants for ModelValues.IModelValues: getDeviceTriMaxValue returns 104, the 2G
 * and 3G channel methods return 92 and 2993, and getModelAlgorithm builds a new AlgorithmPB99100
 * on every call.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Radio.Algorithm.AlgorithmPB99100;

public class DesireValues implements ModelValues.IModelValues {

    @Override
    public int getDeviceTriMaxValue() {
        return 104;
    }

    @Override
    public Algorithm.Device getModelAlgorithm() {
        return new AlgorithmPB99100();
    }

    @Override
    public int getModel2GChannel() {
        return 92;
    }

    @Override
    public int getModel3GChannel() {
        return 2993;
    }

}
