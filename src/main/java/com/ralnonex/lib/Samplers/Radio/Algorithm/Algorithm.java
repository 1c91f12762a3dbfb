/*
 * Converts a received signal level and radio channel into a scaled value by evaluating
 * device-specific polynomials in channel and level. The public calcTri stores the current model's
 * coefficient provider in the static device field. It then calls the package-level calcTri, which
 * works out the band from the connectivity status, the channel, a caller-given band and, for
 * shared GSM channels, the MCC table. That method clamps the level, maps the channel to a small
 * index, evaluates the coefficient tables chosen by band and level, and returns the result times
 * 100. Static fields remember the last channel and when it changed.
 */
package com.ralnonex.lib.Samplers.Radio.Algorithm;

import com.ralnonex.lib.DeviceManager.ModelValues;

public class Algorithm {

    /**
     * Status codes accepted as connectivityStatus; with any other value the band stays as given
     * and only the general -106...-38 clamp applies to the level.
     */
    public static final int kTO3GConnectivityStatus = 1;
    public static final int kTO2GConnectivityStatus = 2;
    public static final int kTOCDMAConnectivityStatus = 3;
    public static final int kTONoConnectivityStatus = 4;
    /**
     * The UMTS band numbers equal the private *_BAND_ID values, so results of channelBand3G and a
     * caller-given band reach the same switch cases.
     */
    public static final int kTORadioBandNone = 1;
    public static final int kTORadioBandGSM850 = 2;
    public static final int kTORadioBandGSM900 = 3;
    public static final int kTORadioBandGSM1800 = 4;
    public static final int kTORadioBandGSM1900 = 5;
    public static final int kTORadioBandUMTS800 = 6;
    public static final int kTORadioBandUMTS850 = 6;
    public static final int kTORadioBandUMTS900 = 7;
    public static final int kTORadioBandUMTS1700 = 8;

    public static final int kTORadioBandUMTS1900 = 9;
    public static final int kTORadioBandUMTS2100 = 10;
    public static final int kTORadioBandCDMA = 11;

    /**
     * Added to CDMA levels before clamping, so a reported -80 is evaluated as -87.
     */
    private final static int CDMA_REDUCTION_DBM = -7;

    // 0...124, 975...1023
    private final static int GSM900_CHANNEL_OFFSET = 1024;

    // 512...885
    private final static int DCS1800_CHANNEL_OFFSET = 511;

    // 512...885
    private final static int PCS1900_CHANNEL_OFFSET = 511;

    // 128..251
    private final static int GSM850_CHANNEL_OFFSET = 127;

    // 10562...10838
    private final static int UMTS2100_BAND_ID = 10;
    /**
     * Subtracting this turns 10562 into index 1 and 10838 into 277.
     */
    private final static int UMTS2100_CHANNEL_OFFSET = 10561;

    // 2937...3088
    private final static int UMTS900_BAND_ID = 7;
    private final static int UMTS900_CHANNEL_OFFSET = 2936;

    // 1537...1738, 1887...2087
    private final static int UMTS1700_BAND_ID = 8;
    /**
     * Channels below 1800 subtract this, so 1537 becomes 1; the others subtract
     * UMTS1700_CHANNEL_OFFSET_X, so 1887 also becomes 1.
     */
    private final static int UMTS1700_CHANNEL_OFFSET = 1536;
    private final static int UMTS1700_CHANNEL_OFFSET_X = 1886;
    /**
     * Inside 1887...2087 only these channels count as UMTS1700; any other channel there falls
     * through to the later range checks.
     */
    private final static int[] UMTS1700AdditionalChannels = {
            1887, 1912, 1937, 1962, 1987, 2012, 2037, 2062, 2087
    };

    // 9662...9938
    private final static int UMTS1900_BAND_ID = 9;
    /**
     * Channels above 9000 subtract this (9662 becomes 1); channels in 412...687 subtract
     * UMTS1900_CHANNEL_OFFSET_X instead, so 412 also becomes 1.
     */
    private final static int UMTS1900_CHANNEL_OFFSET = 9661;

    // 412...687
    private final static int UMTS1900_CHANNEL_OFFSET_X = 411;

