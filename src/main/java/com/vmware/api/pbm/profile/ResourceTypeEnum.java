package com.vmware.api.pbm.profile;

/**
 * vAPI form of the types of resources profiles apply to.
 */
public enum ResourceTypeEnum {
   /**
    * STORAGE is the only constant; a new resource type must be added here.
    */
   STORAGE
}
