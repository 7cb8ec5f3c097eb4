package com.vmware.vim.binding.pbm.compliance;

/**
 * A compliance result computed by vSAN; stored like any other compliance result, keyed by its
 * entity.
 */
public class VsanComplianceResult extends ComplianceResult {
   /**
    * Adds no fields; every value comes from ComplianceResult.
    */
   private static final long serialVersionUID = 1L;
}
