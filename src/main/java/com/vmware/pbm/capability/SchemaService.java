package com.vmware.pbm.capability;

import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Storage-side access to capability metadata, keyed by provider info.
 */
public interface SchemaService {

   /**
    * Registers capability metadata
    * @param cpi         <code>CapabilityProviderInfo</code>
    * @param metadataInfo  <code>CapabilityObjectMetadataInfo</code>
    */
   public void registerCapabilityMetadata(final CapabilityProviderInfo cpi,
         final CapabilityObjectMetadataInfo metadataInfo);

   /**
    * Unregisters capability metadata
    * @param providerInfo  <code>CapabilityProviderInfo</code>
    */
   public void unregisterCapabilityMetadata(final CapabilityProviderInfo providerInfo);

   /**
    *  Deletes all the capability metadata
    *  @return <code>boolean</code>
    */
   public boolean removeAllCapabilityMetadata();

   /**
    * Fetches capability meta data per category
    * @param resourceType   <code>ResourceType</code>
    * @param vendorInfoKey  <code>String</code>
    * @param isInternalSession
    *                      <code>boolean</code> is this internal session
    *
    * @return Map<String, ArrayList<CapabilityObjectMetadataPerCategory>>
    */
   public Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> fetchCapabilityMetadataPerCategory(
         final ResourceType resourceType, final String vendorInfoKey, final boolean isInternalSession);

   /**
    * Fetches capability schema
    * @param vendorInfoKey  <code>String</code>
    * @param lineOfService String array
    * @return Map<String, ArrayList<CapabilityObjectSchema>>
    */
   public Map<String, ArrayList<CapabilityObjectSchema>> fetchCapabilitySchema(
         final String vendorInfoKey, final String[] lineOfService) ;

   /**
    * Fetch all resource objects
    * @return  <code>List<ResourceType></code>
    */
   public List<ResourceType> fetchResourceTypes();

   /**
    * Fetch all capability metadata for a given resource
    */
   public List<CapabilityObjectMetadataInfo> fetchCapabilityMetadata(final
         ResourceType resourceType);

   /**
    * Fetch all capability metadata for given provider info
    *
    * @param providerInfo  <code>CapabilityProviderInfo</code>
    * @return List<VpCapabilityObjectMetadataInfo>
    */
   public List<VpCapabilityObjectMetadataInfo> fetchCapabilityMetadataForProviderInfo(
      CapabilityProviderInfo providerInfo);
}
