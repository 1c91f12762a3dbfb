/*
 * Fixed ModelValues.IModelValues constants, selected for SAMSUNG-SGH-I897 and SAMSUNG-SGH-I896:
 * getDeviceTriMaxValue returns 42, channels 82 and 9662, and a new AlgorithmSGHI897 per
 * getModelAlgorithm call.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Radio.Algorithm.AlgorithmSGHI897;

public class SamsungGalaxySCaptivate implements ModelValues.IModelValues {

    @Override
    public int getDeviceTriMaxValue() {
        return 42;
    }

    @Override
    public Algorithm.Device getModelAlgorithm() {
        return new AlgorithmSGHI897();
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
