package com.vmware.pbm.compliance;

/**
 * Computes the compliance of every entity (VMs, VM disks, first class disks) on one datastore,
 * asynchronously; a computation asked for is kept until it is done, so it survives a restart.
 */
public interface DatastoreEntitiesComplianceComputer {

   /**
    * Starts the computation for the datastore, unless one is pending for it already.
    */
   void computeCompliance(String datastoreId, ComplianceService complianceService);

   /**
    * Starts again every computation still pending (e.g. left by a stop).
    */
   void restartComputeCompliance(ComplianceService complianceService);
}
