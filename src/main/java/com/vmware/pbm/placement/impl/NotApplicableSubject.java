package com.vmware.pbm.placement.impl;

/**
 * The error of a compatibility result whose subject the rules of a profile do not apply to.
 */
public class NotApplicableSubject extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Checked, so callers must handle or declare it.
    */
   public NotApplicableSubject(String message) {
      super(message);
   }
}
