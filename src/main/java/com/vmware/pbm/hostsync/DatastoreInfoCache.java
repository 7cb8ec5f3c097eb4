/*
 * Caches host-facing datastore info keyed by datastore managed object ids. It also lists the
 * distinct namespaces and computes a hash over the info, which depends on a boolean host flag.
 */
package com.vmware.pbm.hostsync;

import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;

import java.util.List;
import java.util.Set;

public interface DatastoreInfoCache {
   void put(List<String> datastoreMoIds) throws Exception;

   List<HostSpbmDatastoreInfo> get(List<String> datastoreMoIds) throws Exception;

   void invalidate(List<String> datastoreMoIds);

   Set<String> getAllUniqueNamespaces() throws Exception;

   // Returns the computed hash of the datastore info.
   String getSpbmComputedDatastoreInfoHash(boolean is70u1Host) throws Exception;
}
