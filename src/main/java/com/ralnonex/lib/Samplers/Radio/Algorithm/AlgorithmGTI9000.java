package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the GT-I9000 (and the fallback for every model that ModelValues doesn't
 * list). The measured coefficients are not part of this source: every set is all zeros, in the
 * sizes that Algorithm reads (steady sets 7 rows of 4, UMTS1900 9 rows of 4, transition sets 7
 * rows of 5), so the algorithm runs and computes a TRI of 0 until real tables are put here.
 */
public class AlgorithmGTI9000 implements Algorithm.Device {

    private static final double[][] STEADY = new double[7][4];
    private static final double[][] STEADY_UMTS1900 = new double[9][4];
    private static final double[][] TRANSITION = new double[7][5];

    public double[][] ag890() {
        return STEADY;
    }

    public double[][] ag864() {
        return STEADY;
    }

    public double[][] ag847() {
        return STEADY;
    }

    public double[][] ag990_1() {
        return STEADY;
    }

    public double[][] ag964_1() {
        return STEADY;
    }

    public double[][] ag947_1() {
        return STEADY;
    }

    public double[][] ad90_1() {
        return STEADY;
    }

    public double[][] ad64_1() {
        return STEADY;
    }

    public double[][] ad47_1() {
        return STEADY;
    }

    public double[][] ap90() {
        return STEADY;
    }

    public double[][] ap64() {
        return STEADY;
    }

    public double[][] ap47() {
        return STEADY;
    }

    public double[][] ac95() {
        return STEADY;
    }

    public double[][] ac84() {
        return STEADY;
    }

    public double[][] ac72() {
        return STEADY;
    }

    public double[][] ac60() {
        return STEADY;
    }

    public double[][] ac48() {
        return STEADY;
    }

    public double[][] ac38() {
        return STEADY;
    }

    public double[][] aw895() {
        return STEADY;
    }

    public double[][] aw884() {
        return STEADY;
    }

    public double[][] aw872() {
        return STEADY;
    }

    public double[][] aw860() {
        return STEADY;
    }

    public double[][] aw848() {
        return STEADY;
    }

    public double[][] aw838() {
        return STEADY;
    }

    public double[][] aw995_1() {
        return STEADY;
    }

    public double[][] aw984_1() {
        return STEADY;
    }

    public double[][] aw972_1() {
        return STEADY;
    }

    public double[][] aw960_1() {
        return STEADY;
    }

    public double[][] aw948_1() {
        return STEADY;
    }

    public double[][] aw938_1() {
        return STEADY;
    }

    public double[][] aw1795() {
        return STEADY;
    }

    public double[][] aw1784() {
        return STEADY;
    }

    public double[][] aw1772() {
        return STEADY;
    }

    public double[][] aw1760() {
        return STEADY;
    }

    public double[][] aw1748() {
        return STEADY;
    }

    public double[][] aw1738() {
        return STEADY;
    }

    public double[][] aw1995() {
        return STEADY_UMTS1900;
    }

    public double[][] aw1984() {
        return STEADY_UMTS1900;
    }

    public double[][] aw1972() {
        return STEADY_UMTS1900;
    }

    public double[][] aw1960() {
        return STEADY_UMTS1900;
    }

    public double[][] aw1948() {
        return STEADY_UMTS1900;
    }

    public double[][] aw1938() {
        return STEADY_UMTS1900;
    }

    public double[][] aw2195_1() {
        return STEADY;
    }

    public double[][] aw2184_1() {
        return STEADY;
    }

    public double[][] aw2172_1() {
        return STEADY;
    }

    public double[][] aw2160_1() {
        return STEADY;
    }

    public double[][] aw2148_1() {
        return STEADY;
    }

    public double[][] aw2138_1() {
        return STEADY;
    }

    public double[][] bg8() {
        return TRANSITION;
    }

    public double[][] bg9_1() {
        return TRANSITION;
    }

    public double[][] bd_1() {
        return TRANSITION;
    }

    public double[][] bp() {
        return TRANSITION;
    }
}
