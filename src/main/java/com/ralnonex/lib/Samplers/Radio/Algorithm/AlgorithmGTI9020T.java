package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the Nexus S. The measured coefficients are not part of this source: the
 * linear stand-in of AlgorithmGTI9000, up to this model's maximum TRI.
 */
public class AlgorithmGTI9020T extends AlgorithmGTI9000 {

    public AlgorithmGTI9020T() {
        super(58);
    }
}
