package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the Nexus S. The measured coefficients are not part of this source, so it
 * has the same all-zero sets as AlgorithmGTI9000.
 */
public class AlgorithmGTI9020T extends AlgorithmGTI9000 {
}
