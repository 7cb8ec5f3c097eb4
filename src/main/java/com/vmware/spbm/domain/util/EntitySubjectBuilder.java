package com.vmware.spbm.domain.util;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Builds the compliance subject of one entity: where it lives (datastore, its type, the storage
 * id and the persistence namespace of that storage), its associated profile and, on vSAN, the
 * backing object whose compliance vSAN reports. An entity whose profile lookup failed gets a
 * subject carrying that fault.
 */
public class EntitySubjectBuilder implements Callable<Pair<Entity, EntitySubject>> {
   private static final Logger logger = SPSLoggerFactory.getLogger(EntitySubjectBuilder.class);

   private final ServerObjectRef sor;
   private final Entity entity;
   private final ProfileProcessor profileProcessor;
   private final Map<String, String> entityToProfileId;
   private final Map<String, Profile> profileIdToProfile;
   private final Map<String, Exception> entityToFault;
   private final Map<String, ManagedObjectReference> vmHomeDatastores;

   /**
    * For an entity reference; VM home datastores (by VM key) already looked up may be given.
    */
   public EntitySubjectBuilder(ServerObjectRef sor, ProfileProcessor profileProcessor,
         Map<String, String> entityToProfileId, Map<String, Profile> profileIdToProfile,
         Map<String, Exception> entityToFault,
         Map<String, ManagedObjectReference> vmHomeDatastores) {
      this.sor = sor;
      this.entity = null;
      this.profileProcessor = profileProcessor;
      this.entityToProfileId = entityToProfileId;
      this.profileIdToProfile = profileIdToProfile;
      this.entityToFault = entityToFault;
      this.vmHomeDatastores = vmHomeDatastores;
   }

   /**
    * For an entity whose place is already known.
    */
   public EntitySubjectBuilder(Entity entity, ProfileProcessor profileProcessor,
         Map<String, String> entityToProfileId, Map<String, Profile> profileIdToProfile,
         Map<String, Exception> entityToFault) {
      this.sor = entity.asServerObjectRef();
      this.entity = entity;
      this.profileProcessor = profileProcessor;
      this.entityToProfileId = entityToProfileId;
      this.profileIdToProfile = profileIdToProfile;
      this.entityToFault = entityToFault;
      this.vmHomeDatastores = Collections.emptyMap();
   }

   /**
    * @throws IllegalArgumentException if VC does not know where the entity lives
    * @throws IllegalStateException if the associated profile could not be read
    */
   @Override
   public Pair<Entity, EntitySubject> call() {
      // A fault recorded for the key wins. No placement lookup or profile read is done, and the
      // pair's entity is null when the builder was made from a reference.
      String key = sor.getKey();
      Exception fault = entityToFault.get(key);
      if (fault != null) {
         return Pair.of(entity, ComplianceUtil.getErrorEntitySubject(sor, fault));
      }

      // Placement is looked up only for the reference constructor. The given VM home datastores
      // are passed on to that lookup.
      Entity placed = entity != null ? entity : Entity.of(sor, profileProcessor.getVcQuery(),
            profileProcessor.getFcdManager(), vmHomeDatastores);

      Profile profile = null;
      String profileId = entityToProfileId.get(key);
      // An entity with no associated profile gets a null profile. An associated id whose profile
      // was not read is an error rather than a silent null.
      if (profileId != null) {
         profile = profileIdToProfile.get(profileId);
         if (profile == null) {
            throw new IllegalStateException("Profile " + profileId + " associated with entity "
                  + key + " could not be read");
         }
      }

      String storageId = null;
      String schemaNamespace = null;
      // The first storage id is taken, then replaced once by the first later id that has a
      // persistence namespace while none is known. For ids [a, b, c] with namespaces [null, X, Y],
      // b and X are chosen. For [null, null], a and null are chosen. No storage ids leaves both
      // null.
      for (String candidate : placed.getStorageIds()) {
         String namespace = profileProcessor.getPolicyDataCache()
               .fetchPersistenceNamespace(candidate);
         if (storageId == null || (schemaNamespace == null && namespace != null)) {
            storageId = candidate;
            schemaNamespace = namespace;
         }
      }

      EntitySubject subject = new EntitySubject(sor, storageId, schemaNamespace, profile);
      String datastoreType = placed.getDatastoreType();
      if (placed.getDatastore() != null) {
         subject.setHub(new PlacementHub(placed.getDatastore().getType(),
               placed.getDatastore().getValue()));
      }
      subject.setDatastoreType(datastoreType);
      subject.setOnVsan(placed.isOnVsan());
      // Datastore types are matched to the enum names ignoring case.
      subject.setOnVsanD(DatastoreType.VSAND.name().equalsIgnoreCase(datastoreType));
      // vSAN counts as object based storage as well as VVol.
      subject.setOnObjectBasedStorage(placed.isOnVsan()
            || DatastoreType.VVOL.name().equalsIgnoreCase(datastoreType));
      subject.setVsanFileService(placed.isVsanFileService());
      // Only vSAN subjects carry a backing object.
      if (placed.isOnVsan()) {
         subject.setVmObject(getVsanBackingObject());
      }
      logger.trace("Built entity subject {}", subject);
      return Pair.of(placed, subject);
   }

   /**
    * The vSAN object of a vSAN object entity or file share (its key) or of a virtual disk (the
    * first object of its chain); null for other entities.
    */
   private String getVsanBackingObject() {
      String type = sor.getObjectType();
      if (ObjectType.vsanObjectId.name().equals(type)
            || ObjectType.fileShareId.name().equals(type)) {
         return sor.getKey();
      }
      if (ObjectType.virtualDiskId.name().equals(type)) {
         // The first object of the chain is used. A missing or empty chain gives null.
         List<String> chain = profileProcessor.getVcQuery()
               .fetchBackingObjectIdOfVsanDiskChain(Collections.singletonList(sor)).get(sor.getKey());
         return chain == null || chain.isEmpty() ? null : chain.get(0);
      }
      return null;
   }
}
