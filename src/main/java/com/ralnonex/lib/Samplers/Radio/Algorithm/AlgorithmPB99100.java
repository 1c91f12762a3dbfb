package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the Desire and Nexus One. The measured coefficients are not part of this
 * source: the linear stand-in of AlgorithmGTI9000, up to the largest of their maximum TRIs (104,
 * 110, 139); calcTri caps at the model's own.
 */
public class AlgorithmPB99100 extends AlgorithmGTI9000 {

    public AlgorithmPB99100() {
        super(139);
    }
}
