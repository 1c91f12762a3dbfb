/*
 * Implements ModelValues.IModelValues with fixed values: getDeviceTriMaxValue returns 58, 2G
 * channel 82, 3G channel 9662, and a new AlgorithmGTI9020T on each getModelAlgorithm call.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Radio.Algorithm.AlgorithmGTI9020T;

public class NexusS implements ModelValues.IModelValues {

    @Override
    public int getDeviceTriMaxValue() {
        return 58;
    }

    @Override
    public Algorithm.Device getModelAlgorithm() {
        return new AlgorithmGTI9020T();
    }
    @Override
    public int getModel2GChannel() {
        return 82;
    }

    @Override
    public int getModel3GChannel() {
        return 9662;
    }
}
