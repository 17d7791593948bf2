/*
 * Mutable options for FcsCheckoutHandler.processCheckout, which may clear zipOutput and fills locs
 * on success.
 */
package com.lanvebex.fcs.backend;

import java.util.Collection;

public class FcsCheckoutOptions {

    public boolean zipOutput = false;
    public String outFileName = null;

    public TicketParam param = null;

    public String locationOverride = null;
    public boolean lightweight = false;
    public boolean sameLocation = false;
    public boolean bFromServer = false;
    public boolean returnSyncInfo = false;
    public boolean web = false;

    public FcsCheckoutOptions(String mcsURL) {
        param = new TicketParam(mcsURL);
    }

    public FcsCheckoutOptions() {
        param = new TicketParam();
    }

    /**
     * Output only: unset until processCheckout has built its tickets.
     */
    public Collection<LocationDef> locs;
}
