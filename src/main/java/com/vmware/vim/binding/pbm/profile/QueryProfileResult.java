/*
 * Holds the answer for one server object to a profile query: the object, the ids of its profiles
 * and a fault, all set only by the constructor and read through getters; a subclass adds
 * default-policy and replication-group flags.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The profiles associated with one server object, or the fault met while looking them up.
 */
public class QueryProfileResult extends DataObject {
   private static final long serialVersionUID = 1L;

   private ServerObjectRef object;
   private ProfileId[] profileId;
   private Exception fault;

   public QueryProfileResult() {
   }

   public QueryProfileResult(ServerObjectRef object, ProfileId[] profileId, Exception fault) {
      this.object = object;
      this.profileId = profileId;
      this.fault = fault;
   }

   public ServerObjectRef getObject() {
      return object;
   }

   public ProfileId[] getProfileId() {
      return profileId;
   }

   public Exception getFault() {
      return fault;
   }
}
