/*
 * Gathers what processing one provider's schemas produced: the schemas to keep, the IO filter
 * capability infos, and whether the provider is an internal IO filter provider. Callers add items
 * one at a time and then read them back; the flag starts false and can only be set, never cleared.
 */
package com.vmware.sps.vp;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

class ProcessSchemaResult {
   private static final Logger logger = SPSLoggerFactory.getLogger(ProcessSchemaResult.class);

   private List<CapabilityObjectSchema> newSchemaList;
   private List<IoFilterCapabilityInfo> ioFilterCapabilityInfoList;
   private boolean isInternalIofilterVp;

   public ProcessSchemaResult() {
      newSchemaList = new ArrayList<>();
      ioFilterCapabilityInfoList = new ArrayList<>();
      isInternalIofilterVp = false;
   }

   public void addSchema(CapabilityObjectSchema schema) {
      logger.debug("Adding schema {}", schema);
      newSchemaList.add(schema);
   }

   public void addIoFilterCapInfo(IoFilterCapabilityInfo ioFilterCapabilityInfo) {
      logger.debug("Adding IoFilterCapabilityInfo {}", ioFilterCapabilityInfo);
      ioFilterCapabilityInfoList.add(ioFilterCapabilityInfo);
   }

   /**
    * Returns the live list, so later additions show up in it.
    */
   public List<IoFilterCapabilityInfo> getIoFilterCapInfoList() {
      return ioFilterCapabilityInfoList;
   }

   public CapabilityObjectSchema[] getSchemas() {
      // Returns a new array of the schemas in the order they were added, so later additions do not
      // show up in it.
      return newSchemaList.toArray(new CapabilityObjectSchema[newSchemaList.size()]);
   }

   public boolean isInternalIofilterVp() {
      return isInternalIofilterVp;
   }

   /**
    * One-way: no method resets the flag to false.
    */
   public void setAsInternalIofilterVp() {
      isInternalIofilterVp = true;
   }

}
