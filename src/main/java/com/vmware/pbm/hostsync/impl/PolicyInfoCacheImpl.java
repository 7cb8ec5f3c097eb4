/*
 * Caches one HostSpbmPolicyInfo per profile id, plus MD5 and CRC32 digests over the whole set. The
 * first call to put, get or getSpbmComputedPolicyInfoHash loads every storage requirement profile.
 * Later misses load single profiles, and invalidate drops entries without reloading them. Every
 * change recomputes both digests. Every public method is synchronized on the instance, so the map,
 * the flag and the hashes change together.
 */
package com.vmware.pbm.hostsync.impl;

import com.vmware.pbm.hostsync.PolicyInfoCache;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vsan.binding.impl.vim.host.HostSpbmPolicyInfoImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Holds the policy info pushed to the hosts for the storage requirement profiles: each profile's
 * id and its rules (the text of its constraints), and the hash of all of them. Filled with every
 * requirement profile of the profile manager on first use; a profile not held is read when asked
 * for.
 */
public class PolicyInfoCacheImpl implements PolicyInfoCache {
   private static final Logger log = SPSLoggerFactory.getLogger(PolicyInfoCacheImpl.class);

   private final ProfileManager profileManager;
   private final Map<String, HostSpbmPolicyInfo> policyInfos = new HashMap<>();
   /**
    * Set only after the full load succeeds, so a failed load is retried on the next call.
    */
   private boolean isInitialised = false;
   private String policyInfoHashMd5 = "";
   private String policyInfoHashCrc32 = "";

   public PolicyInfoCacheImpl(ProfileManager profileManager) {
      this.profileManager = profileManager;
   }

   @Override
   public synchronized void put(String profileId) throws Exception {
      checkIfCacheIsInitialised();
      // A loaded entry replaces any held one for the same id, so put also refreshes a profile.
      policyInfos.putAll(load(new ProfileId[] { new ProfileId(profileId) }));
      computePolicyInfoHash();
   }

   @Override
   public synchronized HostSpbmPolicyInfo get(String profileId) throws Exception {
      checkIfCacheIsInitialised();
      // A miss calls put, re-entering the same lock; if nothing is returned for the id, get
      // returns null.
      if (!policyInfos.containsKey(profileId)) {
         put(profileId);
      }
      return policyInfos.get(profileId);
   }

   @Override
   public synchronized void invalidate(List<String> profileIds) {
      // Ids not held are ignored; dropped profiles are read again on the next get.
      profileIds.forEach(policyInfos::remove);
      computePolicyInfoHash();
   }

   /**
    * The MD5 hash for a 7.0 U1 host, the CRC32 hash otherwise.
    */
   @Override
   public synchronized String getSpbmComputedPolicyInfoHash(boolean is70u1Host) throws Exception {
      checkIfCacheIsInitialised();
      // Both hashes are kept current on every change, so choosing one reads only a field.
      return is70u1Host ? policyInfoHashMd5 : policyInfoHashCrc32;
   }

   private void checkIfCacheIsInitialised() throws Exception {
      if (!isInitialised) {
         Future<ProfileId[]> profileIds = new ClientFutureImpl<>();
         // Blocks on the futures. This loads only STORAGE profiles in the REQUIREMENT category,
         // but put and get can later add any id.
         profileManager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
               Profile.ProfileCategory.REQUIREMENT.name(), profileIds);
         policyInfos.putAll(load(profileIds.get()));
         isInitialised = true;
         computePolicyInfoHash();
      }
   }

   private Map<String, HostSpbmPolicyInfo> load(ProfileId[] profileIds) throws Exception {
      Future<com.vmware.vim.binding.pbm.profile.Profile[]> profiles = new ClientFutureImpl<>();
      profileManager.retrieveContent(profileIds, profiles);
      Map<String, HostSpbmPolicyInfo> result = new HashMap<>();
      for (com.vmware.vim.binding.pbm.profile.Profile profile : profiles.get()) {
         HostSpbmPolicyInfo policyInfo = new HostSpbmPolicyInfoImpl();
         policyInfo.setPolicyId(profile.getProfileId().getUniqueId());
         // Profiles that are not capability-based get an empty blob, so only their id is hashed;
         // null constraints become the text "null" through String.valueOf.
         policyInfo.setPolicyBlob(profile instanceof CapabilityBasedProfile
               ? String.valueOf(((CapabilityBasedProfile) profile).getConstraints()) : "");
         result.put(policyInfo.getPolicyId(), policyInfo);
      }
      return result;
   }

   /**
    * Per policy, in order of id, the hash of its id and blob; then the hash of those hashes
    * joined. No policies, "".
    */
   private void computePolicyInfoHash() {
      if (policyInfos.isEmpty()) {
         policyInfoHashMd5 = "";
         policyInfoHashCrc32 = "";
         return;
      }
      StringBuilder md5 = new StringBuilder();
      StringBuilder crc32 = new StringBuilder();
      // The TreeMap orders entries by id, so the digest does not depend on HashMap order. E.g. ids
      // a and b hash as hash(a+blobA), then hash(b+blobB), joined and hashed again.
      for (HostSpbmPolicyInfo policyInfo : new TreeMap<>(policyInfos).values()) {
         String text = policyInfo.getPolicyId() + policyInfo.getPolicyBlob();
         md5.append(PBMUtils.md5Hash(text));
         crc32.append(PBMUtils.crc32Hash(text));
      }
      policyInfoHashMd5 = PBMUtils.md5Hash(md5.toString());
      policyInfoHashCrc32 = PBMUtils.crc32Hash(crc32.toString());
      log.info("SPBM computed policy MD5 hash = {}, CRC32 hash = {}", policyInfoHashMd5,
            policyInfoHashCrc32);
   }
}
