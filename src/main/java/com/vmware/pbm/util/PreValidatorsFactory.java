/*
 * Supplies the single pre-validation handler, which checks profile changes using the given
 * persistence manager and profile processor.
 */
package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;

import java.util.Collections;
import java.util.Set;

/**
 * Factory for creating the list of PreValidators.
 */
public class PreValidatorsFactory {

   public static Set<PreValidationHandler> createPreValidationHandlers(
         PersistenceManager persistenceManager,
         ProfileProcessor profileProcessor) {
      PreValidationHandler prevalidator =
            Profile.getProfileChangesPreValidator(persistenceManager, profileProcessor);
      // A null handler from Profile raises NullPointerException with the message
      // "ProfileChangesPreValidator" instead of returning a set containing null.
      Preconditions.checkNotNull(prevalidator, "ProfileChangesPreValidator");

      // The returned set is immutable.
      return Collections.singleton(prevalidator);
   }

}
