package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.KeyValue;

/**
 * A {@link QueryProfileResult} that also tells whether the association is the default policy or
 * an automatically composed replication group, and carries the profile parameters.
 */
public class QueryProfileResultInternal extends QueryProfileResult {
   private static final long serialVersionUID = 1L;

   /**
    * Public with no getter, unlike autoRg, so it is read as a field.
    */
   public boolean defaultPolicy;
   /**
    * Tells whether the association is an automatically composed replication group.
    */
   private boolean autoRg;
   private KeyValue[] profileParams;

   public QueryProfileResultInternal() {
   }

   public QueryProfileResultInternal(ServerObjectRef object, ProfileId[] profileId,
         Exception fault, boolean defaultPolicy, boolean autoRg, KeyValue[] profileParams) {
      // The base class keeps the object, the ids and the fault.
      super(object, profileId, fault);
      this.defaultPolicy = defaultPolicy;
      this.autoRg = autoRg;
      this.profileParams = profileParams;
   }

   public boolean getAutoRg() {
      return autoRg;
   }

   public KeyValue[] getProfileParams() {
      return profileParams;
   }
}
