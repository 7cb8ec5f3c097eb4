package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.impl.FcdDatastoreData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class with utility methods for converting maps between
 * FCD IDs, disk keys and DS locations, and extracting lists of
 * FCDs from other structures containing FCDs.
 */
public final class FcdUtils {

   private FcdUtils() {
      // static methods only
   }

   /**
    * Creates a map between the FCD id and set of disks for given
    * disk key-to-FCD map.
    */
   public static Map<String, Set<String>> aggregateFcdToDisksMap(
         Map<String, FcdDatastoreData> diskKeyToFcdData) {
      Preconditions.checkArgument(diskKeyToFcdData != null,
            "Null diskKeyToFcdData parameter received.");
      // Several disk keys can point to the same FCD id; their keys are gathered into that id's
      // set.
      Map<String, Set<String>> fcdToDisks = new HashMap<>(diskKeyToFcdData.size());
      for (Map.Entry<String, FcdDatastoreData> entry : diskKeyToFcdData.entrySet()) {
         String fcdId = entry.getValue().getFcdId();
         // getOrDefault creates a new set for an id seen for the first time. The put that follows
         // stores it, so later entries for the same id add to it.
         Set<String> disks = fcdToDisks.getOrDefault(fcdId, new HashSet<>());
         disks.add(entry.getKey());
         fcdToDisks.put(fcdId, disks);
      }
      return fcdToDisks;
   }

   /**
    * Maps FCD IDs to {@code Datastore} managed objects where they reside.
    */
   public static Map<String, ManagedObjectReference> getFcdToDatastore(
         Map<String, String> diskToFcd,
         Map<ServerObjectRef, ManagedObjectReference> diskToDatastore) {
      Preconditions.checkArgument(diskToFcd != null,
            "Null diskToFcd parameter received.");
      Preconditions.checkArgument(diskToDatastore != null,
            "Null diskToDatastore parameter received.");

      // The result is keyed by FCD id, so two disks with the same FCD collapse into one entry, and
      // the datastore seen last wins. A disk key missing from diskToFcd is stored under a null
      // key.
      Map<String, ManagedObjectReference> fcdToDatastore = new HashMap<>(diskToDatastore.size());
      for (Map.Entry<ServerObjectRef, ManagedObjectReference> entry : diskToDatastore.entrySet()) {
         ServerObjectRef diskSor = entry.getKey();
         ManagedObjectReference datastore = entry.getValue();
         String fcdId = diskToFcd.get(diskSor.getKey());
         fcdToDatastore.put(fcdId, datastore);
      }
      return fcdToDatastore;
   }

   /**
    * Retrieves a map from FCD ID to {@link FcdInfo} from a passed
    * in collection of FCDs.
    */
   public static Map<String, FcdInfo> getFcdIdToFcdInfo(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkArgument(fcdInfos != null,
            "Null fcdInfos parameter received.");
      Map<String, FcdInfo> idToFcdInfo = new HashMap<>();
      for (FcdInfo fcdInfo : fcdInfos) {
         // If the same FCD id appears twice, the last FcdInfo replaces the earlier one.
         idToFcdInfo.put(fcdInfo.getFcdId(), fcdInfo);
      }
      return idToFcdInfo;
   }

   /**
    * Extracts a mapping between FCD IDs and datastore URLs residing
    * in a passed-in collection of FCDs.
    */
   public static Map<String, String> getFcdDsUrlMap(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkArgument(fcdInfos != null,
            "Null fcdInfos parameter received.");
      Map<String, String> idToDsUrl = new HashMap<>(fcdInfos.size());
      for (FcdInfo fcdInfo : fcdInfos) {
         // If the same FCD id appears twice, the last datastore URL replaces the earlier one.
         idToDsUrl.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }
      return idToDsUrl;
   }
}