    // 4357...4458, 1007...1087
    private final static int UMTS850_BAND_ID = 6;
    /**
     * Channels above 4000 subtract this (4357 becomes 1); 1007...1087 subtract
     * UMTS850_CHANNEL_OFFSET_X (1007 becomes 1).
     */
    private final static int UMTS850_CHANNEL_OFFSET = 4356;
    private final static int UMTS850_CHANNEL_OFFSET_X = 1006;
    /**
     * Inside 1007...1087 only these channels count as UMTS850.
     */
    private final static int[] UMTS850AdditionalChannels = {
            1007, 1012, 1032, 1037, 1062, 1087
    };

    /**
     * Inside 412...687 only these channels count as UMTS1900; channelBand3G tests them after the
     * 850, 900 and 1700 ranges.
     */
    private final static int[] UMTS1900AdditionalChannels = {
        412, 437, 462, 487, 512, 537, 562, 587, 612, 637, 662, 687
    };

    private final static int INVALID_RESULT = 200;

    /**
     * Null until the public calcTri has run once; the package-level calcTri reads its coefficients
     * only from here.
     */
    private static Device device = null;

    private static int range = 0;

    /**
     * Reads the model maximum anew on every call and stores it in range, so calcTri always caps
     * against the current model.
     */
    public static int range() {
        range = ModelValues.getCurrentPhoneModelValues().getDeviceTriMaxValue();
        return range;
    }

    /**
     * Returns -1 when the computed value is below 0, at least 200, or when any exception is
     * thrown, such as a coefficient table too short for the loops. Other values are capped to
     * range(). For the two named model algorithm classes, a valid value is then multiplied by
     * getDeviceTriMaxValue() / 35; getClass() equality matches those exact classes only, not
     * subclasses.
     */
    public static float calcTri(int receivedLevel, int connectivityStatus, int channel, int bandIfKnown, int mcc) {
        // Must run before the inner calcTri, which dereferences this field.
        Algorithm.device = ModelValues.getCurrentPhoneModelValues().getModelAlgorithm();

        long now = System.currentTimeMillis();

        // Passing 0.0 as transitionStartTime tells the inner calcTri that no transition is in
        // progress, so only the steady-state polynomial is evaluated.
        double currentTime = (double) now / 1000.0;
        double transitionStartTime = 0.0;

        // Taken before the computation, so the change test compares against the channel of the
        // previous call; previousChannel starts at 0, so a first call on channel 0 is not treated
        // as a change.
        int tempChannel = previousChannel;

        float triValue;
        try {
            Tri tmp = calcTri(receivedLevel, connectivityStatus, channel, bandIfKnown, currentTime, transitionStartTime, mcc);

            if (channel != tempChannel) {
                previousChannel = channel;
                lastChannelChangeTime = now;
            }

            previousChannelTime = now;
            // The inner calcTri asks for the change timestamp to be reset once a transition has
            // ended.
            if (tmp.clearTransTime) {
                lastChannelChangeTime = 0;
            }

            triValue = (float) tmp.value;

            // 200 and above is treated as invalid, like a thrown exception; an internal 250.0
            // gives -1.
            if (triValue < 0 || triValue >= 200) {
                triValue = -1;
            }

            if (triValue > range()) {
                triValue = range();
            }

            ModelValues.IModelValues modelValues = ModelValues.getCurrentPhoneModelValues();

            // The maximum is an integer type, so the division truncates: a maximum of 70 gives
            // factor 2 and turns 20 into 40.
            if (triValue != -1 && modelValues.getModelAlgorithm().getClass() == AlgorithmSGHI897.class) {
                triValue *= (modelValues.getDeviceTriMaxValue() / 35);
            }
            else if (triValue != -1 && modelValues.getModelAlgorithm().getClass() == AlgorithmGTI9020T.class) {
                triValue *= (modelValues.getDeviceTriMaxValue() / 35);
            }
        } catch (Exception e) {
            triValue = -1;
        }

        return triValue;
    }

