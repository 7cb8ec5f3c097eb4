/* Stand-in for the storage-common properties reader: a properties file from a path or the class path, kept in memory. */
package com.vmware.vim.storage.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Properties;

public class PropertiesWrapper {
   private final Properties _properties;

   public PropertiesWrapper(String fileName) {
      _properties = getProperties(fileName);
   }

   /** Loads the named file (a path, else a class-path name); a missing file gives no properties. */
   public static Properties getProperties(String fileName) {
      Properties properties = new Properties();
      try (InputStream in = new File(fileName).isFile() ? new FileInputStream(fileName)
            : PropertiesWrapper.class.getClassLoader().getResourceAsStream(fileName)) {
         if (in != null) {
            properties.load(in);
         }
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read " + fileName, e);
      }
      return properties;
   }

   public String getProperty(String key) {
      return _properties.getProperty(key);
   }

   public String getProperty(String key, String defaultValue) {
      return _properties.getProperty(key, defaultValue);
   }

   public int getIntProperty(String key, int defaultValue) {
      String value = getProperty(key);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   public boolean getBoolProperty(String key, boolean defaultValue) {
      String value = getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   /** Values are whole seconds. */
   public Duration getDurationProperty(String key, Duration defaultValue) {
      String value = getProperty(key);
      return value == null ? defaultValue : Duration.ofSeconds(Long.parseLong(value.trim()));
   }

   public void setProperty(String key, String value) {
      _properties.setProperty(key, value);
   }
}
