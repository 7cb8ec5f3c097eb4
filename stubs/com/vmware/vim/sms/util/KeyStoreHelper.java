/*
 * Stand-in for the SMS key store helper over the certificate store of the machine: a PKCS12 key
 * store file <ServiceConfig.getCertDir()>/sms-vecs.p12 (store password "changeit"). The SMS
 * self-signed certificate is the key entry "sms_self_signed"; trusted certificates are entries
 * by alias.
 */
package com.vmware.vim.sms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

public class KeyStoreHelper {
   public static final String STORE_PASSWORD = "changeit";
   private static final String STORE_FILE = "sms-vecs.p12";
   private static final String SMS_SELF_SIGNED_KEY_ALIAS = "sms_self_signed";

   public static File getStoreFile() {
      return new File(ServiceConfig.getCertDir(), STORE_FILE);
   }

   private static KeyStore load() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(getStoreFile())) {
         keyStore.load(in, STORE_PASSWORD.toCharArray());
      }
      return keyStore;
   }

   /** Removes the entry of the alias from the store; no entry, nothing changes. */
   public void removeTrustedCertFromStore(String alias) throws Exception {
      KeyStore keyStore = load();
      if (!keyStore.containsAlias(alias)) {
         return;
      }
      keyStore.deleteEntry(alias);
      try (OutputStream out = new FileOutputStream(getStoreFile())) {
         keyStore.store(out, STORE_PASSWORD.toCharArray());
      }
   }

   /** The SMS self-signed certificate, or null when the store has none. */
   public Certificate getSelfCertificate() throws Exception {
      return load().getCertificate(SMS_SELF_SIGNED_KEY_ALIAS);
   }

   public String getSmsSelfSignedKeyAlias() {
      return SMS_SELF_SIGNED_KEY_ALIAS;
   }
}