    /**
     * Tests UMTS channel ranges in a fixed order. Contiguous ranges match any channel inside them,
     * while 1007...1087, 1887...2087 and 412...687 match only their listed channels. Example:
     * 10700 returns 10, and 1010 returns kTORadioBandNone because it is absent from
     * UMTS850AdditionalChannels and lies in no other range.
     */
    public static int channelBand3G(int arfcn) {

        if (arfcn >= 4357 && arfcn <= 4458) {
            return UMTS850_BAND_ID;
        }

        if (arfcn >= 1007 && arfcn <= 1087) {
            for (int i = 0; i < UMTS850AdditionalChannels.length; ++i) {
                if (arfcn == UMTS850AdditionalChannels[i]) {
                    return UMTS850_BAND_ID;
                }
            }
        }

        if (arfcn >= 2937 && arfcn <= 3088) {
            return UMTS900_BAND_ID;
        }

        if (arfcn >= 1537 && arfcn <= 1738) {
            return UMTS1700_BAND_ID;
        }

        if (arfcn >= 1887 && arfcn <= 2087) {
            for (int i = 0; i < UMTS1700AdditionalChannels.length; ++i) {
                if (arfcn == UMTS1700AdditionalChannels[i]) {
                    return UMTS1700_BAND_ID;
                }
            }
        }

        if (arfcn >= 9662 && arfcn <= 9938) {
            return UMTS1900_BAND_ID;
        }

        if (arfcn >= 412 && arfcn <= 687) {
            for (int i = 0; i < UMTS1900AdditionalChannels.length; ++i) {
                if (arfcn == UMTS1900AdditionalChannels[i]) {
                    return UMTS1900_BAND_ID;
                }
            }
        }

        if (arfcn >= 10562 && arfcn <= 10838) {
            return UMTS2100_BAND_ID;
        }

        return kTORadioBandNone;
    }

    /**
     * Math.pow with the zero cases fixed: 0^0 gives 1 and zero to any other exponent gives 0,
     * never infinity. Callers here pass only non-negative whole exponents.
     */
    static double power(double x, double y) {
        double result;
        if (x == 0.0 && y == 0.0) {
            result = 1.0;
        } else if (x == 0.0) {
            result = 0.0;
        } else if (y == 0.0) {
            result = 1.0;
        } else {
            result = Math.pow(x, y);
        }

        return result;
    }

