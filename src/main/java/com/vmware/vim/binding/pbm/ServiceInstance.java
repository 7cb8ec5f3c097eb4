package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * The root managed object of the service: its content names every other manager.
 */
public interface ServiceInstance extends ManagedObject {

   /**
    * The content is delivered through the given Future.
    */
   void getContent(Future<ServiceInstanceContent> result);

   void retrieveContent(Future<ServiceInstanceContent> result);

   /**
    * The ids of the query service providers of one provider type (an AtomFeedQsProviderType
    * name).
    */
   void queryAtomFeedQsProviderIds(String providerType, Future<String[]> result);
}
