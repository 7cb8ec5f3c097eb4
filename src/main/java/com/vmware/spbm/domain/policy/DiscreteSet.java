/*
 * Holds an ordered list of values that compares as an unordered set: equals ignores order and
 * duplicate counts. The hash code, computed once when built, is taken over the distinct values so
 * that it agrees with equals. Instances come from the Builder, which copies the given list, and
 * getValues exposes only a read-only view.
 */
package com.vmware.spbm.domain.policy;

import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;

public class DiscreteSet<T> implements Loggable {
   private final List<T> values;
   private final int hashCode;

   public List<T> getValues() {
      return Collections.unmodifiableList(values);
   }

   public static class Builder<T> {
      private final List<T> values = new ArrayList<>();

      public Builder(DiscreteSet<T> discreteSet) {
         // Starts from a copy of the source's values rather than sharing its list.
         this(discreteSet.values);
      }

      public Builder(List<T> values) {
         // A null list gives an empty set.
         if (values != null) {
            this.values.addAll(values);
         }
      }

      public DiscreteSet<T> build() {
         return new DiscreteSet<>(this);
      }
   }

   private DiscreteSet(Builder<T> builder) {
      values = builder.values;
      // Cached, since no method changes values after construction.
      hashCode = populateHashCode();
   }

   public static <T> DiscreteSet<T> newInstance(DiscreteSet<T> discreteSet) {
      return new Builder<T>(
         discreteSet).build();
   }

   private final int populateHashCode() {
      // A hash over the distinct elements ignores order and duplicate counts, as equals does.
      return Objects.hashCode(new HashSet<>(values));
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

      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      DiscreteSet<?> other = (DiscreteSet<?>) obj;
      // Mutual containsAll ignores duplicate counts, so [a, a, b] equals [a, b, b].
      return values.containsAll(other.values) && other.values.containsAll(values);
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   /**
    * Depth and level go to StringHelper; the values are added at every level.
    */
   public String toString(int depth, Level level) {
      final StringHelper helper = new StringHelper(this.getClass(), depth, level);
      helper.add("values", getValues());

      return helper.toString();
   }
}
