package com.vmware.sps.vp;

import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.sms.fault.ProviderValidationException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.sms.provider.vasa.validation.ValidationRequest;
import com.vmware.vim.sms.provider.vasa.validation.ValidationResult;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidator;
import com.vmware.vim.storage.common.data.provider.VasaProviderType;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 *  Validates the capability schemas of a VASA provider and determines its provider type.
 *
 */
public class VasaProviderValidatorImpl implements VasaProviderValidator {
   private StorageService storageService;
   private static final Logger logger = SPSLoggerFactory.getLogger(VasaProviderValidatorImpl.class);

   public VasaProviderValidatorImpl(StorageService storageService ) {
      this.storageService = storageService;
   }

   public void init() {
      logger.info("Registering " + this.getClass() + " as a validator.");
      // Until init runs the validator is not registered, so validate is never called by the
      // validation manager.
      storageService.getValidationManager().registerValidator(this);
   }

   @Override
   public ValidationResult validate(ValidationRequest request) throws ProviderValidationException {
      ValidationResult result = new ValidationResult();
      ProviderSyncInfo vpSyncInfo = request.getProviderSyncInfo();
      String vpId = vpSyncInfo.getProviderId();

      VasaProviderType vpType = null;

      // VASA 1.0 providers are not validated and are always treated as persistence.
      if ("1.0".equals(vpSyncInfo.getProviderVasaVersion())) {
         logger.info("Legacy 1.0 VP {}, returning type as PERSISTENCE", vpId);
         vpType = VasaProviderType.PERSISTENCE;
      } else {
         CapabilityObjectSchema[] schemas = retrieveCapabilitySchemas(vpId);
         vpType = validateSchemasAndDetermineVpType(schemas, vpId);
      }

      result.setVpType(vpType);
      return result;
   }

   /**
    * Retrieves all the CapabilityObjectSchema the VP exposes, and logs its result. Throws a {@link ProviderValidationException}
    * if there is an error.
    */
   private CapabilityObjectSchema[] retrieveCapabilitySchemas(String vpId) throws ProviderValidationException {
      long startTime = System.currentTimeMillis();
      CapabilityObjectSchema[] capabilityObjectSchemas = null;
      try {
         // Any failure of the query, including a runtime one, is rethrown as
         // ProviderValidationException so the caller sees a single fault type.
         capabilityObjectSchemas = storageService.getPolicyManager().queryCapabilitySchema(vpId);
      } catch (Exception e) {
         String errorMessage = "Unable to retrieve capability schemas from VP " + vpId;
         logger.error(errorMessage, e);
         throw new ProviderValidationException(e);
      }

      logger.info("Received {} capabilityObjectSchemas from provider {} in {} ms",
                  new Object[]{((capabilityObjectSchemas != null) ? capabilityObjectSchemas.length : "null"), vpId,
                               (System.currentTimeMillis() - startTime)});
      // The cast makes the array log as one argument rather than being spread out as varargs.
      logger.debug("Received capabilityObjectSchemas {}", (Object) capabilityObjectSchemas);

      return  capabilityObjectSchemas;
   }

   /**
    * Ensures the provided CapabilityObjectSchemas are valid and throws a {@link ProviderValidationException}
    * if they aren't.  If they are valid it will determine if they are data service or persistence schemas, and returns
    * the appropriate vp type.  This assumes the provider isn't a LegacyVP.
    */
   private VasaProviderType validateSchemasAndDetermineVpType(CapabilityObjectSchema[] schemas,
                                                              String vpId) throws ProviderValidationException {
      // A provider must report at least one schema, and the schemas must not mix VAIO and non-VAIO types.
      if (schemas == null || schemas.length < 1) {
         // A null or empty schema array is rejected, so the loop below always sees at least one
         // schema.
         throw new ProviderValidationException("Provider must expose at least one CapabilityObjectSchema");
      }

      boolean isPersistence = false;
      boolean isVaio = false;

      for (CapabilityObjectSchema schema : schemas) {
         // Schemas without line-of-service info are classified by namespace; schemas with it are
         // classified by the type of that info.
         if (schema.getLineOfService() == null) {
            // If we have IO Filter schemas, then we know it is a VAIO provider.
            String schemaNamespace = schema.getNamespaceInfo().getNamespace();
            if (Namespace.isIOFilterNamespace(schemaNamespace)) {
               isVaio = true;
            } else {
               // Not an IO Filter namespace, so treat it as persistence.
               isPersistence = true;
            }
         } else {
            LineOfServiceInfo losInfo = schema.getLineOfService();

            if (losInfo instanceof PersistenceBasedDataServiceInfo) {
               // PersistenceBasedDataServiceInfo is tested first, so it wins even if it also
               // matches the VaioDataServiceInfo test.
               isPersistence = true;
            } else if (!(losInfo instanceof VaioDataServiceInfo)) {
               // Neither a persistence nor a VAIO data service
               throw new ProviderValidationException("Invalid LineOfServiceInfo, must be either " +
                                                     "VaioDataServiceInfo or NonVaioDataServiceInfo.");
            } else if (LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.name().equals(losInfo.getLineOfService())) {
               // A VAIO data service info that claims the PERSISTENCE line of service is
               // contradictory and is rejected.
               throw new ProviderValidationException("Invalid VaioDataServiceInfo reported by VP with id=" +
                                                     vpId + ", contains PERSISTENCE line of service.");
            } else {
               isVaio = true;
            }
         }
      }

      // The flags build up over all schemas, so a single schema of the other kind anywhere in the
      // array makes the provider invalid.
      if (isPersistence && isVaio) {
         throw new ProviderValidationException("Provider reported schemas are invalid, cannot have both " +
                                               "Vaio and NonVaio schemas.");
      }

      if (isPersistence) {
         return VasaProviderType.PERSISTENCE;
      }
      // Reached only when every schema was VAIO, since the array is not empty and mixing was
      // rejected above.
      return VasaProviderType.DATASERVICE;
   }
}
