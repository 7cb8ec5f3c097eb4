/*
 * Holds a tag's category name and tag name as a serializable value with no setters. Its string
 * form lists both fields through StringHelper.
 */
package com.vmware.sps.pbm;

import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

import org.apache.log4j.Level;

public class TagInformation implements Loggable, Serializable {

   private static final long serialVersionUID = 1L;
   private String _categoryName;
   private String _tagName;

   public TagInformation(String tagCategoryName, String tagName) {
      this._categoryName = tagCategoryName;
      this._tagName = tagName;
   }

   public String getCategoryName() {
      return this._categoryName;
   }

   public String getTagName() {
      return this._tagName;
   }

   @Override
   public String toString() {
      // Plain toString uses verbosity 0 at TRACE level, so it matches the loggable form called
      // with those arguments.
      return toString(0, Level.TRACE);
   }

   @Override
   public String toString(int verbosity, Level logLevel) {
      StringHelper helper = new StringHelper(this.getClass(), verbosity, logLevel);
      helper.add("categoryName", this._categoryName);
      helper.add("tagName", this._tagName);
      return helper.toString();
   }

}
