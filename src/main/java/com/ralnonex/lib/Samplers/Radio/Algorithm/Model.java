/*
 * Holds the device type, fixed at N1 and returned by deviceType().
 */
package com.ralnonex.lib.Samplers.Radio.Algorithm;

public class Model {
    public enum Type {
        N1,
    };

    public static Type deviceType() {
        return devType;
    }

    public static Type devType = Type.N1;
}