    /**
     * Decides the band, then clamps receivedLevel to -106...-38 (2G further to at most -47).
     * Within 10 seconds of a given start it evaluates a GSM transition polynomial in channel and
     * elapsed time, then always a steady-state polynomial in channel and level. It returns the
     * larger of the two times 100, with clearTransTime set when a running transition has ended.
     */
    static Tri calcTri(int receivedLevel,
                       int connectivityStatus,
                       int channel,
                       int bandIfKnown,
                       double currentTime,
                       double transitionStartTime,
                       int mcc) {
        Tri output = new Tri();
        output.value = 0.0;
        output.clearTransTime = false;

        boolean clearTransitionTime = false;

        double transitionValue = 0.0;

        // Level terms use powers 3, 2, 1, 0, so every steady-state row needs at least 4 entries.
        final int degArfcn = 4;

        int mappedChannel;
        double steadyValue = 0.0;

        // Shared scratch for powers: all 5 slots hold the time terms, and the first 4 are reused
        // for the level terms.
        double valuePower[] = new double[5];
        // A caller-given band is kept unless a branch below replaces it; for 3G it is only derived
        // when it is kTORadioBandNone.
        int band = bandIfKnown;
        double endCoeffs[][];

        // determine band from channel
        if (connectivityStatus == kTO3GConnectivityStatus) {

            // UMTS
            if (band == kTORadioBandNone) {
                band = channelBand3G(channel);
            }
        }

        else if (connectivityStatus == kTO2GConnectivityStatus) {

            // GSM850 and GSM900 channels decide the band from the channel alone and override
            // bandIfKnown; channels outside every range keep the caller's band.
            if (channel >= 128 && channel <= 251) {
                band = kTORadioBandGSM850;
            } else if (
                    (channel >= 0 && channel <= 124) ||
                    (channel >= 975 && channel <= 1023)) {
                band = kTORadioBandGSM900;
            } else if ((channel >= 512 && channel <= 885) &&
                    (band == kTORadioBandNone)
                    ) {
                // 512...885 serves both DCS 1800 and PCS 1900, so the MCC decides; the bounds test
                // also keeps the table index valid. Example: mcc 234 is listed and gives GSM1800,
                // while mcc 310 or an MCC outside 100...999 gives GSM1900.
                if (mcc > 99 && mcc < 1000 && mccDcsTable[mcc] != 0) {
                    band = kTORadioBandGSM1800;
                } else {
                    band = kTORadioBandGSM1900;
                }
            }
        }

        else if (connectivityStatus == kTOCDMAConnectivityStatus) {
            // CDMA forces its band whatever the channel or caller-given band.
            receivedLevel += CDMA_REDUCTION_DBM;
            band = kTORadioBandCDMA;
        }

        // After this clamp every level lies inside some UMTS/CDMA bracket below; -120 is treated
        // as -106.
        if (receivedLevel < -106) {
            receivedLevel = -106;
        }
        if (receivedLevel > -38) {
            receivedLevel = -38;
        }

        // GSM brackets end at -47, so a 2G level of -40 is evaluated as -47.
        if (connectivityStatus == kTO2GConnectivityStatus && receivedLevel > -47) {
            receivedLevel = -47;
        }

        // Elapsed time counts from one second after the start, so 0.5 s gives time 0 and 4 s gives
        // 3; after 10 s no transition value is computed.
        if (transitionStartTime != 0.0) {
            double timeDifference = currentTime - transitionStartTime;

            if (timeDifference <= 10) {
                double time = 0;

                if (timeDifference > 1) {
                    time = timeDifference - 1;
                }

                final int degChan = 7;
                final int degTime = 5;

                // GSM
                if (connectivityStatus == kTO2GConnectivityStatus) {
                    // map channel to transition band
                    double transCoeffs[][];
                    // Same channel offsets as the steady-state switch; an unknown band falls back
                    // to GSM850's offset and table.
                    switch (band) {
                        case kTORadioBandGSM850:
                            mappedChannel = channel - GSM850_CHANNEL_OFFSET;

                            // transition coeffs:
                            transCoeffs = device.bg8();
                            break;

                        case kTORadioBandGSM900:
                            // channels 975...1023 map below zero, directly before channel 0
                            mappedChannel = channel - (channel < 900 ? 0 : GSM900_CHANNEL_OFFSET);

                            // transition coeffs:
                            transCoeffs = device.bg9_1();
                            break;

                        case kTORadioBandGSM1800:
                            mappedChannel = channel - DCS1800_CHANNEL_OFFSET;

                            // transition coeffs:
                            transCoeffs = device.bd_1();

                            break;

                        case kTORadioBandGSM1900:
                            mappedChannel = channel - PCS1900_CHANNEL_OFFSET;

                            // transition coeffs
                            transCoeffs = device.bp();

                            break;

                        default:
                            // in case of not known band, assume GSM850
                            mappedChannel = channel - GSM850_CHANNEL_OFFSET;

                            transCoeffs = device.bg8();

                            break;
                    }

                    // calculate time power x^n
                    for (int i = 0; i < degTime; i++) {
                        // Time powers 4 down to 0, matching the 5 columns of each transition row.
                        valuePower[i] = power(time, degTime - i - 1);
                    }

                    // the inner sum carries over from row to row
                    double chanPower = 0.0;
                    // transCoeffs needs at least 7 rows of 5; the running total after row j is
                    // weighted by mappedChannel^(6-j).
                    for (int j = 0; j < degChan; j++) {
                        for (int i = 0; i < degTime; i++) {
                            chanPower += transCoeffs[j][i] * valuePower[i];
                        }
                        transitionValue += power(mappedChannel, degChan - j - 1) * chanPower;
                    }
                }
            }
        }

        // Seven channel terms (powers 6...0) except UMTS1900, which sets 9 and so needs 9
        // coefficient rows.
        int deg = 7;
        // map channel to steady-state power band and pick coefficients by received level
        mappedChannel = channel - GSM850_CHANNEL_OFFSET;

        // Fallback used when the band matches no case, or the level lies outside that band's
        // brackets: GSM850 channel mapping with its lowest-level table.
        endCoeffs = device.ag890();

        // Each case sets the channel index and picks one table per level bracket. GSM has three
        // brackets (-106...-90, -89...-64, -63...-47) and UMTS/CDMA six, each upper bound
        // inclusive.
        switch (band)
        {
            case kTORadioBandGSM850:
                mappedChannel = channel - GSM850_CHANNEL_OFFSET;

                if (receivedLevel >= -106 && receivedLevel <= -90)
                    endCoeffs = device.ag890();

                if (receivedLevel > -90 && receivedLevel <= -64)
                    endCoeffs = device.ag864();

                if (receivedLevel > -64 && receivedLevel <= -47)
                    endCoeffs = device.ag847();
                break;

            case kTORadioBandGSM900:
                // channels 975...1023 map below zero, directly before channel 0
                mappedChannel = channel - (channel < 900 ? 0 : GSM900_CHANNEL_OFFSET);

                if (receivedLevel >= -106 && receivedLevel <= -90)
                    endCoeffs = device.ag990_1();

                if (receivedLevel > -90 && receivedLevel <= -64)
                    endCoeffs = device.ag964_1();

                if (receivedLevel > -64 && receivedLevel <= -47)
                    endCoeffs = device.ag947_1();
                break;

            case kTORadioBandGSM1800:
                mappedChannel = channel - DCS1800_CHANNEL_OFFSET;

                if (receivedLevel >= -106 && receivedLevel <= -90)
                    endCoeffs = device.ad90_1();

                if (receivedLevel > -90 && receivedLevel <= -64)
                    endCoeffs = device.ad64_1();

                if (receivedLevel > -64 && receivedLevel <= -47)
                    endCoeffs = device.ad47_1();
                break;

            case kTORadioBandGSM1900:
                mappedChannel = channel - PCS1900_CHANNEL_OFFSET;

                if (receivedLevel >= -106 && receivedLevel <= -90)
                    endCoeffs = device.ap90();

                if (receivedLevel > -90 && receivedLevel <= -64)
                    endCoeffs = device.ap64();

                if (receivedLevel > -64 && receivedLevel <= -47)
                    endCoeffs = device.ap47();
                break;

            case UMTS850_BAND_ID:
                // Channels above 4000 come from 4357...4458 and the rest from 1007...1087; 4400
                // maps to 44 and 1037 to 31.
                mappedChannel = channel - (channel > 4000 ? UMTS850_CHANNEL_OFFSET : UMTS850_CHANNEL_OFFSET_X);

                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.aw895();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.aw884();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.aw872();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.aw860();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.aw848();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.aw838();
                break;
            case UMTS900_BAND_ID:
                mappedChannel = channel - UMTS900_CHANNEL_OFFSET;

                // end coeffs
                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.aw995_1();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.aw984_1();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.aw972_1();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.aw960_1();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.aw948_1();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.aw938_1();
                break;
            case UMTS1700_BAND_ID:
                // 1600 maps to 64 through the first offset, and 1937 to 51 through the second.
                mappedChannel = channel - (channel < 1800 ? UMTS1700_CHANNEL_OFFSET : UMTS1700_CHANNEL_OFFSET_X);

                // end coeffs
                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.aw1795();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.aw1784();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.aw1772();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.aw1760();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.aw1748();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.aw1738();
                break;
            case UMTS1900_BAND_ID:
                deg = 9;
                // 9700 maps to 39 through the first offset, and 437 to 26 through the second.
                mappedChannel = channel - (channel > 9000 ? UMTS1900_CHANNEL_OFFSET : UMTS1900_CHANNEL_OFFSET_X);

                // end coeffs
                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.aw1995();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.aw1984();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.aw1972();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.aw1960();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.aw1948();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.aw1938();
                break;
            case UMTS2100_BAND_ID:
                mappedChannel = channel - UMTS2100_CHANNEL_OFFSET;

                // end coeffs
                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.aw2195_1();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.aw2184_1();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.aw2172_1();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.aw2160_1();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.aw2148_1();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.aw2138_1();
                break;
            // CDMA keeps the default channel mapping
            case kTORadioBandCDMA:
                // The level here already includes the -7 reduction and clamping, so a reported -40
                // is matched as -47 in the -48...-38 bracket.
                if (receivedLevel >= -106 && receivedLevel <= -95)
                    endCoeffs = device.ac95();
                if (receivedLevel > -95 && receivedLevel <= -84)
                    endCoeffs = device.ac84();
                if (receivedLevel > -84 && receivedLevel <= -72)
                    endCoeffs = device.ac72();
                if (receivedLevel > -72 && receivedLevel <= -60)
                    endCoeffs = device.ac60();
                if (receivedLevel > -60 && receivedLevel <= -48)
                    endCoeffs = device.ac48();
                if (receivedLevel > -48 && receivedLevel <= -38)
                    endCoeffs = device.ac38();
                break;
            default:
                break;
        }


        // calculate steady-state power
        // the inner sum carries over from row to row
        double chanPower = 0.0;

        // calculate signal power x^n
        for (int i = 0; i < degArfcn; i++)
        {
            // For a level of -80 the entries are -512000, 6400, -80 and 1.
            valuePower[i] = power(receivedLevel, degArfcn - i - 1);
        }

        // Row j's running total is weighted by mappedChannel^(deg-1-j), so the first row meets the
        // highest channel power.
        for (int j = 0; j < deg; j++)
        {
            for (int i = 0; i < degArfcn; i++)
            {
                chanPower += endCoeffs[j][i] * valuePower[i];
            }
            steadyValue += power(mappedChannel, deg - j - 1) * chanPower;
        }

        if (transitionStartTime != 0.0)
        {
            double timeDifference = currentTime - transitionStartTime;

            // Ending the transition zeroes transitionValue so the steady value wins below, and
            // tells the caller to reset its change timestamp.
            if (steadyValue > transitionValue || timeDifference > 10)
            {
                clearTransitionTime = true;
                transitionValue = 0.0;
            }
        }

        // Keeping the larger value means a transition can only raise the result, never lower it.
        double calculatedValue = steadyValue;
        if (calculatedValue < transitionValue)
        {
            calculatedValue = transitionValue;
        }

        // The public calcTri rejects scaled results below 0 or at least 200.
        output.value = 100 * calculatedValue;
        output.clearTransTime = clearTransitionTime;

        return output;
    }

