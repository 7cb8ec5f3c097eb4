/*
 * Stand-in for the SMS certificate tool: generates the SMS self-signed certificate (RSA 2048,
 * SHA256withRSA) into the key store of KeyStoreHelper with the JDK's keytool.
 */
package com.vmware.vim.sms.extension;

import com.vmware.vim.sms.util.KeyStoreHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class CertTool {
   public void generateSmsSelfSignedCert() throws Exception {
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "keytool";
      Process process = new ProcessBuilder(keytool, "-genkeypair", "-noprompt",
            "-keystore", KeyStoreHelper.getStoreFile().getPath(),
            "-storetype", "PKCS12", "-storepass", KeyStoreHelper.STORE_PASSWORD,
            "-alias", new KeyStoreHelper().getSmsSelfSignedKeyAlias(),
            "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
            "-validity", "3650", "-dname", "CN=sms").redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
         throw new IllegalStateException("Generating the SMS self-signed certificate failed: "
               + output);
      }
   }
}
