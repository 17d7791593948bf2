/*
 * Pairs a physical file with whether its media type was validated at checkin; both values are set
 * at construction and are only read afterwards.
 */
package com.lanvebex.fcs.backend.model;

public class PhysicalFileAtCheckin {
    private PhysicalFile pf;
    private boolean mediaTypeValidated;

    public PhysicalFileAtCheckin(PhysicalFile pf, boolean mediaTypeValidated) {
        this.mediaTypeValidated = mediaTypeValidated;
        this.pf = pf;
    }

    public boolean isMediaTypeValidated() {
        return mediaTypeValidated;
    }
    public PhysicalFile getPhysicalFile() {
        return pf;
    }
}
