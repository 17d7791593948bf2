package com.lanvebex.fcs.backend;

/**
 *
 * FcsCheckinOptions allow passing all the needed parameters for processCheckinStart in a single data struct
 *
 */
public class FcsCheckinOptions {
    /**
     * Left null, the location is picked from the chosen store.
     */
    public String locationOverride; //Location inidentified as a FCS location to host the data
    /**
     * When null, the store comes from the logical file and then from the backend default.
     */
    public String storeName;        //Store where the logical file will be added , if null, default store for the logical will be used
    public TicketParam params;      //parametrization of the FCS request
    public boolean bFromServer;     //indicates that the request comes from a server
}
