package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the SAMSUNG-SGH-I897 (and -I896). The measured coefficients are not part of
 * this source, so it has the same all-zero sets as AlgorithmGTI9000.
 */
public class AlgorithmSGHI897 extends AlgorithmGTI9000 {
}
