/*
 * Declares the start and stop pair that samplers implement.
 */
package com.ralnonex.lib.Samplers;

public interface ISampler {
    
    public void startSampling();

    public void stopSampling();

}
