package com.vmware.pbm.util;

import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.CommonConstants;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Server;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Static helpers of PBM.
 */
public final class PBMUtils {

   /** Separates the parts of an IO filter capability id, "filterName@vibId@filterType". */
   private static final String IOFILTER_ID_SEPARATOR = "@";

   /** Prefix of a VMOMI object URI, "urn:vmomi:type:moId:serverGuid". */
   private static final String VMOMI_URI_PREFIX = "urn:vmomi:";

   /**
    * nullsFirst lets hubs with a null type or id be map keys without a NullPointerException.
    */
   private static final Comparator<PlacementHub> HUB_ORDER =
         Comparator.comparing(PlacementHub::getHubType, Comparator.nullsFirst(String::compareTo))
               .thenComparing(PlacementHub::getHubId, Comparator.nullsFirst(String::compareTo));

   private PBMUtils() {
   }

   /**
    * The managed object reference of each placement hub: its hub type and hub id.
    */
   public static Set<ManagedObjectReference> convertHubToMoref(Set<PlacementHub> hubs) {
      // A LinkedHashSet keeps the iteration order of the given hubs.
      Set<ManagedObjectReference> morefs = new LinkedHashSet<>();
      for (PlacementHub hub : hubs) {
         morefs.add(new ManagedObjectReference(hub.getHubType(), hub.getHubId()));
      }
      return morefs;
   }

   /**
    * The placement hub of a managed object: the moref type as hub type, its value as hub id.
    */
   public static PlacementHub convertMorefToHub(ManagedObjectReference moref) {
      return new PlacementHub(moref.getType(), moref.getValue());
   }

   /**
    * A map keyed by placement hub, ordered by hub type, then hub id.
    */
   public static <T> Map<PlacementHub, T> newPlacementHubMap() {
      // Keys compare by HUB_ORDER, not equals, so two hub objects with the same type and id share
      // one entry.
      return new TreeMap<>(HUB_ORDER);
   }

   /**
    * The server GUID of PBM: the "pbm.serverGuid" setting of pbm.properties.
    */
   public static String getServerGuid() {
      return Properties.getInstance().getProperty(Properties.PROPERTY_SERVER_GUID_KEY,
            Properties.PROPERTY_SERVER_GUID_DEFAULT);
   }

   /**
    * The filter name of an IO filter capability id "filterName@vibId@filterType", e.g.
    * "com.sun.iofilter.compressor" of "com.sun.iofilter.compressor@54e8d4ef@Compression:ZFLATE";
    * null when the id does not have these three parts.
    */
   public static String getIOFilterName(String capabilityId) {
      return ioFilterIdPart(capabilityId, 0);
   }

   /**
    * The vib id of an IO filter capability id "filterName@vibId@filterType"; null when the id
    * does not have these three parts.
    */
   public static String getIOFilterVibId(String capabilityId) {
      return ioFilterIdPart(capabilityId, 1);
   }

   /**
    * The filter type of an IO filter capability id "filterName@vibId@filterType", the part after
    * the vib id (e.g. "CACHE"); null when the id does not have these three parts.
    */
   public static String getIOFilterType(String capabilityId) {
      return ioFilterIdPart(capabilityId, 2);
   }

   /**
    * The filter name of an IO filter capability id whose vib id was removed, "filterName@filterType";
    * null when the id does not have these two parts.
    */
   public static String getIOFilterNameCapabilityWithoutVibId(String capabilityId) {
      if (capabilityId == null) {
         return null;
      }
      // A limit of -1 keeps trailing empty parts, so "name@" has two parts and is then rejected
      // for its empty type.
      String[] parts = capabilityId.split(IOFILTER_ID_SEPARATOR, -1);
      return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts[0] : null;
   }

   private static String ioFilterIdPart(String capabilityId, int index) {
      if (capabilityId == null) {
         return null;
      }
      // A limit of -1 keeps trailing empty parts, so "name@vib@" still counts as three parts. Its
      // name and vib id are returned, and its empty type gives null.
      String[] parts = capabilityId.split(IOFILTER_ID_SEPARATOR, -1);
      if (parts.length != 3) {
         return null;
      }
      return parts[index].isEmpty() ? null : parts[index];
   }

