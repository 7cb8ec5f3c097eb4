package com.vmware.pbm.dataprovider;

/**
 * Reads the template of a LIKE comparison: '%' stands for any text and may open and/or close the
 * template ("%gold%" contains, "gold%" starts with, "%gold" ends with, "gold" is exact). A '%'
 * anywhere else cannot be matched and gives the mode Unsupported.
 */
public final class OperatorLikeEvaluator {
   private static final String WILDCARD = "%";

   public enum MatchingMode {
      Contains, StartsWith, EndsWith, Exact, Unsupported
   }

   /**
    * The matching mode of a template and the text to search for.
    */
   public static final class StringMatchingInfo {
      private final MatchingMode mode;
      private final String searchText;

      private StringMatchingInfo(MatchingMode mode, String searchText) {
         this.mode = mode;
         this.searchText = searchText;
      }

      public MatchingMode getMode() {
         return mode;
      }

      public String getSearchText() {
         return searchText;
      }
   }

   private OperatorLikeEvaluator() {
   }

   public static StringMatchingInfo analyzeTemplate(String template) {
      // The template must not be null.
      boolean leading = template.startsWith(WILDCARD);
      // The length check keeps a lone "%" from counting twice: "%" is leading only, giving
      // EndsWith with text "". "%%" is both, giving Contains with text "".
      boolean trailing = template.length() > (leading ? 1 : 0) && template.endsWith(WILDCARD);
      // "%gold%" gives "gold". "go%ld" keeps its inner '%' and so becomes Unsupported.
      String text = template.substring(leading ? 1 : 0, template.length() - (trailing ? 1 : 0));
      MatchingMode mode;
      if (text.contains(WILDCARD)) {
         mode = MatchingMode.Unsupported;
      } else if (leading && trailing) {
         mode = MatchingMode.Contains;
      } else if (leading) {
         mode = MatchingMode.EndsWith;
      } else if (trailing) {
         mode = MatchingMode.StartsWith;
      } else {
         mode = MatchingMode.Exact;
      }
      return new StringMatchingInfo(mode, text);
   }
}
