package com.vmware.spbm.domain.policy;

import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;

/**
 * A rule set of a profile: a name and the capabilities that must all be met. Building it makes it
 * the parent of each of its capabilities (and so each capability the parent of its properties).
 * Equality ignores the order of capabilities and the parent.
 */
public class SubProfile implements ProfileNode, Loggable {
   private final String name;
   private final List<CapabilityInstance> capabilityInstances;
   /**
    * Computed once at build. The list is copied in the builder and only exposed read-only, so it
    * cannot change afterwards.
    */
   private final int hashCode;
   private ProfileNode parent;

   public static class Builder {
      private final String name;
      private final List<CapabilityInstance> capabilityInstances = new ArrayList<>();

      public Builder(String name, List<CapabilityInstance> capabilityInstances) {
         this.name = name;
         if (capabilityInstances != null) {
            // Copied so later changes to the source list do not alter the built sub profile.
            this.capabilityInstances.addAll(capabilityInstances);
         }
      }

      public SubProfile build() {
         return new SubProfile(this);
      }
   }

   private SubProfile(Builder builder) {
      name = builder.name;
      capabilityInstances = builder.capabilityInstances;
      // Hashed as a set so that order and repeats are ignored, as in equals. For example, [a, b]
      // and [b, a, a] hash alike.
      hashCode = Objects.hash(name, new HashSet<>(capabilityInstances));
      for (CapabilityInstance capability : capabilityInstances) {
         // A capability without properties cannot take a parent (it has no children to relink).
         if (!capability.getPropertyInstances().isEmpty()) {
            capability.setParent(this);
         }
      }
   }

   public String getName() {
      return name;
   }

   public List<CapabilityInstance> getCapabilityInstances() {
      return Collections.unmodifiableList(capabilityInstances);
   }

   @Override
   public List<CapabilityInstance> getChildren() {
      return getCapabilityInstances();
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      // Set by the Profile constructor when the profile is built.
      this.parent = parent;
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      SubProfile other = (SubProfile) obj;
      // containsAll both ways ignores order and counts, so [a, a, b] equals [a, b].
      return Objects.equals(name, other.name)
            && capabilityInstances.containsAll(other.capabilityInstances)
            && other.capabilityInstances.containsAll(capabilityInstances);
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   public String toString(int depth, Level level) {
      final StringHelper helper = new StringHelper(this.getClass(), depth, level);
      helper.add("name", name);
      // Capabilities are logged only at DEBUG or TRACE, because a lower log4j level number is
      // finer.
      if (level.toInt() <= Level.DEBUG_INT) {
         helper.add("capabilityInstances", capabilityInstances);
      }
      return helper.toString();
   }
}
