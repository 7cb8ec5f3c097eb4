/*
 * Stand-in for the SMS service configuration: the directory of the SMS certificate stores is
 * named by the system property sms.cert.dir (default: <java.io.tmpdir>/sms-certs).
 */
package com.vmware.vim.sms.util;

import java.io.File;

public final class ServiceConfig {
   private static final String CERT_DIR_PROPERTY = "sms.cert.dir";

   private ServiceConfig() {
   }

   public static String getCertDir() {
      return System.getProperty(CERT_DIR_PROPERTY,
            System.getProperty("java.io.tmpdir") + File.separator + "sms-certs");
   }
}
