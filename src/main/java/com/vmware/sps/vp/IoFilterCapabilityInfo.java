package com.vmware.sps.vp;

import java.io.Serializable;

/**
 * Records which VIB of an IO filter a VASA provider published a capability with.
 */
public class IoFilterCapabilityInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String capabilityId;
   private final String vibId;
   private final String vpId;

   /**
    * Argument order is capability, VIB, provider. All three are strings, so a swapped pair still
    * compiles. The fields are final and never change after construction.
    */
   public IoFilterCapabilityInfo(String capabilityId, String vibId, String vpId) {
      this.capabilityId = capabilityId;
      this.vibId = vibId;
      this.vpId = vpId;
   }

   public String getCapabilityId() {
      return capabilityId;
   }

   public String getVibId() {
      return vibId;
   }

   public String getVpId() {
      return vpId;
   }
}
