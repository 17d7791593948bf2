package com.lanvebex.fcs.backend;

/**
 * One site of the installation; locations name the sites they belong to.
 */
public class Site {
}
