package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The line of service a capability schema provides (persistence, replication, caching, ...);
 * the value is the name of a LineOfServiceEnum constant.
 */
public class LineOfServiceInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Lines of service; toString() equals name().
    */
   public enum LineOfServiceEnum {
      INSPECTION,
      COMPRESSION,
      ENCRYPTION,
      REPLICATION,
      CACHING,
      PERSISTENCE,
      DATA_PROVIDER,
      DATASTORE_IO_CONTROL
   }

   /**
    * Compare against LineOfServiceEnum.X.name(). A string that matches no constant is stored
    * without complaint.
    */
   private String lineOfService;
   private ExtendedElementDescription name;

   public LineOfServiceInfo() {
   }

   public String getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(String lineOfService) {
      this.lineOfService = lineOfService;
   }

   public void setName(ExtendedElementDescription name) {
      this.name = name;
   }
}
