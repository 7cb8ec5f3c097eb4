package com.vmware.sps.pbm.util;

import static com.vmware.sps.pbm.util.MatchingUtil.matchingPropertyValue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;

class MatchingUtilTest {

   private static DiscreteSet set(Object... values) {
      return new DiscreteSet(values);
   }

   @Test
   void rangesMatchWhenTheyOverlapOrTouch() {
      assertTrue(matchingPropertyValue(new Range(2, 5), new Range(4, 8)));
      assertTrue(matchingPropertyValue(new Range(2, 4), new Range(4, 8)));
      assertFalse(matchingPropertyValue(new Range(2, 3), new Range(4, 8)));
      // a single value is the range [value, value]; bounds of other types never overlap
      assertTrue(matchingPropertyValue(6, new Range(4, 8)));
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
   void nestedSetDecidesAtTheFirstPair() {
      assertTrue(matchingPropertyValue(set(set(1, 2)), set(2)));
      // the nested {1} against 5 answers for the whole set: the later 5 is not tried
      assertFalse(matchingPropertyValue(set(set(1), 5), set(5)));
   }
}
