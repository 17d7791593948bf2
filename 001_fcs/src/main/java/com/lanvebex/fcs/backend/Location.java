package com.lanvebex.fcs.backend;

/**
 * LocationDef used inside the backend
 *
 */
@Deprecated
public class Location extends LocationDef { }