    // MCCs whose 512...885 channels are DCS 1800 rather than PCS 1900
    static int[] mccDcsTable = new int[1000];

    static {
        // Runs once at class load; each listed MCC sets its slot to 1, and all other slots stay 0.
        int[] dcsMccs = {
            202, 204, 206, 208, 214, 216, 218, 219, 220, 222,
            226, 228, 230, 231, 232, 234, 238, 240, 242, 244,
            246, 247, 248, 250, 255, 257, 259, 260, 262, 268,
            270, 272, 274, 276, 278, 280, 282, 283, 284, 286,
            292, 293, 294, 295, 297, 340, 342, 352, 356, 362,
            364, 374, 400, 401, 402, 404, 405, 410, 412, 413,
            416, 417, 419, 420, 422, 423, 424, 425, 426, 427,
            429, 432, 434, 436, 437, 438, 452, 454, 455, 456,
            457, 460, 466, 470, 502, 505, 510, 515, 525, 530,
            550, 552, 602, 603, 604, 605, 611, 612, 614, 616,
            620, 621, 623, 625, 630, 631, 633, 634, 635, 637,
            639, 640, 641, 642, 643, 645, 647, 649, 650, 652,
            655, 712, 724, 748
        };
        for (int dcsMcc : dcsMccs) {
            mccDcsTable[dcsMcc] = 1;
        }
    }

