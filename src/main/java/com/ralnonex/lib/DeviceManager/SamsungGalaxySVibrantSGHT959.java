/*
 * Fixed ModelValues.IModelValues constants, selected by ModelValues for SGH-T959:
 * getDeviceTriMaxValue returns 89, 2G channel 885, 3G channel 9800, and a new AlgorithmSGHT959 per
 * call.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Radio.Algorithm.AlgorithmSGHT959;

public class SamsungGalaxySVibrantSGHT959 implements ModelValues.IModelValues {

    @Override
    public int getDeviceTriMaxValue() {
        return 89;
    }

    @Override
    public Algorithm.Device getModelAlgorithm() {
        return new AlgorithmSGHT959();
    }

    @Override
    public int getModel2GChannel() {
        return 885;
    }

    @Override
    public int getModel3GChannel() {
        return 9800;
    }

}
