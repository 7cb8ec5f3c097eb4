package com.vmware.sps.pbm.placement;

/**
 * Placement processor for VASA 2.0 providers, handed out by the PBM service.
 */
public class VasaProcessor {
}
