/* Stand-in for the data service qualified name data object, e.g. ("urn:vim25", "Datastore"). */
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.vmodl.DataObject;

public class QNameImpl extends DataObject implements QName {
   private static final long serialVersionUID = 1L;

   private final String namespace;
   private final String name;

   public QNameImpl(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public String getName() {
      return name;
   }
}
