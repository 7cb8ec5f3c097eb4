/*
 * Loads capability schema XML files bundled as class resources and registers them with a
 * capability metadata manager. Each public entry point builds a response unmarshaller for the
 * version1 VMODL version and parses one resource into a CapabilityObjectSchema. It then passes
 * that schema, with its namespace as provider id, to a private step that groups schemas by schema
 * id and registers each group through a blocking future. The PMem and disk provisioning entry
 * points run only when their feature flag is enabled. All three public methods log the failures
 * they catch rather than rethrowing them.
 */
package com.vmware.pbm.capability;

import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.base.Preconditions;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityMetadataRegistration {

   private static Logger logger = LoggerFactory.getLogger(CapabilityMetadataRegistration.class);

   /**
    * The resource name is resolved relative to this class's package, since it has no leading
    * slash.
    */
   private static final String COMMON_CAPABILITY_FILE = "CommonCapabilitySchema.xml";

   /**
    * Selects the VMODL version that every unmarshaller here is created for.
    */
   private static final Class<?> RESPONSE_UNMARSHALLER_VERSION = version1.class;

   private final CapabilityMetadataManager capabilityMetadataManager;
   private final VmodlContext vmodlContext;
   private final VmodlVersionMap vmodlVersionMap;

   public CapabilityMetadataRegistration(final CapabilityMetadataManager capabilityMetadataManager) {
      this(capabilityMetadataManager, VmodlContext.getContext(), VmodlVersionMap.Factory.getVmodlVersionMap());
   }

   /**
    * Lets callers supply the VMODL context and version map; the public constructor uses the
    * process-wide defaults. Null arguments fail at once with NullPointerException.
    */
   protected CapabilityMetadataRegistration(
         final CapabilityMetadataManager capabilityMetadataManager,
         final VmodlContext vmodlContext, final VmodlVersionMap vmodlVersionMap) {
      this.capabilityMetadataManager = Preconditions.checkNotNull(capabilityMetadataManager,
            "capabilityMetadataManager");
      this.vmodlContext = Preconditions.checkNotNull(vmodlContext, "vmodlContext");
      this.vmodlVersionMap = Preconditions.checkNotNull(vmodlVersionMap, "vmodlVersionMap");
   }

   public void registerCommonCapabilityMetadata() {
      try (InputStream is = this.getClass().getResourceAsStream(COMMON_CAPABILITY_FILE)) {
         // A missing resource is only logged, so the caller continues without the common
         // capabilities.
         if (is == null) {
            logger.error("Failed to locate common capability metadata file: {}", COMMON_CAPABILITY_FILE);
            return;
         }

         final XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(is);
         final Unmarshaller unmarshaller = vmodlContext.createResponseUnmarshaller(vmodlVersionMap
               .getVersion(RESPONSE_UNMARSHALLER_VERSION), null /* resultBindingInfo */);

         // The cast assumes the XML root is a CapabilityObjectSchema; any other type throws
         // ClassCastException, which the catch clauses below do not handle.
         final CapabilityObjectSchema schema = (CapabilityObjectSchema) unmarshaller.unmarshal(
            null /* source */, reader);
         final String namespace = schema.getNamespaceInfo().getNamespace();
         // The schema's namespace serves as the provider id for registration.
         this.registerCapabilityMetadata(new CapabilityObjectSchema[] { schema }, namespace);
         logger.debug("Registered VMWare common capability metadata.");
      } catch (XMLStreamException | UnmarshallException e) {
         logger.error("Failed to extract object from common capability metadata file", e);
      } catch (IOException e) {
         logger.error("Caught exception while accessing InputStream", e);
      }
   }

   public void registerPMemCapabilityMetadata() {
      // With the flag off, nothing is parsed or registered.
      if (Features.isEnabled("PMemV2")) {
         try {
            logger.debug("Registering VMWare PMEM capability metadata.");
            final Unmarshaller unmarshaller = vmodlContext.createResponseUnmarshaller(vmodlVersionMap
               .getVersion(RESPONSE_UNMARSHALLER_VERSION), null /* resultBindingInfo */);
            // Any exception, including those the helper rethrows, is caught and logged below
            // rather than returned to the caller.
            registerCapabilityObjectSchema(DefaultProfileEnums.PMEM.defaultSchemaFile(), unmarshaller);
            logger.debug("Registered VMWare PMEM capability metadata.");
         } catch (final Exception e) {
            logger.error("Failed to get object from PMEM capability metadata file", e);
         }
      } else {
         logger.debug("PMEM feature is disabled.so no capability metadata");
      }
   }

   public void registerDiskProvisioningCapabilityMetadata() {
      if (Features.isEnabled("SPBM_DISK_PROV_VIA_POLICY")) {
         try {
            logger.debug("Registering VMWare disk provisioning capability metadata.");
            final Unmarshaller unmarshaller = vmodlContext.createResponseUnmarshaller(vmodlVersionMap
                  .getVersion(RESPONSE_UNMARSHALLER_VERSION), null /* resultBindingInfo */);
            // Only the file name is used: the helper looks it up as a class resource, not on the
            // file system.
            registerCapabilityObjectSchema(new File("DiskProvisioningCapabilitySchema.xml"),
                                           unmarshaller);
            logger.debug("Registered VMWare disk provisioning capability metadata.");
         } catch (final Exception e) {
            logger.error("Failed to get object from disk provisioning capability metadata file", e);
         }
      } else {
         logger.debug("SPBM disk provisioning feature is disabled. Hence no capability metadata");
      }
   }

   /**
    * Unlike the common path, this helper rethrows after logging and so lets the caller decide. It
    * returns the parsed schema even when registration itself fails, because registration reports
    * errors only to the log.
    */
   protected CapabilityObjectSchema registerCapabilityObjectSchema(
         final File schemaFile, final Unmarshaller unmarshaller)
         throws XMLStreamException, UnmarshallException, IOException {
      Objects.requireNonNull(schemaFile, "Schema file cannot be null");
      // Any directory in schemaFile is dropped and just the name is resolved next to this class,
      // e.g. a File of conf/Schema.xml is looked up as Schema.xml.
      try (InputStream is = this.getClass().getResourceAsStream(schemaFile.getName())) {
         if (is == null) {
            // A missing resource becomes FileNotFoundException, which the catch below logs and
            // rethrows.
            throw new FileNotFoundException("Failed to locate capability metadata file: " + schemaFile);
         }
         final XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(is);
         final CapabilityObjectSchema schema = (CapabilityObjectSchema) unmarshaller.unmarshal(
               null /* source */,
               reader);
         registerCapabilityMetadata(new CapabilityObjectSchema[] { schema },
                                    schema.getNamespaceInfo().getNamespace());
         return schema;
      } catch (final XMLStreamException | FileNotFoundException | UnmarshallException e) {
         logger.error("Failed to extract schema object from capability metadata file: {}",
                      schemaFile, e);
         throw e;
      } catch (IOException ioe) {
         logger.error("IO Error occured.Failed to extract schema from capability metadata file: {}",
                      schemaFile, ioe);
         throw ioe;
      }
   }

   /**
    * Registration failures are logged and swallowed here, so callers cannot tell whether
    * registration succeeded.
    */
   private void registerCapabilityMetadata(CapabilityObjectSchema[] schemas, String providerUuid) {
      try {

         // Create a map of: <schema id, set<capability metadata>>
         Map<String, Set<CapabilityObjectSchema>> schemaMap = new HashMap<>();
         for (CapabilityObjectSchema schema : schemas) {
            // Verify we have a valid schema
            if (schema == null || schema.getNamespaceInfo() == null) {
               // Null schemas and schemas without namespace info are skipped; if all are skipped,
               // the map stays empty and nothing is registered.
               continue;
            }
            String namespace = schema.getNamespaceInfo().getNamespace();
            String version = schema.getNamespaceInfo().getVersion();
            // Schemas are grouped by the id PBMUtil derives from namespace and version, and one
            // registration call is made per distinct id. The callers here pass a single schema,
            // which gives exactly one call.
            String schemaId = PBMUtil.getSchemaId(namespace, version);
            Set<CapabilityObjectSchema> schemaSet = schemaMap.get(schemaId);
            if (schemaSet == null) {
               schemaSet = new HashSet<CapabilityObjectSchema>();
               schemaMap.put(schemaId, schemaSet);
            }
            schemaSet.add(schema);
         }

         for (Map.Entry<String, Set<CapabilityObjectSchema>> entry : schemaMap.entrySet()) {
            Set<CapabilityObjectSchema> schemaSet = entry.getValue();
            CapabilityObjectSchema[] schema = schemaSet.toArray(new CapabilityObjectSchema[0]);

            // Register each CapabilityObjectSchemaArray
            String schemaId = entry.getKey();
            // Every group is registered under the same provider id, paired with its own schema id
            // and the STORAGE resource type.
            CapabilityProviderInfo provInfo = new CapabilityProviderInfo(providerUuid, schemaId);
            CapabilityObjectMetadataInfo metadataInfo = new CapabilityObjectMetadataInfo(
                  ResourceTypeEnum.STORAGE.toString(), schema);
            @SuppressWarnings("unchecked")
            final Future<Void> future = (Future<Void>) new ClientFutureImpl();

            capabilityMetadataManager.registerCapabilityMetadata(provInfo, metadataInfo, future);
            // Blocks until the manager completes this registration, so groups are registered one
            // after another. An exception from get ends the loop, and the remaining groups are
            // skipped.
            future.get();
         }
      } catch (Exception e) {
         // Logs the provider id with the exception, which covers a failure in any group.
         logger.error("Exception while registering provider: {}", providerUuid, e);
      }
   }
}
