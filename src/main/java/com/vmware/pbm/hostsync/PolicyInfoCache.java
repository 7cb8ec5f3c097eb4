/*
 * Caches per-profile policy info for hosts: entries are loaded by profile id, read back,
 * invalidated in batches, and summarized by a computed hash.
 */
package com.vmware.pbm.hostsync;

import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

import java.util.List;

public interface PolicyInfoCache {
   void put(String profileId) throws Exception;

   HostSpbmPolicyInfo get(String profileId) throws Exception;

   void invalidate(List<String> profileIds);

   // Returns the computed hash of the policy info.
   String getSpbmComputedPolicyInfoHash(boolean is70u1Host) throws Exception;
}
