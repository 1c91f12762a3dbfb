/*
 * Timestamped State holding a location fix, its provider name, and its longitude and latitude as
 * plain doubles.
 */
package com.ralnonex.lib.Samplers.States;

import android.location.Location;

public class LocationState extends State  {
    
    private static final long serialVersionUID = 8464665558903268082L;

    /**
     * Because this field is transient, Java serialization drops it. Only the provider and the two
     * doubles survive a round trip.
     */
    public transient Location currentLocation;

    public String currentProvider;

    public double currentLon;
    
    public double currentLat;
    
    public LocationState ()
    {
    }

    private LocationState(Location location, String provider,  long timestamp, double longtitude,double latitude)
    {
        super (timestamp);
        this.currentLocation = location;
        this.currentProvider = provider;
        this.currentLon = longtitude;
        this.currentLat = latitude;
    }
    
    @Override
    public LocationState clone(){
        // The copy shares the same Location reference as the source and is stamped with the
        // current time.
        return new LocationState (this.currentLocation, this.currentProvider, System.currentTimeMillis(), this.currentLon, this.currentLat);
    }

}
