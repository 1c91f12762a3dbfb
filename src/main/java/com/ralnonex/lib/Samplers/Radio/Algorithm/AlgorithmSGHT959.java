package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the SGH-T959. The measured coefficients are not part of this source, so it
 * has the same all-zero sets as AlgorithmGTI9000.
 */
public class AlgorithmSGHT959 extends AlgorithmGTI9000 {
}
