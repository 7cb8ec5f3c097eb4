/*
 * Checks how MatchingUtil.matchingPropertyValue decides that a required value and an offered value
 * match, for ranges, single values, discrete sets and nested sets. A last test checks the
 * domain-model DiscreteSet, whose equality and hash code ignore duplicate entries.
 */
package com.vmware.sps.pbm.util;

import static com.vmware.sps.pbm.util.MatchingUtil.matchingPropertyValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;

class MatchingUtilTest {

   /**
    * Wraps the varargs array straight into the binding DiscreteSet, so a set argument can itself
    * be a nested set.
    */
   private static DiscreteSet set(Object... values) {
      return new DiscreteSet(values);
   }

   @Test
   void rangesMatchWhenTheyOverlapOrTouch() {
      assertTrue(matchingPropertyValue(new Range(2, 5), new Range(4, 8)));
      // The ranges [2,4] and [4,8] share only the bound 4, which is enough to match.
      assertTrue(matchingPropertyValue(new Range(2, 4), new Range(4, 8)));
      // The ranges [2,3] and [4,8] leave a gap between 3 and 4, so they do not match.
      assertFalse(matchingPropertyValue(new Range(2, 3), new Range(4, 8)));
      // a single value is the range [value, value]; bounds of other types never overlap
      assertTrue(matchingPropertyValue(6, new Range(4, 8)));
      // 6L is a Long and the range bounds are Integers, so they do not match although the value
      // lies inside the range.
      assertFalse(matchingPropertyValue(6L, new Range(4, 8)));
   }

   @Test
   void discreteSetsMatchOnACommonValue() {
      assertTrue(matchingPropertyValue(set(1, 2), set(2, 3)));
      assertFalse(matchingPropertyValue(set(1, 2), set(3)));
      assertTrue(matchingPropertyValue("a", set("b", "a")));
      assertFalse(matchingPropertyValue(null, "a"));
   }

   @Test
   void nestedSetMismatchGoesOnToLaterPairs() {
      // The nested set {1,2} is compared with {2} and matches on the common value 2.
      assertTrue(matchingPropertyValue(set(set(1, 2)), set(2)));
      // the nested {1} against 5 fails, the later 5 still matches
      assertTrue(matchingPropertyValue(set(set(1), 5), set(5)));
      assertFalse(matchingPropertyValue(set(set(1), 4), set(5)));
   }

   @Test
   void equalDomainSetsHashAlikeWhateverTheDuplicates() {
      // Builds two sets from lists that differ only in how often each element repeats: "a","a","b"
      // and "a","b","b".
      com.vmware.spbm.domain.policy.DiscreteSet<String> aab =
         new com.vmware.spbm.domain.policy.DiscreteSet.Builder<>(List.of("a", "a", "b")).build();
      com.vmware.spbm.domain.policy.DiscreteSet<String> abb =
         new com.vmware.spbm.domain.policy.DiscreteSet.Builder<>(List.of("a", "b", "b")).build();
      assertEquals(aab, abb);
      assertEquals(aab.hashCode(), abb.hashCode());
   }
}
