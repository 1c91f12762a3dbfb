package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the SGH-T959. The measured coefficients are not part of this source: the
 * linear stand-in of AlgorithmGTI9000, up to this model's maximum TRI.
 */
public class AlgorithmSGHT959 extends AlgorithmGTI9000 {

    public AlgorithmSGHT959() {
        super(89);
    }
}
