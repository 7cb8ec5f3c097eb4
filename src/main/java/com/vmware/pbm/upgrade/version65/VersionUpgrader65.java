/*
 * Base class of the 6.5 upgrade steps: the constructor fills sourceReader and destinationWriter
 * from the provider's persistence manager, and each subclass implements upgrade to read old data
 * through one and write the new schema through the other.
 */
package com.vmware.pbm.upgrade.version65;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;

public abstract class VersionUpgrader65 {

   protected PersistenceManager sourceReader;
   protected PersistenceManager destinationWriter;
   protected UpgradeBeanProvider upgradeBeanProvider = null;

   public VersionUpgrader65( UpgradeBeanProvider upgradeBeanProvider) {
      this.upgradeBeanProvider = upgradeBeanProvider;
      this.sourceReader = upgradeBeanProvider.getPersistenceManager();
      this.destinationWriter = upgradeBeanProvider.getPersistenceManager();
   }

   public abstract void upgrade() throws SourceDataException, DestinationDataException;
}
