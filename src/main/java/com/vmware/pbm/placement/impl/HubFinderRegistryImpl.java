package com.vmware.pbm.placement.impl;

import com.vmware.sps.util.CommonVpxType;

/**
 * The registry of placement hub finders.
 */
public class HubFinderRegistryImpl {

   /** Hub type of a datastore hub. */
   public static final String DATASTORE_TYPE = CommonVpxType.DATASTORE_TYPE;
}
