package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the Desire and Nexus One. The measured coefficients are not part of this
 * source, so it has the same all-zero sets as AlgorithmGTI9000.
 */
public class AlgorithmPB99100 extends AlgorithmGTI9000 {
}
