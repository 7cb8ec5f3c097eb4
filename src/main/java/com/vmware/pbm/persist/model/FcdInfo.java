/*
 * An immutable record pairing a First Class Disk ID with its datastore URL, created only through
 * FcdInfoBuilder, which rejects empty values. Equality and hashing use only the ID. The log string
 * leaves out the URL at INFO level.
 */
package com.vmware.pbm.persist.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * First Class Disk information.
 *
 */
public class FcdInfo implements Serializable, Loggable {
   private static final long serialVersionUID = 1L;

   /**
    * Sole identity field: equals and hashCode ignore datastoreUrl.
    */
   private final String fcdId;
   private final String datastoreUrl;

   private FcdInfo(FcdInfoBuilder fcdInfoBuilder) {
      this.fcdId = fcdInfoBuilder.fcdId;
      this.datastoreUrl = fcdInfoBuilder.datastoreUrl;
   }

   public String getFcdId() {
      return fcdId;
   }

   public String getDatastoreUrl() {
      return datastoreUrl;
   }

   @Override
   public boolean equals(final Object other) {
      if (!(other instanceof FcdInfo)) {
         return false;
      } else {
         final FcdInfo castOther = (FcdInfo) other;
         // Two infos with the same fcdId but different datastore URLs count as equal, so a HashSet
         // keeps only one of them.
         return Objects.equal(this.fcdId, castOther.fcdId);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(fcdId);
   }

   @Override
   public String toString() {
      // TRACE is not INFO, so the default string includes the datastore URL.
      return toString(0, Level.TRACE);
   }

   @Override
   public String toString(final int elevation, final Level elevatedLevel) {
      final int level = elevatedLevel.toInt();
      final StringHelper helper = new StringHelper(getClass(), elevation, elevatedLevel);
      helper.add("fcdId", fcdId);
      // The datastore URL is left out at INFO level
      if (level != Level.INFO_INT) {
         helper.add("datastoreUrl", datastoreUrl);
      }
      return helper.toString();
   }

   /**
    * Builder for FcdInfo.
    *
    */
   public static class FcdInfoBuilder {

      private String fcdId;
      private String datastoreUrl;

      public FcdInfoBuilder(String fcdId, String datastoreUrl) {
         // StringUtils.isNotEmpty rejects null and "" with IllegalArgumentException, but accepts
         // whitespace-only values such as " ".
         Preconditions.checkArgument(StringUtils.isNotEmpty(fcdId), "Invalid FCD ID: %s", fcdId);
         Preconditions.checkArgument(StringUtils.isNotEmpty(datastoreUrl), "Invalid FCD datastoreUrl: %s",
               datastoreUrl);
         this.fcdId = fcdId;
         this.datastoreUrl = datastoreUrl;
      }

      public FcdInfo build() {
         return new FcdInfo(this);
      }
   }
}
