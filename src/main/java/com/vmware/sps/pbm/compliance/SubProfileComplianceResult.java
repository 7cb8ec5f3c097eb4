package com.vmware.sps.pbm.compliance;

/**
 * The compliance of an entity with one sub profile (rule set) of its profile, kept per entity by
 * the compliance check context.
 */
public class SubProfileComplianceResult {
}
