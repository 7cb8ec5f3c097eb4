package com.vmware.spbm.domain.policy;

import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;

/**
 * A property of a capability: its id and its value (a primitive, a DiscreteSet, a Range, ...).
 * A leaf of the profile tree; its parent is the capability holding it. Equality and hash cover id
 * and value, not the parent.
 */
public class PropertyInstance<T> implements ProfileNode, Loggable {
   private final String id;
   private final T value;
   /**
    * Not final because the holding capability sets it after construction. It is kept out of equals
    * and hashCode, so a property compares the same whatever node holds it.
    */
   private ProfileNode parent;

   public PropertyInstance(String id, T value) {
      this.id = id;
      this.value = value;
   }

   public String getId() {
      return id;
   }

   public T getValue() {
      return value;
   }

   @Override
   public List<ProfileNode> getChildren() {
      return Collections.emptyList();
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      this.parent = parent;
   }

   @Override
   public int hashCode() {
      // Uses the value's own hashCode, so a value that changes after the property is put in a hash
      // set leaves that set inconsistent.
      return Objects.hash(id, value);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      PropertyInstance<?> other = (PropertyInstance<?>) obj;
      return Objects.equals(id, other.id) && Objects.equals(value, other.value);
   }

   @Override
   public String toString() {
      // TRACE so that the default string includes the value.
      return toString(0, Level.TRACE);
   }

   public String toString(int depth, Level level) {
      final StringHelper helper = new StringHelper(this.getClass(), depth, level);
      helper.add("id", id);
      helper.add("value", value);
      return helper.toString();
   }
}
