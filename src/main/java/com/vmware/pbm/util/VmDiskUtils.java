package com.vmware.pbm.util;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classifies FCD associate operations by fixed profile ids and maps VMs to their disk refs.
 */
public class VmDiskUtils {

   // profile Id used for common Disk attach operations
   private static final String FCD_USE_CURRENT_PROFILE_ID =
   "52b8eedc-fb2a-4cb0-bba0-390dc90f43d9";

   // profile Id used for register disk operations
   private static final String FCD_REGISTER_DISK_PROFILE_ID =
   "a7dcc2b8-c611-420d-92ec-a06945a006f4";

   // profile Id used for create disk operations with default profile
   private static final String FCD_CREATE_DEFAULT_PROFILE_ID =
   "b39e868c-d33c-44be-839f-27ba17afdea9";

   // profile Id used for disassociate operations
   private static final String FCD_DISASSOCIATE_DEFAULT_PROFILE_ID =
   "fb942468-b140-11ea-b3de-0242ac130004";

   /**
    * Matching is case-insensitive on the profile's unique id; assoc and its profile must be
    * non-null.
    */
   public static boolean isFcdAttachOp(AssociateOp assoc) {
      return FCD_USE_CURRENT_PROFILE_ID.equalsIgnoreCase(assoc.getProfile()
            .getUniqueId());
   }

   /**
    * Determine whether the AssociateOp is a register disk operation.
    *
    * @param associateOp AssociateOp instance
    * @return True if it's register disk operation, otherwise false
    */
   public static boolean isFcdRegisterDiskOp(AssociateOp associateOp) {
      // Same case-insensitive id comparison as isFcdAttachOp; a null profile throws rather than
      // returning false.
      return FCD_REGISTER_DISK_PROFILE_ID.equalsIgnoreCase(associateOp.
            getProfile().getUniqueId());
   }

   /**
    * Determine whether the AssociateOp is a create disk operation
    * with the default profile Id of the FCD create workflow.
    *
    * @param assoc AssociateOp instance
    * @return True if it's create disk operation with default profileId,
    *         otherwise false
    */
   public static boolean
   isFcdCreateOpWithDefaultProfile(AssociateOp assoc) {
      return FCD_CREATE_DEFAULT_PROFILE_ID.equalsIgnoreCase(assoc.getProfile()
            .getUniqueId());
   }

   /**
    * Determine whether the AssociateOp is a disassociate operation.
    *
    * @param assoc AssociateOp instance
    * @return True if it's disassociate operation, otherwise false
    */
   public static boolean isFcdDisassociationOp(AssociateOp assoc) {
      return FCD_DISASSOCIATE_DEFAULT_PROFILE_ID.equalsIgnoreCase(assoc.
            getProfile().getUniqueId());
   }

   /**
    * Convert a string to ID object.
    *
    * @param fcdIdStr String
    * @return ID object
    */
   public static ID toFcdId(String fcdIdStr) {
      return new IDImpl(fcdIdStr);
   }

   /**
    * Returns one entry per input ref, keyed by that ref. A VM with no disks, or absent from the
    * query result, still maps to an empty list. Duplicate refs collapse to one entry.
    */
   public static Map<ServerObjectRef, Collection<ServerObjectRef>>
   getVirtualMachineDisks(VcQuery vcQuery, Collection<ServerObjectRef> refs) {

      Map<ServerObjectRef, Collection<ServerObjectRef>> vmDiskMap =
         new HashMap<ServerObjectRef, Collection<ServerObjectRef>>();

      List<ManagedObjectReference> morList = new ArrayList<ManagedObjectReference>();

      // Each ref's key is taken as a VirtualMachine moref value, whatever its object type says.
      for (ServerObjectRef s : refs) {
         ManagedObjectReference vm =
            new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(),
                  s.getKey());
         morList.add(vm);
      }

      // A single query covers all VMs; its result is keyed by the VM moref value, which matches
      // sor.getKey().
      Map<String, List<String>> allDisksMap = vcQuery.getDiskKeysForVms(morList);

      for (ServerObjectRef sor : refs) {
         List<ServerObjectRef> diskObjectList = new ArrayList<ServerObjectRef>();
         List<String> diskList = allDisksMap.get(sor.getKey());
         if (diskList != null) {
            for (String key : diskList) {
               // Build the disk ServerObjectRef here so callers need not parse
               // it back from the disk entity key.
               ServerObjectRef diskObject = new ServerObjectRef();
               // The disk key is made from both the VM key and the disk key, so disk keys need
               // only be unique within a VM.
               diskObject.setKey(ServerObjectRefUtils.getDiskEntityKey(sor.getKey(), key));
               diskObject.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
               // A disk inherits its VM's server UUID, so refs from different vCenters stay apart.
               diskObject.setServerUuid(sor.getServerUuid());
               diskObjectList.add(diskObject);
            }
         }
         vmDiskMap.put(sor, diskObjectList);
      }

      return vmDiskMap;
   }
}
