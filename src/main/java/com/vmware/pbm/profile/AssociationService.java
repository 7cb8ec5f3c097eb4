package com.vmware.pbm.profile;

/**
 * The association side of the service, as the service instance reaches it.
 */
public interface AssociationService {

   /**
    * The ids of the query service providers that feed association changes.
    */
   String[] queryAtomFeedQsProviderIds();
}