    /**
     * value is the result already multiplied by 100; clearTransTime asks the caller to reset
     * lastChannelChangeTime.
     */
    public static class Tri {
        public double value;
        public boolean clearTransTime;
    }

    /**
     * Per-model source of coefficient tables: the a-prefixed methods give steady-state tables
     * chosen by band and level bracket, and the b-prefixed ones give GSM transition tables by
     * band. Steady-state tables are read as at least 7 rows of 4 entries (9 rows for the aw19
     * group), and transition tables as at least 7 rows of 5.
     */
    public interface Device {

        double[][] ag890();
        double[][] ag864();
        double[][] ag847();

        double[][] ag990_1();
        double[][] ag964_1();
        double[][] ag947_1();

        double[][] ad90_1();
        double[][] ad64_1();
        double[][] ad47_1();

        double[][] ap90();
        double[][] ap64();
        double[][] ap47();

        double[][] ac95();
        double[][] ac84();
        double[][] ac72();
        double[][] ac60();
        double[][] ac48();
        double[][] ac38();

        double[][] aw895();
        double[][] aw884();
        double[][] aw872();
        double[][] aw860();
        double[][] aw848();
        double[][] aw838();

        double[][] aw995_1();
        double[][] aw984_1();
        double[][] aw972_1();
        double[][] aw960_1();
        double[][] aw948_1();
        double[][] aw938_1();

        double[][] aw1795();
        double[][] aw1784();
        double[][] aw1772();
        double[][] aw1760();
        double[][] aw1748();
        double[][] aw1738();

        double[][] aw1995();
        double[][] aw1984();
        double[][] aw1972();
        double[][] aw1960();
        double[][] aw1948();
        double[][] aw1938();

        double[][] aw2195_1();
        double[][] aw2184_1();
        double[][] aw2172_1();
        double[][] aw2160_1();
        double[][] aw2148_1();
        double[][] aw2138_1();

        double[][] bg8();
        double[][] bg9_1();
        double[][] bd_1();
        double[][] bp();

    }

    /**
     * Written only by the public calcTri; lastChannelChangeTime is in milliseconds and is set to 0
     * when a transition ends.
     */
    private static long lastChannelChangeTime = 0;
    private static long previousChannelTime = 0;
    private static int previousChannel = 0;
}
