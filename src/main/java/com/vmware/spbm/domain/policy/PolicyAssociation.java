package com.vmware.spbm.domain.policy;

import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The association of a profile with an entity, as the vendor providers are told of it.
 */
public class PolicyAssociation {
   private final ServerObjectRef entity;
   private final String profileId;

   /**
    * The processor, VC query and FCD manager given are those of the caller; the operations are
    * computed with the processor passed to computeEntityAssociationOperations.
    */
   public static class Builder {
      private ServerObjectRef entity;
      private String profileId;
      private ProfileProcessor profileProcessor;
      private VcQuery vcQuery;
      private FcdManager fcdManager;

      public Builder setEntity(ServerObjectRef entity) {
         this.entity = entity;
         return this;
      }

      public Builder setProfileId(String profileId) {
         this.profileId = profileId;
         return this;
      }

      public Builder setProfileProcessor(ProfileProcessor profileProcessor) {
         this.profileProcessor = profileProcessor;
         return this;
      }

      public Builder setVcQuery(VcQuery vcQuery) {
         this.vcQuery = vcQuery;
         return this;
      }

      public Builder setFcdManager(FcdManager fcdManager) {
         this.fcdManager = fcdManager;
         return this;
      }

      public PolicyAssociation build() {
         return new PolicyAssociation(entity, profileId);
      }
   }

   /**
    * Only the entity and the profile id are held; the operations take their processor as an
    * argument.
    */
   private PolicyAssociation(ServerObjectRef entity, String profileId) {
      this.entity = entity;
      this.profileId = profileId;
   }

   /**
    * One operation per policy blob of each sub profile of the profile (the rules one group of
    * providers serves); none when the profile cannot be read.
    */
   public Collection<EntityAssociationOperation> computeEntityAssociationOperations(
         EntityAssociationOperation.Operation operation, ProfileProcessor processor)
         throws Exception {
      // An id the processor cannot resolve maps to null, and then no operation is produced.
      Profile profile = processor.getProfileIdsToProfiles(Collections.singleton(profileId))
            .get(profileId);
      // A HashSet, so operations that compare equal are kept once and the order of the sub
      // profiles is not kept.
      Set<EntityAssociationOperation> result = new HashSet<>();
      if (profile == null) {
         return result;
      }
      // Each sub profile is split on its own, so two sub profiles with rules of the same owner
      // give two operations.
      for (SubProfile subProfile : profile.getSubProfiles()) {
         for (Map.Entry<SchemaNamespaceInfo, Set<CapabilityInstance>> blob :
               processor.aggregateByOwnerID(subProfile).entrySet()) {
            // Every operation has the same operation kind, entity and profile id; only the blob
            // differs.
            result.add(new EntityAssociationOperation(operation, entity, profileId,
                  new PolicyBlob(blob.getKey(), blob.getValue())));
         }
      }
      return result;
   }
}
