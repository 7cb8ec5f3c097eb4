/*
 * Stand-in for the SMS service configuration: the directory of the SMS certificate stores is
 * named by the system property sms.cert.dir (default: <java.io.tmpdir>/sms-certs); whether an
 * upgrade is going on is kept in the KV store "smsServiceConfigProvider" (key "upgradeOngoing"),
 * which the service shares (-Dkv.store.dir).
 */
package com.vmware.vim.sms.util;

import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.File;

public final class ServiceConfig {
   private static final String CERT_DIR_PROPERTY = "sms.cert.dir";
   private static final String UPGRADE_ONGOING = "upgradeOngoing";

   private ServiceConfig() {
   }

   public static String getCertDir() {
      return System.getProperty(CERT_DIR_PROPERTY,
            System.getProperty("java.io.tmpdir") + File.separator + "sms-certs");
   }

   public static void setUpgradeOngoing(boolean upgradeOngoing) {
      KvProvider provider = new BasicKvProvider("smsServiceConfigProvider");
      provider.update(new VersionedObject<>(UPGRADE_ONGOING, upgradeOngoing, provider));
   }
}
