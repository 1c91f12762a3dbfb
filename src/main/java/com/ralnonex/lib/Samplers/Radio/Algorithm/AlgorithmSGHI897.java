package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the SAMSUNG-SGH-I897 (and -I896). The measured coefficients are not part
 * of this source: the linear stand-in of AlgorithmGTI9000, up to this model's maximum TRI.
 */
public class AlgorithmSGHI897 extends AlgorithmGTI9000 {

    public AlgorithmSGHI897() {
        super(42);
    }
}
