/*
 * Wraps VMODL replication group ids so that they compare by fault domain and device group, which
 * lets them go into hash sets; arrays are wrapped on the way in and sets are unwrapped on the way
 * out.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A replication group id with equality on its fault domain and device group, so sets of them can
 * be intersected.
 */
public class PbmReplicationGroupId {
   private final ReplicationGroupId id;

   public PbmReplicationGroupId(ReplicationGroupId id) {
      this.id = id;
   }

   public static List<PbmReplicationGroupId> getPbmReplicationGroupIDs(ReplicationGroupId[] ids) {
      List<PbmReplicationGroupId> result = new ArrayList<>();
      // A null array yields an empty list rather than failing.
      if (ids != null) {
         for (ReplicationGroupId id : ids) {
            result.add(new PbmReplicationGroupId(id));
         }
      }
      return result;
   }

   public static Collection<ReplicationGroupId> getReplicationGroupIDs(
         Set<PbmReplicationGroupId> ids) {
      List<ReplicationGroupId> result = new ArrayList<>();
      // The result keeps the set's iteration order, with duplicates already merged by the equality
      // below.
      for (PbmReplicationGroupId id : ids) {
         result.add(id.id);
      }
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof PbmReplicationGroupId)) {
         return false;
      }
      ReplicationGroupId other = ((PbmReplicationGroupId) obj).id;
      // Two wrappers are equal when both ids match, with null matching null through
      // Objects.equals; the id's other fields are ignored.
      return Objects.equals(id.getFaultDomainId(), other.getFaultDomainId())
            && Objects.equals(id.getDeviceGroupId(), other.getDeviceGroupId());
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so equal wrappers share a hash code, as
      // hash sets require.
      return Objects.hash(id.getFaultDomainId(), id.getDeviceGroupId());
   }
}
