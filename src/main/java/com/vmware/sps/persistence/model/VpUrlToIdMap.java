package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * Maps a VASA provider URL to the provider's id; stored under the URL.
 */
public class VpUrlToIdMap implements Serializable {
   /**
    * Version for Java serialization of the stored map; keep it while the stored form stays
    * compatible.
    */
   private static final long serialVersionUID = 1L;

   private String vpUrl;
   private String vpId;

   public String getVpUrl() {
      return vpUrl;
   }

   public void setVpUrl(String vpUrl) {
      this.vpUrl = vpUrl;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }
}
