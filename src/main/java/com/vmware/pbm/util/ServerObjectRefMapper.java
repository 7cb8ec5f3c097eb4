package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.ServerObjectSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class maps {@link ServerObjectRef} and {@link EntitySubject} objects
 * to {@link ServerObjectSpec} objects.
 */
@Component("serverObjectRefMapper")
public class ServerObjectRefMapper {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ServerObjectRefMapper.class);

   private FcdManager fcdManager;
   private VcQuery vcQuery;

   @Autowired
   public void setFcdManager(FcdManager fcdManager) {
      this.fcdManager = fcdManager;
   }

   @Autowired
   public void setVcQuery(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   /**
    * Creates a ServerObjectSpec based on the specified objRef
    *
    * @param objRef ServerObjectRef
    * @return ServerObjectSpec
    */
   public ServerObjectSpec createServerObjectSpec(ServerObjectRef objRef) {
      // No datastore is attached to this spec.
      return new ServerObjectSpec(objRef, null);
   }

   /**
    * For each fcd ServerObjectRef, create a {@link ServerObjectSpec} element for each
    * datastore the fcd is found on and append it to the result.
    *
    * @param fcdSors   a list of fcd ServerObjectRefs
    * @return the ServerObjectSpecs representing the fcds on input
    */
   public List<ServerObjectSpec> createServerObjectSpecForFcds(List<ServerObjectRef> fcdSors) {
      // The initial capacity of the resulting list corresponds to
      // the number of the input fcdSors
      List<ServerObjectSpec> result = new ArrayList<>(fcdSors.size());

      // Checked after sizing the list, so a null fcdSors fails on size() before this point.
      if (CollectionUtils.isEmpty(fcdSors)) {
         return result;
      }

      // Given the fcdSors, find the datastore morefs they are based on
      Map<String, Set<String>> urlToSorKey = getDsUrlToSorkeyForFcds(fcdSors);
      // Keyed by the ServerObjectRef key, the same key looked up in the loop below.
      Map<String, List<ManagedObjectReference>> fcdIdToDsMorefs = getSorKeyToDsMoRefs(urlToSorKey);

      if (MapUtils.isEmpty(fcdIdToDsMorefs)) {
         return result;
      }

      // Create the specs based on the found datastore morefs
      for (ServerObjectRef sor : fcdSors) {
         // An fcd with no datastore info or whose datastore URL was not resolved gets no spec and
         // is left out silently.
         List<ManagedObjectReference> dsMorefs = fcdIdToDsMorefs.get(sor.key);

         if (CollectionUtils.isNotEmpty(dsMorefs)) {
            // One spec per datastore moref, so an fcd whose URL resolves to two morefs yields two
            // specs.
            for (ManagedObjectReference dsMoref : dsMorefs) {
               result.add(new ServerObjectSpec(sor, dsMoref));
            }
         }
      }

      return result;
   }

   /**
    * Creates an array of ServerObjectSpec objects based on the specified
    * EntitySubjects.
    *
    * @param entitySubjects Collection of EntitySubject
    * @return array of ServerObjectSpec
    */
   public ServerObjectSpec[] createServerObjectSpec(Set<EntitySubject> entitySubjects) {
      Preconditions.checkNotNull(entitySubjects);
      // Sized to the input, so every subject must have a hub or the whole call fails.
      ServerObjectSpec[] serverObjects = new ServerObjectSpec[entitySubjects.size()];
      int i = 0;
      for (EntitySubject entitySubject : entitySubjects) {
         Preconditions.checkNotNull(entitySubject.getHub(), "Received EntitySubject with null PlacementHub.");
         Set<ManagedObjectReference> dsMoRefs = PBMUtils.convertHubToMoref(Collections.singleton(entitySubject.getHub()));
         // Takes the first moref from the conversion; this fails if the conversion returns an
         // empty set.
         ManagedObjectReference dsMoRef = dsMoRefs.toArray(new ManagedObjectReference[0])[0];

         serverObjects[i] = new ServerObjectSpec(entitySubject.getEntity(), dsMoRef);
         i++;

      }

      return serverObjects;
   }

   /**
    *
    * This is an aggregator, a mere grouping of fcdIds on their DS url. The output will be used on the
    *  next step to define fcdId corresponding
    *
    * @param objRefs collection of {@link ServerObjectRef} containing objects of type
    *               {@link ServerObjectRef.ObjectType#virtualDiskId} and {@link ServerObjectRef.ObjectType#virtualDiskUUID}
    *
    * @return a mapping from ds url to the collection of {code ServerObjectRef.key} which are based on this DS,
    */
   private Map<String, Set<String>> getDsUrlToSorkeyForFcds(Collection<ServerObjectRef> objRefs) {
      Map<String, Set<String>> urlToSorKey = new HashMap<>();

      List<String> fcdIds = objRefs.stream().map(e -> e.getKey()).collect(Collectors.toList());
      // Looked up in a single call for all keys.
      Map<String, FcdInfo> sorKeyToFcdInfo = fcdManager.getFcdToFcdInfo(fcdIds);

      if (MapUtils.isEmpty(sorKeyToFcdInfo)) {
         return urlToSorKey;
      }

      for (ServerObjectRef objRef : objRefs) {
         FcdInfo fcdInfo = sorKeyToFcdInfo.get(objRef.getKey());
         if (fcdInfo == null) {
            // Keys unknown to the fcd manager are skipped and so never reach the datastore lookup.
            continue;
         }

         String url = fcdInfo.getDatastoreUrl();
         if (!urlToSorKey.containsKey(url)) {
            urlToSorKey.put(url, new HashSet<>());
         }
         Set<String> objectKeys = urlToSorKey.get(url);
         objectKeys.add(objRef.getKey());
      }

      return urlToSorKey;
   }

   /**
    *
    * @param dsUrlToSorKeys  every entry in this map represents a set ({@code Set<String>}) of {code ServerObjectRef.key}
    *                        which are based on this DS (represented by the url (String))
    *
    * @return a mapping from string (represents the fcdId) to list of {@link ManagedObjectReference} which are used
    *         as a datastore {@link ServerObjectSpec}
    */
   private Map<String, List<ManagedObjectReference>> getSorKeyToDsMoRefs(Map<String, Set<String>> dsUrlToSorKeys) {
      Map<String, List<ManagedObjectReference>> sorKeyToDatastore = new HashMap<>();
      // Returns early so no datastore query is made when there are no URLs.
      if (dsUrlToSorKeys.isEmpty()) {
         return sorKeyToDatastore;
      }
      List<String> notFound = new LinkedList<>();
      // Fills notFound with the URLs that could not be resolved.
      Map<String, List<ManagedObjectReference>> datastoreUrlToMoRefs =
         vcQuery.getDatastoreMorefsForUrl(dsUrlToSorKeys.keySet(), notFound);

      // Logged on every call, even when notFound is empty.
      _logger.warn("[getSorKeyToDsMoRefMap] Failed to find datastoreMoRef for URLs {}",
                   notFound);

      for (Map.Entry<String, List<ManagedObjectReference>> entry : datastoreUrlToMoRefs.entrySet()) {
         Set<String> objectKeys = dsUrlToSorKeys.get(entry.getKey());
         List<ManagedObjectReference> dsMoRefs = entry.getValue();

         // Every fcd on one URL shares the same moref list instance.
         for (String objectKey : objectKeys) {
            sorKeyToDatastore.put(objectKey, dsMoRefs);
         }
      }

      return sorKeyToDatastore;
   }
}
