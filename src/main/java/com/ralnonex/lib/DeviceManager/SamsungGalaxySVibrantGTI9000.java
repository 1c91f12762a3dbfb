/*
 * Fixed ModelValues.IModelValues constants, used by ModelValues as its default and failure
 * fallback: getDeviceTriMaxValue returns 35, channels 82 and 9662, and a new AlgorithmGTI9000 per
 * call.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Radio.Algorithm.AlgorithmGTI9000;

public class SamsungGalaxySVibrantGTI9000 implements ModelValues.IModelValues {

    @Override
    public int getDeviceTriMaxValue() {
        return 35;
    }

    @Override
    public Algorithm.Device getModelAlgorithm() {
        return new AlgorithmGTI9000();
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
