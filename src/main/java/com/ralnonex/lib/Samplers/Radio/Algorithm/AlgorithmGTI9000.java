package com.ralnonex.lib.Samplers.Radio.Algorithm;

/**
 * Coefficient sets of the GT-I9000 (and the fallback for every model that ModelValues doesn't
 * list). The measured coefficients are not part of this source. In their place the steady-state
 * sets are a plain linear stand-in, not data of the device: only their last row (weighted by
 * mappedChannel^0) is set, so the TRI falls linearly from the model's maximum TRI at -106 dBm to 0
 * at -38 dBm, on every band and channel. The transition sets (7 rows of 5) stay zero.
 */
public class AlgorithmGTI9000 implements Algorithm.Device {

    private final double[][] steady;
    private final double[][] steadyUmts1900;
    private static final double[][] TRANSITION = new double[7][5];

    public AlgorithmGTI9000() {
        this(35);
    }

    /**
     * @param maxTri the model's maximum TRI (DeviceManager's getDeviceTriMaxValue)
     */
    protected AlgorithmGTI9000(int maxTri) {
        steady = linear(7, maxTri);
        steadyUmts1900 = linear(9, maxTri);
    }

    /**
     * Rows of (level^3, level^2, level, 1); calcTri reports 100 times the polynomial.
     */
    private static double[][] linear(int rows, int maxTri) {
        double[][] set = new double[rows][4];
        set[rows - 1][2] = -maxTri / (100.0 * 68);
        set[rows - 1][3] = 38 * set[rows - 1][2];
        return set;
    }

    public double[][] ag890() {
        return steady;
    }

    public double[][] ag864() {
        return steady;
    }

    public double[][] ag847() {
        return steady;
    }

    public double[][] ag990_1() {
        return steady;
    }

    public double[][] ag964_1() {
        return steady;
    }

    public double[][] ag947_1() {
        return steady;
    }

    public double[][] ad90_1() {
        return steady;
    }

    public double[][] ad64_1() {
        return steady;
    }

    public double[][] ad47_1() {
        return steady;
    }

    public double[][] ap90() {
        return steady;
    }

    public double[][] ap64() {
        return steady;
    }

    public double[][] ap47() {
        return steady;
    }

    public double[][] ac95() {
        return steady;
    }

    public double[][] ac84() {
        return steady;
    }

    public double[][] ac72() {
        return steady;
    }

    public double[][] ac60() {
        return steady;
    }

    public double[][] ac48() {
        return steady;
    }

    public double[][] ac38() {
        return steady;
    }

    public double[][] aw895() {
        return steady;
    }

    public double[][] aw884() {
        return steady;
    }

    public double[][] aw872() {
        return steady;
    }

    public double[][] aw860() {
        return steady;
    }

    public double[][] aw848() {
        return steady;
    }

    public double[][] aw838() {
        return steady;
    }

    public double[][] aw995_1() {
        return steady;
    }

    public double[][] aw984_1() {
        return steady;
    }

    public double[][] aw972_1() {
        return steady;
    }

    public double[][] aw960_1() {
        return steady;
    }

    public double[][] aw948_1() {
        return steady;
    }

    public double[][] aw938_1() {
        return steady;
    }

    public double[][] aw1795() {
        return steady;
    }

    public double[][] aw1784() {
        return steady;
    }

    public double[][] aw1772() {
        return steady;
    }

    public double[][] aw1760() {
        return steady;
    }

    public double[][] aw1748() {
        return steady;
    }

    public double[][] aw1738() {
        return steady;
    }

    public double[][] aw1995() {
        return steadyUmts1900;
    }

    public double[][] aw1984() {
        return steadyUmts1900;
    }

    public double[][] aw1972() {
        return steadyUmts1900;
    }

    public double[][] aw1960() {
        return steadyUmts1900;
    }

    public double[][] aw1948() {
        return steadyUmts1900;
    }

    public double[][] aw1938() {
        return steadyUmts1900;
    }

    public double[][] aw2195_1() {
        return steady;
    }

    public double[][] aw2184_1() {
        return steady;
    }

    public double[][] aw2172_1() {
        return steady;
    }

    public double[][] aw2160_1() {
        return steady;
    }

    public double[][] aw2148_1() {
        return steady;
    }

    public double[][] aw2138_1() {
        return steady;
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
