/*
 * Decides, before provisioning, whether a request whose policies carry a vSAN host-local rule may
 * proceed. shouldValidate gates the check, and validate then applies its cases in a fixed order,
 * each ending in a return or a ValidationException. File service node VMs need all-FS policies, FS
 * policies are refused for anything else, and disk-UUID entities pass. Every other entity is
 * decided by two vCenter advanced options read through getConfigOption, which needs the
 * VpxdClientManager to be set.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.ProfileUtils;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * VsanHostAffinityValidator is a pre-provisioning validator to determine whether to allow the
 * provisioning of resources with PSP feature (HostAffinity) enabled.
 * 
 * It allows provisioning of VMs with PSP in various scenarios depending upon the advanced configs.
 *<p>
 *    VM provisioning done with PSP is allowed only when following advanced configs are set:
 *    <ul>
 *    <li>{@code config.vpxd.vsan.hostaffinity.enable}=true</li>
 *    <li>{@code config.vpxd.vsan.persistenceservice.enable}=false</li>
 *    </ul>
 *    set using "advanced settings" of type {@link OptionManager}
 *</p>
 *
 * FS VMs provisioned with FS policies are allowed.
 *
 */
public class VsanHostAffinityValidator implements PreProvisionValidator {

   /** Local logger.*/
   private Logger log = SPSLoggerFactory.getLogger(VsanHostAffinityValidator.class);
   /**
    * isFSPolicy matches this with case-sensitive startsWith against each policy name; isFSVM
    * matches the next constant the same way against the entity name.
    */
   private final String FS_POLICY_NAME_PREFIX = "FSVM_Profile_DO_NOT_MODIFY";
   private final String FS_VM_NAME_PREFIX = "vSAN File Service Node";

   private VpxdClientManager vpxdClientManager;

   public void setVpxdClientManager(VpxdClientManager vpxdClientManager) {
       this.vpxdClientManager = vpxdClientManager;
   }

   /**
    * Returns true on the first profile that ProfileUtils.hasVsanHostLocalRule accepts; an empty
    * profile map skips validation.
    */
   @Override
   public boolean shouldValidate(ValidationContext context) {
      for (Map.Entry<String, Profile> entry : context.getProfileIdToDomainProfile().entrySet()) {
         if(ProfileUtils.hasVsanHostLocalRule(entry.getValue())) {
            return true;
         }
      }
      log.debug("Profile does not has hostAffinity rules set. So skipping validation.");
      return false;
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      // The entity may be null; the disk-UUID check below and isFSVM both guard against that.
      ServerObjectRef entity = context.getEntityAssociations().getEntity();
      // Check if all policies are FS policies (by name prefix)
      boolean isFSPolicy = isFSPolicy(context.getProfileIdToDomainProfile());

      // The FSVM case is settled first, so an FS node VM with FS policies returns here instead of
      // failing the FS-policy check below.
      if (isFSVM(context)) {
         if (isFSPolicy) {
            log.debug("Provisioning FSVM with vSAN HostLocal FS policy is supported");
            return;
         } else {
            failValidation("Provisioning of FSVM with non FS policy is not supported");
         }
      }

      // Reached only for non-FSVM entities, since the FSVM branch returns or throws; isFSPolicy
      // also reports true for an empty profile map.
      if (isFSPolicy) {
         failValidation("Provisioning a entity other than FSVM with FS policy is not supported");
      }

      // Check if FCD context
      if (entity != null && entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskUUID.toString())) {
         // A virtualDiskUUID entity with non-FS host-local policies is accepted without reading
         // the advanced options.
         log.debug("Provisioning FCD with non FS vSAN HostLocal policy is supported");
         return;
      }

      // Each call queries one option afresh. Hostaffinity true with persistenceservice false
      // passes, while true/true or an unset hostaffinity option fails.
      boolean isHostAffinityEnabled =  getConfigOption("config.vpxd.vsan.hostaffinity.enable");
      boolean isPSPEnabled = getConfigOption("config.vpxd.vsan.persistenceservice.enable");
      log.info("Profile has hostAffinity rule set along with advanced config options - {} : {}, {} : {}",
                "config.vpxd.vsan.hostaffinity.enable", isHostAffinityEnabled,
                "config.vpxd.vsan.persistenceservice.enable", isPSPEnabled);

      //For PSP only the HostAffinity advance config option should be enabled
      if (isHostAffinityEnabled && !isPSPEnabled) {
         log.debug("Provisioning is supported when HostAffinity is enabled and PSP is disabled.");
         return;
      } else {
         failValidation("Provisioning a entity with a vSAN HostLocal policy is not supported");
      }
   }

   /**
    * Logs, then throws, so the caller never continues past this call.
    */
   private void failValidation(String failedMsg) throws ValidationException {
      log.error(failedMsg);
      throw new ValidationException(failedMsg);
   }

   /**
    * Parses the first returned value's trimmed, lower-cased text as a boolean, so " TRUE " gives
    * true and "yes" gives false. An empty result, a null value or any query exception gives false.
    * A VpxdException while obtaining the OptionManager is outside the second try and is rethrown
    * as RuntimeException.
    */
   private boolean getConfigOption(String configOption) {
      OptionManager optionManager = null;

      try {
         final VpxdServiceContentHelper serviceContentHelper = vpxdClientManager
               .getServiceContentHelper();
         optionManager = serviceContentHelper.getOptionManager();
      } catch (VpxdException e) {
         log.error("Failed to retrieve OptionManager.");
         throw new RuntimeException(e);
      }

      try {
         final Future<OptionValue[]> future = new ClientFutureImpl<>();

         optionManager.queryView(configOption, future);
         OptionValue[] optionValues = future.get();
         if (ArrayUtils.isEmpty(optionValues)) {
             return false;
         }
         Object rawValue = optionValues[0].getValue();
         return Optional.ofNullable(rawValue).map(val -> Boolean.parseBoolean(val.toString().trim()
                .toLowerCase())).orElse(Boolean.FALSE);
          } catch (Exception ex) {
             log.warn("Cannot retrieve advanced option '" + configOption + "': ", ex);
             return false;
       }
   }

   /**
    * A non-null entity whose type is neither virtualMachine nor virtualMachineAndDisks is not an
    * FSVM, while a null entity falls through to the name check. An empty or null name counts as
    * not an FSVM.
    */
   private boolean isFSVM(ValidationContext context) {
      // Check if the VM is FSVM
      ServerObjectRef entity = context.getEntityAssociations().getEntity();
      if ((entity != null && !entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString()))
           && !entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachineAndDisks.toString())) {
         return false;
      }
      String vmName = context.getEntityAssociations().getEntityName();

      if (StringUtils.isEmpty(vmName)) {
         log.warn("VM name is null/empty, considering VM as non FS");
         return false;
      }
      log.trace("Name of VM is {} ", vmName);

      return vmName.startsWith(FS_VM_NAME_PREFIX);
   }

   /**
    * One profile name without the FS prefix makes the result false; an empty map gives true
    * because the loop never runs.
    */
   private boolean isFSPolicy(Map<String, Profile> profileIdToProfile) {
      for (Map.Entry<String, Profile> entry : profileIdToProfile.entrySet()) {
         if (!entry.getValue().getName().startsWith(FS_POLICY_NAME_PREFIX)) {
            return false;
         }
      }
      return true;
   }
}
