/*
 * A component name paired with the log level string asked for it, both set only by the
 * two-argument constructor. No setter exists, and the no-argument constructor leaves both null.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The log level asked for one component of the service.
 */
public class LoggingConfiguration extends DataObject {
   private static final long serialVersionUID = 1L;

   private String component;
   private String logLevel;

   public LoggingConfiguration() {
   }

   public LoggingConfiguration(String component, String logLevel) {
      this.component = component;
      this.logLevel = logLevel;
   }

   public String getComponent() {
      return component;
   }

   public String getLogLevel() {
      return logLevel;
   }
}
