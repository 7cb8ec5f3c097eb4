package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * Marker stored under a fixed key once the key-value data has been upgraded; its presence is what
 * counts.
 */
public class UpgradeData implements Serializable {
   /**
    * Changing this makes the stored marker unreadable.
    */
   private static final long serialVersionUID = 1L;
}
