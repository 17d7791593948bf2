package com.lanvebex.fcs.backend.model;

/**
 * Extend Model of physical file with dates
 */
public class PhysicalFileDate extends PhysicalFile {
    public long syncdate;
    public long accessdate;
}
