/*
 * Per-run state shared by the workers of one compliance check. It holds the profile associated
 * with each entity, object keys grouped by VM object, and compliance subjects grouped by
 * container. It also keeps VASA, sub-profile and non-object results, faults per subject, and the
 * vSAN disk entities found tag compliant. The constructor seeds the entity-to-profile map and one
 * empty object list per VM object; workers then fill the maps through the setters. The getters
 * return the internal collections directly, so callers see and can change live state.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.data.ComplianceSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComplianceCheckContext {
   private ComplianceResult[] _result;

   // vm -> [disk0, disk1]
   // vm0 -> [diskA]
   private Map<String, ArrayList<ComplianceSubject>> _containerToSubjectMap =
         new ConcurrentHashMap<String, ArrayList<ComplianceSubject>>();

   private Map<String, List<ServerObjectRef>> _objectMap;

   private Map<String, ComplianceResult> _vasaComplianceResult =
         new ConcurrentHashMap<String, ComplianceResult>();

   private Map<String, PBMFault> _faultMap;

   private Map<ServerObjectRef, List<SubProfileComplianceResult>> _subProfileComplianceResult;

   private Map<ServerObjectRef, ComplianceResult> _nonObjectComplianceResult =
         new ConcurrentHashMap<ServerObjectRef, ComplianceResult>();

   private Map<String, Profile> _entityMap;

   private boolean skipRecompute;
   // List of vSAN Disk entities that have been tag compliant
   private CopyOnWriteArrayList<String> _tagCompliantVsanDEntities;

   /**
    * Every key in sorList must be present in subjects, or the lookup below throws
    * NullPointerException.
    */
   public ComplianceCheckContext(CapabilityBasedProfile profile,
         Map<String, EntitySubject> subjects, List<ServerObjectRef> sorList, boolean skipRecompute)
               throws Exception {
      super();
      this._subProfileComplianceResult = new ConcurrentHashMap<>();
      this._faultMap = new ConcurrentHashMap<>();
      // The entity-to-profile map comes entirely from ComplianceUtil, built from the object refs
      // and their subjects.
      this._entityMap = ComplianceUtil.getAssociatedProfile(sorList, subjects);
      this._objectMap = new ConcurrentHashMap<>();

      sorList.stream().forEach(e -> {
         String vmObject = subjects.get(e.getKey()).getVmObject();
         // Seeds each distinct VM object once. If disk0 and disk1 both belong to vm0, the second
         // sees the existing list and keeps it, which gives vm0 -> [] ready for setObjectKey.
         if (vmObject != null && _objectMap.get(vmObject) == null) {
            _objectMap.put(vmObject, new ArrayList<>());
         }
      });
      this.skipRecompute = skipRecompute;
      _tagCompliantVsanDEntities = new CopyOnWriteArrayList<>();
   }

   public Profile getAssociatedProfile(ServerObjectRef obj) {
      return this._entityMap.get(obj.getKey());
   }

   public String getAssociatedProfileId(ServerObjectRef obj) {
      Profile profile = getAssociatedProfile(obj);
      // Returns null when the entity has no associated profile.
      return profile != null ? profile.getProfileId() : null;
   }

   public void setAssociatedProfileId(ServerObjectRef obj, Profile profile) {
      _entityMap.put(obj.getKey(), profile);
   }

   public void setComplianceResult(ComplianceResult[] compliance) {
      this._result = compliance;
   }

   public ComplianceResult[] getAllComplianceResult() {
      return _result;
   }

   public void setObjectKey(String disk, ServerObjectRef key) {
      // Only VM objects seeded by the constructor have a list. For any other key, get returns null
      // and this call throws NullPointerException.
      this._objectMap.get(disk).add(key);
   }

   public List<ServerObjectRef> getObjectKey(String diskUuid) {
      return _objectMap.get(diskUuid);
   }

   public Map<String, ArrayList<ComplianceSubject>> getComplianceSubject() {
      return _containerToSubjectMap;
   }

   /**
    * Synchronized, so concurrent adds for one container share one list and lose no subject.
    */
   public synchronized void addComplianceSubject(ComplianceSubject subject,
         String containerid) {
      ArrayList<ComplianceSubject> l = null;
      // Get-or-create. The first add for container c creates [s1], and a second add appends to
      // give [s1, s2]. The put then stores the same list again, which only changes the map for a
      // new container.
      if (_containerToSubjectMap.containsKey(containerid)) {
         l = _containerToSubjectMap.get(containerid);
      } else {
         l = new ArrayList<ComplianceSubject>();
      }
      l.add(subject);
      _containerToSubjectMap.put(containerid, l);
   }

   public void setVasaComplianceResult(String key, ComplianceResult result) {
      // ConcurrentHashMap rejects null keys and values, so a null key or result throws
      // NullPointerException here. The same holds for the sub-profile, non-object and fault
      // setters.
      _vasaComplianceResult.put(key, result);
   }

   public Map<String, ComplianceResult> getVasaComplianceResult() {
      return _vasaComplianceResult;
   }

   public List<SubProfileComplianceResult> getSubProfileComplianceResult(
         ServerObjectRef sorKey) {
      return _subProfileComplianceResult.get(sorKey);
   }

   public void setSubProfileComplianceResult(
         ServerObjectRef sorKey, List<SubProfileComplianceResult> result) {
      _subProfileComplianceResult.put(sorKey, result);
   }

   public ComplianceResult getNonObjectComplianceResult(
         ServerObjectRef sorKey) {
      return _nonObjectComplianceResult.get(sorKey);
   }

   public void setNonObjectComplianceResult(ServerObjectRef sorKey,
         ComplianceResult result) {
      _nonObjectComplianceResult.put(sorKey, result);
   }

   public boolean isSkipRecompute() {
      return skipRecompute;
   }

   public Map<String, PBMFault> getFaultMap() {
      return _faultMap;
   }

   public void setFaultMap(String complianceSubjKey, PBMFault tagFault) {
      _faultMap.put(complianceSubjKey, tagFault);
   }

   public List<String> getTagCompliantVsanDEntities() {
      return this._tagCompliantVsanDEntities;
   }

   public void setTagCompliantVsanDEntities(ServerObjectRef sor) {
      // Adds the entity key without a duplicate check, so an entity recorded twice appears twice
      // in the list.
      _tagCompliantVsanDEntities.add(sor.getKey());
   }
}
