package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * Marker stored under a fixed key, in the same batch as the sample policy components, once they
 * have been created; its presence is what counts.
 */
public class PolicyComponentsCreationData implements Serializable {
   /**
    * Changing this makes the stored marker unreadable.
    */
   private static final long serialVersionUID = 1L;
}
