/*
 * Stand-in for the storage-common vSAN health service client: pushes the SPBM policies and
 * datastore info to the hosts of the VC stand-in and reads back the hashes of what they hold.
 * A host keeps the last list pushed to it (VcStandIn content "spbmPolicyInfo" and
 * "spbmDatastoreInfo" of "host.<moId>") and hashes it as SPBM does: each item (policy id and
 * blob; datastore URL, namespace and default profile id), in order of policy id or datastore URL,
 * then the concatenation of those hashes; MD5 on a host of version 7.0.1, CRC32 on any other;
 * "" when it holds nothing. Inventory attributes read: host.<moId>.version and
 * host.<moId>.refusePushes (the next n pushes to the host fail; counted down).
 */
package com.vmware.vim.storage.common.serviceclient.vsanhealth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.CRC32;

import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vsan.binding.impl.vim.host.HostSpbmHashInfoImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmHashInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

public class VsanHealthClientManager {
   public static final String POLICY_INFO = "spbmPolicyInfo";
   public static final String DATASTORE_INFO = "spbmDatastoreInfo";
   private static final String HOST = "host";

   private volatile VcStandIn _vc;

   public void initialize() throws VsanHealthException {
      _vc = VcStandIn.get();
   }

   public HostSpbmHashInfo getComputedHashInfo(String hostMoId) throws VsanHealthException {
      boolean md5 = "7.0.1".equals(host(hostMoId).get("version"));
      HostSpbmHashInfo hashInfo = new HostSpbmHashInfoImpl();
      hashInfo.setPolicyInfoHash(hash((HostSpbmPolicyInfo[]) _vc.getContent(HOST, hostMoId,
            POLICY_INFO), HostSpbmPolicyInfo::getPolicyId,
            p -> p.getPolicyId() + p.getPolicyBlob(), md5));
      hashInfo.setDatastoreInfoHash(hash((HostSpbmDatastoreInfo[]) _vc.getContent(HOST, hostMoId,
            DATASTORE_INFO), HostSpbmDatastoreInfo::getDatastoreUrl,
            d -> d.getDatastoreUrl() + d.getNamespace() + d.getDefaultProfileId(), md5));
      return hashInfo;
   }

   public void pushPolicyInfo(String hostMoId, HostSpbmPolicyInfo[] policyInfo)
         throws VsanHealthException {
      accept(hostMoId);
      _vc.setContent(HOST, hostMoId, POLICY_INFO, policyInfo.clone());
   }

   public void pushDatastoreInfo(String hostMoId, HostSpbmDatastoreInfo[] datastoreInfo)
         throws VsanHealthException {
      accept(hostMoId);
      _vc.setContent(HOST, hostMoId, DATASTORE_INFO, datastoreInfo.clone());
   }

   private Map<String, String> host(String hostMoId) throws VsanHealthException {
      if (_vc == null) {
         throw new VsanHealthException("vSAN health client is not initialized");
      }
      Map<String, String> host = _vc.getObject(HOST, hostMoId);
      if (host == null) {
         throw new VsanHealthException("Host not found: " + hostMoId);
      }
      return host;
   }

   /** Fails while the host's refusePushes count is above zero, counting it down. */
   private void accept(String hostMoId) throws VsanHealthException {
      int refusals = Integer.parseInt(host(hostMoId).getOrDefault("refusePushes", "0"));
      if (refusals > 0) {
         _vc.set(HOST, hostMoId, "refusePushes", String.valueOf(refusals - 1));
         throw new VsanHealthException("Host " + hostMoId + " refused the push");
      }
   }

   private static <T> String hash(T[] items, Function<T, String> order,
         Function<T, String> text, boolean md5) {
      if (items == null || items.length == 0) {
         return "";
      }
      StringBuilder hashes = new StringBuilder();
      Arrays.stream(items).sorted(Comparator.comparing(order))
            .forEach(item -> hashes.append(hash(text.apply(item), md5)));
      return hash(hashes.toString(), md5);
   }

   private static String hash(String text, boolean md5) {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (!md5) {
         CRC32 crc = new CRC32();
         crc.update(bytes);
         return String.format("%08x", crc.getValue());
      }
      try {
         StringBuilder hex = new StringBuilder();
         for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
