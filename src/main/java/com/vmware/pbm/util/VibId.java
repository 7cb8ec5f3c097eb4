package com.vmware.pbm.util;

/**
 * Orders VIB ids, such as "VMW_bootbank_iofilter_1.10.0-2", so that ids that differ only in a
 * version number compare by that number: runs of digits compare as numbers ("1.10" after "1.9"),
 * every other character compares as is.
 */
public final class VibId {

   private VibId() {
   }

   /**
    * Compares two VIB ids. A null id orders before any other.
    *
    * @return a negative number, zero or a positive number as the first id orders before, with or
    *         after the second
    */
   public static int compareVibIds(String vibId1, String vibId2) {
      if (vibId1 == null || vibId2 == null) {
         // Two nulls are equal, and a single null orders first.
         return vibId1 == null ? (vibId2 == null ? 0 : -1) : 1;
      }
      int i = 0;
      int j = 0;
      while (i < vibId1.length() && j < vibId2.length()) {
         char c1 = vibId1.charAt(i);
         char c2 = vibId2.charAt(j);
         if (Character.isDigit(c1) && Character.isDigit(c2)) {
            int end1 = digitsEnd(vibId1, i);
            int end2 = digitsEnd(vibId2, j);
            // Runs compare by value, so "1.10" orders after "1.9".
            int result = compareNumbers(vibId1.substring(i, end1), vibId2.substring(j, end2));
            if (result != 0) {
               return result;
            }
            i = end1;
            j = end2;
         } else {
            if (c1 != c2) {
               // Characters compare by UTF-16 code, so 'B' orders before 'a'.
               return c1 - c2;
            }
            i++;
            j++;
         }
      }
      // When one id runs out first, the one with characters left orders after, e.g. "1.9-2" after
      // "1.9".
      int result = (vibId1.length() - i) - (vibId2.length() - j);
      // Ids equal as versions ("1.01" and "1.1") still get a fixed order.
      return result != 0 ? result : vibId1.compareTo(vibId2);
   }

   private static int digitsEnd(String s, int start) {
      int end = start;
      while (end < s.length() && Character.isDigit(s.charAt(end))) {
         end++;
      }
      return end;
   }

   /** Compares two runs of digits by value, whatever their length. */
   private static int compareNumbers(String digits1, String digits2) {
      // Comparing length, then text, avoids parsing, so runs of any length cannot overflow.
      String n1 = stripLeadingZeros(digits1);
      String n2 = stripLeadingZeros(digits2);
      if (n1.length() != n2.length()) {
         return n1.length() - n2.length();
      }
      return n1.compareTo(n2);
   }

   private static String stripLeadingZeros(String digits) {
      int start = 0;
      // Stops before the last digit, so "000" becomes "0" and not empty.
      while (start < digits.length() - 1 && digits.charAt(start) == '0') {
         start++;
      }
      return digits.substring(start);
   }
}
