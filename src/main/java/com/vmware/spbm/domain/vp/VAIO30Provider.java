package com.vmware.spbm.domain.vp;

/**
 * Vendor provider of the external IO filter (VAIO) data services; handles their rules as the
 * internal ones.
 */
public class VAIO30Provider extends VAIO15Provider {

   /**
    * Hides the parent's instance field. The private constructor stops further subclassing.
    */
   protected static VAIO30Provider instance = new VAIO30Provider();

   private VAIO30Provider() {
   }
}
