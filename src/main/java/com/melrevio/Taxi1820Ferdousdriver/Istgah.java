/*
 * Holds an id, a name, two latitudes and two longitudes, the coordinates defaulting to zero.
 */
package com.melrevio.Taxi1820Ferdousdriver;

public class Istgah {
    int id;
    String name;
    double lat1 = 0.0;
    double lat2 = 0.0;
    double lng1 = 0.0;
    double lng2 = 0.0;
}