   /**
    * True for VASA version "3.0" and later ("3.5", "4.0", ...); false for earlier, blank or
    * unreadable versions.
    */
   public static boolean isVasaVersion3OrAbove(String vasaVersion) {
      if (vasaVersion == null) {
         return false;
      }
      // "3.5" gives "3" and " 4 " gives "4". An empty or non-numeric major part, such as "" or
      // "v3", makes parseInt throw and the result false.
      String major = vasaVersion.trim().split("\\.", 2)[0];
      try {
         return Integer.parseInt(major) >= 3;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * The managed object of the type that the reference names on the server at the location. Every
    * server of this process is the in-process VMOMI server, so the location only tells where the
    * object was registered from.
    *
    * @throws com.vmware.vim.binding.vmodl.fault.InvalidArgument when the server has no such
    *            object, or it is not of the type
    */
   public static <T> T retrieveManagedObject(URI location, Class<T> type,
         ManagedObjectReference ref) {
      // A null result fails isInstance as well, so it is reported as InvalidArgument too.
      ManagedObject managedObject = Server.getManagedObject(ref);
      if (!type.isInstance(managedObject)) {
         throw ExceptionUtil.createInvalidArgumentException(String.format(
               "No %s %s at %s", type.getSimpleName(), ref, location), "ref");
      }
      return type.cast(managedObject);
   }

   /**
    * Checks that the profile, read from the first registered profile provider, has a rule of the
    * vSAN namespace.
    *
    * @throws com.vmware.vim.binding.vmodl.fault.InvalidArgument when it has none
    * @throws Exception the failure of the provider, e.g. for a profile that does not exist
    */
   public static void validateVsanProfile(ProfileId profileId,
         ProfileProviderRegistryService profileProviderRegistry) throws Exception {
      // Only the first provider is asked. With none registered, get(0) throws
      // IndexOutOfBoundsException.
      ProfileProviderInfo info = profileProviderRegistry.fetchProviderInfo().get(0);
      BlockingFuture<com.vmware.vim.binding.pbm.profile.Profile> content = new BlockingFuture<>();
      // The hub argument is null. content.get() then waits for the provider to complete the
      // future.
      retrieveManagedObject(new URI(info.getLocation()), ProfileProvider.class, info.getProvider())
            .fetchContentForHub(profileId, null, content);
      com.vmware.vim.binding.pbm.profile.Profile profile = content.get();
      // Any other profile or constraint type, or no vSAN rule in any sub profile, falls through to
      // the InvalidArgument below.
      if (profile instanceof CapabilityBasedProfile
            && ((CapabilityBasedProfile) profile).getConstraints()
                  instanceof SubProfileCapabilityConstraints) {
         for (SubProfileCapabilityConstraints.SubProfile subProfile
               : ((SubProfileCapabilityConstraints) ((CapabilityBasedProfile) profile)
                     .getConstraints()).getSubProfiles()) {
            for (com.vmware.vim.binding.pbm.capability.CapabilityInstance rule
                  : subProfile.getCapability()) {
               if (CommonConstants.GLOBAL_VSAN_NAMESPACE.equals(rule.getId().getNamespace())) {
                  // One rule in the vSAN namespace is enough.
                  return;
               }
            }
         }
      }
      throw ExceptionUtil.createInvalidArgumentException(
            "Profile " + profileId.getUniqueId() + " is not a vSAN profile", "profileId");
   }

   /**
    * The managed object id in a VMOMI object URI, e.g. "datastore-12" of
    * "urn:vmomi:Datastore:datastore-12:guid"; null when the text is not such a URI.
    */
   public static String uriToMoid(String uri) {
      if (uri == null || !uri.startsWith(VMOMI_URI_PREFIX)) {
         return null;
      }
      // "Datastore:datastore-12:guid" splits into type, moId and guid. Two parts suffice, so the
      // guid is optional.
      String[] parts = uri.substring(VMOMI_URI_PREFIX.length()).split(":", -1);
      return parts.length >= 2 && !parts[1].isEmpty() ? parts[1] : null;
   }

   /**
    * Whether the host version is 7.0 U1 ("7.0.1"): such a host compares the MD5 hashes of its
    * SPBM info, later ones the CRC32 hashes.
    */
   public static boolean is70u1Host(String version) {
      return "7.0.1".equals(version);
   }

   /**
    * The MD5 hash of the UTF-8 text, as 32 lower-case hex digits.
    */
   public static String md5Hash(String text) {
      try {
         // A null text throws NullPointerException.
         byte[] digest = MessageDigest.getInstance("MD5")
               .digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder(digest.length * 2);
         for (byte b : digest) {
            // %02x formats a byte as unsigned, so -1 gives "ff". The 16 MD5 bytes give 32 digits.
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must provide MD5, so this is not expected to happen.
         throw new IllegalStateException("MD5 not available", e);
      }
   }

   /**
    * The CRC32 checksum of the UTF-8 text, as 8 lower-case hex digits.
    */
   public static String crc32Hash(String text) {
      CRC32 crc = new CRC32();
      crc.update(text.getBytes(StandardCharsets.UTF_8));
      // getValue lies in 0..2^32-1, and %08x keeps leading zeros, e.g. 0x1a2b gives "00001a2b".
      return String.format("%08x", crc.getValue());
   }

   /**
    * The VC disk provisioning type (thin, lazyZeroedThick, eagerZeroedThick) the disk
    * provisioning rule of the blob ("com.vmware.storage.diskprovisioning.DiskProvisioningType.
    * DiskProvisioningType=Thin Provision" lines) asks for, on vSAN Direct datastores too; null
    * when the blob has no such rule.
    */
   public static String getProvisioningTypeFromBlob(String blob, boolean isVsanD) {
      String rule = Namespace.DISK_PROVISIONING_NS + ".DiskProvisioningType.DiskProvisioningType=";
      // A null blob gives null. The first matching line decides.
      for (String line : blob == null ? new String[0] : blob.split("\n")) {
         if (line.startsWith(rule)) {
            String value = line.substring(rule.length()).trim();
            // "Thin Provision" maps to "thin" and any value containing "Eager" to
            // "eagerZeroedThick". Anything else, even an empty value, maps to "lazyZeroedThick".
            return value.startsWith("Thin") ? "thin"
                  : value.contains("Eager") ? "eagerZeroedThick" : "lazyZeroedThick";
         }
      }
      return null;
   }

   /**
    * The VM and disk of a virtual disk key "vmId:diskKey" (e.g. "vm-12:2000").
    *
    * @throws IllegalArgumentException if the key is null or has no ':'
    */
   public static VmDiskPair parseVirtualDiskKey(String virtualDiskKey) {
      KeyValue vmAndDisk = PBMUtil.parseVirtualDiskKey(virtualDiskKey);
      return new VmDiskPair(vmAndDisk.getKey(), vmAndDisk.getValue());
   }

   /**
    * The IO filters the constraints ask for, data service components included: one per
    * capability that a provider published as an IO filter capability ("filterName@filterType",
    * stored with its VIB id); the filter type is the part after the last '@'. Empty when the
    * constraints are not sub profiles.
    */
   public static IofilterInfo[] extractIOFilterCapabilities(CapabilityConstraints constraints,
         ProfileProcessor profileProcessor) throws Exception {
      // A new profile holds the constraints for the domain conversion and is not kept.
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setConstraints(constraints);
      List<IofilterInfo> result = new ArrayList<>();
      for (SubProfile subProfile : Profile.convertToDomainProfile(profile).getSubProfiles()) {
         for (CapabilityInstance capability : profileProcessor.flattenSubProfile(subProfile)) {
            // A null vib id means no provider published the capability as an IO filter, so it is
            // skipped.
            String vibId = profileProcessor.getVibId(capability.getId());
            if (vibId != null) {
               IofilterInfo info = new IofilterInfo();
               info.vibId = vibId;
               // "com.sun.iofilter.compressor@CACHE" gives "CACHE". An id without '@' gives the
               // whole id, since lastIndexOf returns -1.
               info.filterType = capability.getId().substring(capability.getId().lastIndexOf('@') + 1);
               result.add(info);
            }
         }
      }
      return result.toArray(new IofilterInfo[result.size()]);
   }
}
