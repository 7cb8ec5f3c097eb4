/*
 * Serves as the PBM service-instance root object, publishing the references to the other PBM
 * managers and answering Atom feed QS provider-ID queries. The constructor builds one
 * ServiceInstanceContent from the manager references. getContent and retrieveContent pass that
 * same object to every future. setReplicationManager later writes into it.
 * queryAtomFeedQsProviderIds picks a source by provider type: the association service, the
 * compliance manager, the capability metadata manager, or the profile providers found through the
 * profile provider registry. The setters for the association service, the profile provider
 * registry and the debug manager must run before the calls that use those fields.
 */
package com.vmware.pbm.impl;

import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.impl.CapabilityBasedProfileCreatorImpl;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.pbm.PbmDebugManager;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.association.AssociationProviderRegistry;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.HubFinderRegistry;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.provider.AtomFeedQsProviderType;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Service Instance.
 */
public final class ServiceInstanceImpl implements ServiceInstance {

   /**
    * Reported to clients as aboutInfo.version in the content built by the constructor.
    */
   private final static String PBM_VMODL_VERSION = "2.0";

   /**
    * Created once in the constructor and never replaced; later writes such as
    * setReplicationManager show up in every following getContent answer.
    */
   private ServiceInstanceContent _content;
   /**
    * Both private query methods cast this to ProfileProviderRegistryService; if it is another
    * type, the ClassCastException is caught there and reported as a PBMFault.
    */
   private ProfileProviderRegistry _profileProviderRegistry;
   private CapabilityMetadataManager _capabilityMetadataManager;
   private ComplianceManager _complianceManager;
   /**
    * getPbmDebugManager dereferences this, so setPbmDebugManager must be called before it.
    */
   private PbmDebugManager _pbmDebugManager;
   private ComplianceProviderRegistry _complianceProviderRegistry;
   private HubFinderRegistry _hubFinderRegistry;
   private AssociationProviderRegistry _associationProviderRegistry;
   /**
    * Only the ASSOCIATION branch of queryAtomFeedQsProviderIds reads this field, and it calls it
    * outside the exception handling that covers the profile branches.
    */
   private AssociationService _associationService;

   /**
    * Setting AssociationProviderRegistry
    * @param associationProviderRegistry
    */
   public void setAssociationProviderRegistry(AssociationProviderRegistry associationProviderRegistry) {
      _associationProviderRegistry = associationProviderRegistry;
   }

   /**
    * Gets AssociationProviderRegistry
    */
   public AssociationProviderRegistry getAssociationProviderRegistry() {
      return _associationProviderRegistry;
   }

   /**
    * Sets the profile provider registry.
    *
    * @param registry
    *           profile provider registry.
    */
   public void setProfileProviderRegistry(final ProfileProviderRegistry registry) {
      _profileProviderRegistry = registry;
   }

   /**
    * Gets the profile provider registry.
    *
    * @return profile provider registry.
    */
   public ProfileProviderRegistry getProfileProviderRegistry() {
      return _profileProviderRegistry;
   }

   public void setHubFinderRegistry(final HubFinderRegistry registry) {
      _hubFinderRegistry = registry;
   }

   public HubFinderRegistry getHubFinderRegistry() {
      return _hubFinderRegistry;
   }

   public ComplianceManager getComplianceManager() {
      return _complianceManager;
   }

   /**
    * Unlike the plain getters, this answers through a future and hands out only the managed object
    * reference, not the manager itself.
    */
   public void getPbmDebugManager(Future<ManagedObjectReference> future) {
      future.set(_pbmDebugManager._getRef());
   }

   public void setPbmDebugManager(PbmDebugManager pbmDebugManager) {
      _pbmDebugManager = pbmDebugManager;
   }

   public ComplianceProviderRegistry getComplianceProviderRegistry() {
      return _complianceProviderRegistry;
   }

   public void setComplianceProviderRegistry(ComplianceProviderRegistry cr) {
      _complianceProviderRegistry = cr;
   }

   public AssociationService getAssociationService() {
      return _associationService;
   }

   public void setAssociationService(AssociationService service) {
      _associationService = service;
   }

   public void setReplicationManager(final ReplicationManager replicationManager) {
      // Stores only the reference in the shared content; the ReplicationManager object itself is
      // not kept.
      _content.replicationManager = replicationManager._getRef();
   }

