/*
 * Adds a per-method privilege rule on top of the common activation validator. Requests to
 * PbmAssignDefaultRequirementProfile are checked against the placement hubs passed in, and every
 * other method falls back to the inherited checks. The hubs are first validated by the injected
 * default profile service, then turned into managed object references that all share one required
 * privilege. The constructor fixes the settings handed to the common validator, so this class only
 * overrides the entity check step.
 */
package com.vmware.pbm.auth.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.security.CommonActivationValidator;
import com.vmware.vim.storage.common.security.PermissionValidator;
import com.vmware.vim.storage.common.security.privilege.EntitiesPrivilegeCheck;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.vmomi.server.Activation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * PBM activation validator. Provides additional
 * validation over PBM method requests on top of the common activation
 * validation performed by {@link CommonActivationValidator}.
 */
@Component("activationValidatorImpl")
public class PbmActivationValidator extends CommonActivationValidator {
   /**
    * Privilege required on every hub of a default requirement profile assignment; it is shared by
    * all instances and never modified here.
    */
   private final static Set<String> datastoreAssignDrpPrivileges = Sets.newHashSet("Datastore.UpdateVirtualMachineFiles");
   private final DefaultProfileService defaultProfileService;

   @Autowired
   public PbmActivationValidator(VpxdClientManager adminConnVpxdClientManager,
                                 VpxdClientManagerFactory vpxdClientManagerFactory,
                                 @Qualifier("preValidationHandlers") Set<PreValidationHandler> preValidationHandlers,
                                 PermissionValidator permissionValidator,
                                 DefaultProfileService defaultProfileService) {
      super("StorageProfile.View",
            adminConnVpxdClientManager,
            vpxdClientManagerFactory,
            preValidationHandlers,
            permissionValidator,
            Sets.newHashSet("PbmLogout"));
      // Fails at construction with a NullPointerException if no profile service is injected, since
      // the assignment path calls it.
      this.defaultProfileService = Preconditions.checkNotNull(defaultProfileService, "defaultProfileService");
   }

   @Override
   protected List<EntitiesPrivilegeCheck> getPrivilegeChecksOnEntities(Activation activation)
         throws PBMFault {
      // Dispatch is on the WSDL method name, so the comparison below must match it exactly, case
      // included.
      final String methodName = activation.getMethod().getWsdlName();

      if ("PbmAssignDefaultRequirementProfile".equals(methodName)) {
         final Object[] methodArgs = activation.getArgs();
         // Precondition: argument index 1 of this method is a PlacementHub array; any other type
         // fails the cast with ClassCastException.
         final PlacementHub[] hubs = (PlacementHub[]) methodArgs[1];
         // A null or empty hub array needs no privilege check
         if (ArrayUtils.isEmpty(hubs)) {
            return Collections.emptyList();
         }
         // Runs before any reference is built, so hubs it rejects with a fault never reach the
         // privilege check.
         defaultProfileService.validatePlacementHubs(hubs);
         // Each hub maps to a reference of its own type and id, e.g. a hub with type Datastore and
         // id datastore-12 becomes that datastore's reference; order follows the input array.
         final List<ManagedObjectReference> datastores =
               Arrays.stream(hubs)
                     .map(hub -> new ManagedObjectReference(hub.getHubType(), hub.getHubId()))
                     .collect(Collectors.toList());
         // One check covers all references at once, returned as a fixed-size list.
         return Arrays.asList(new EntitiesPrivilegeCheck(datastores, datastoreAssignDrpPrivileges));
      } else {
         return super.getPrivilegeChecksOnEntities(activation);
      }
   }
}