   /**
    * Constructor
    *
    * @param sessionManager
    * @param profleManager
    * @param capabilityMetadataManager
    * @param complianceManager
    * @param placementSolver
    */
   public ServiceInstanceImpl(final SessionManager sessionManager,
         final ProfileManager profleManager,
         final CapabilityMetadataManager capabilityMetadataManager,
         final ComplianceManager complianceManager,
         final PlacementSolver placementSolver) {
      // _moRef for the instance is a special case. The type field is set to
      // indicate which singleton class is referenced.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(
            ServiceInstance.class).getWsdlName());
      // The fixed value means every instance of this class produces the same reference, identified
      // by type plus this value.
      _moRef.setValue("ServiceInstance");

      _content = new ServiceInstanceContent();
      _content.aboutInfo = new AboutInfo();
      _content.aboutInfo.name = "PBM";
      _content.aboutInfo.version = PBM_VMODL_VERSION;
      // The instance UUID comes from the server GUID, so it is stable for a given server rather
      // than per object.
      _content.aboutInfo.instanceUuid = PBMUtils.getServerGuid();
      _content.sessionManager = sessionManager._getRef();
      _content.profileManager = profleManager._getRef();
      _content.capabilityMetadataManager = capabilityMetadataManager._getRef();
      _content.complianceManager = complianceManager._getRef();
      _content.placementSolver = placementSolver._getRef();

      // Only these two managers are kept as objects as well as references, because
      // queryAtomFeedQsProviderIds calls them directly; the others exist here only as references
      // inside _content.
      _capabilityMetadataManager = capabilityMetadataManager;
      _complianceManager = complianceManager;
   }

   /**
    * Declared after the constructor, but field initializers run before the constructor body, so
    * _moRef is already non-null when the constructor sets its type and value.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void getContent(Future<ServiceInstanceContent> future) {
      future.set(_content);
   }

   @Override
   public synchronized void retrieveContent(Future<ServiceInstanceContent> content) {
      // Synchronized, but it only forwards to getContent, which completes the future with the
      // shared content object.
      getContent(content);
   }

   @Override
   public void queryAtomFeedQsProviderIds(final String providerType, Future<String[]> future) {
      Assertions.checkNotBlank(providerType, "providerType");
      try {
         // valueOf needs the exact, case-sensitive constant name: "COMPLIANCE" matches,
         // "compliance" throws IllegalArgumentException, and the catch below turns that into
         // InvalidArgument.
         AtomFeedQsProviderType providerTypeEnum = AtomFeedQsProviderType.valueOf(providerType);
         switch(providerTypeEnum) {
         case ASSOCIATION:
            // The association service returns its IDs directly, so this branch completes the
            // future itself; the compliance and capability metadata managers receive the future
            // and complete it themselves.
            future.set(_associationService.queryAtomFeedQsProviderIds());
            break;
         case COMPLIANCE:
            _complianceManager.queryAtomFeedQsProviderIds(future);
            break;
         case CAPABILITY_METADATA:
            _capabilityMetadataManager.queryAtomFeedQsProviderIds(future);
            break;
         case REQUIREMENTS_PROFILE:
            queryRequirementsProfileAtomFeedQsProviderIds(future);
            break;
         case CAPABILITY_PROFILE:
            queryCapabilityProfileAtomFeedQsProviderIds(future);
            break;
         // Reached only for an enum constant that has no case above.
         default:
            future.setException(new InvalidArgument("Unsupported ProviderTypeEnum: " + providerType));
            break;
         }
      } catch (IllegalArgumentException iae) {
         future.setException(new InvalidArgument(iae.getMessage()));
      }
   }

   /*
    * Queries the QS provider IDs of the capability-based profile provider.
    */
   private void queryRequirementsProfileAtomFeedQsProviderIds(final Future<String[]> future) {
      try {
         // Each registered provider is looked up by its location URI and reference only after its
         // unique ID matches the capability-based provider's ID.
         List<ProfileProviderInfo> providerInfos = ((ProfileProviderRegistryService) _profileProviderRegistry).fetchProviderInfo();
         for (ProfileProviderInfo profileProviderInfo : providerInfos) {
            if (profileProviderInfo.getUniqueId().equals(CapabilityBasedProfileCreatorImpl.getProfileProviderUid())) {
               ManagedObjectReference providerRef = profileProviderInfo.getProvider();
               ProfileProvider provider = PBMUtils.retrieveManagedObject(new URI(
                     profileProviderInfo.getLocation()), ProfileProvider.class, providerRef);
               // Passes the caller's future straight to the matching provider, which completes it;
               // the first match answers.
               provider.queryAtomFeedQsProviderIds(future);
               return;
            }
         }
         // No capability based profile provider registered: an empty array.
         future.set(new String[0]);
      } catch (Exception e) {
         // Any failure in lookup, URI parsing or the provider call ends up here and completes the
         // future exceptionally with a PBMFault instead of throwing to the caller.
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception while querying capability profile QS provider : " + e.getMessage());
         future.setException(fault);
      }
   }

   /*
    * Queries ID of other (non-capability profile) QS providers.
    */
   private void queryCapabilityProfileAtomFeedQsProviderIds(final Future<String[]> future) {
      try {
         // Uses the opposite filter from the method above, so every provider except the
         // capability-based one contributes IDs.
         List<String> providerQsIds = new ArrayList<>();
         List<ProfileProviderInfo> providerInfos = ((ProfileProviderRegistryService) _profileProviderRegistry).fetchProviderInfo();
         for (ProfileProviderInfo profileProviderInfo : providerInfos) {
            if (!profileProviderInfo.getUniqueId().equals(CapabilityBasedProfileCreatorImpl.getProfileProviderUid())) {
               ManagedObjectReference providerRef = profileProviderInfo.getProvider();
               ProfileProvider provider = PBMUtils.retrieveManagedObject(new URI(
                     profileProviderInfo.getLocation()), ProfileProvider.class, providerRef);
               // Each provider gets its own blocking future, and get() waits for that provider's
               // answer before the next one is queried, so providers are asked one at a time.
               Future<String[]> providerQsIdsFuture = new BlockingFuture<>();
               provider.queryAtomFeedQsProviderIds(providerQsIdsFuture);
               // Results are concatenated in registry order: providers answering ["a"] and ["b",
               // "c"] yield ["a", "b", "c"]. Duplicates are kept.
               providerQsIds.addAll(Arrays.asList(providerQsIdsFuture.get()));
            }
         }
         // An empty array when no other providers are registered.
         future.set(providerQsIds.toArray(new String[0]));

      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception while querying capability profile QS provider : " + e.getMessage());
         future.setException(fault);
      }
   }
}
