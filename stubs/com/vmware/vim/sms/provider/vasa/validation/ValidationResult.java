/* Stand-in for the SMS validation result: the provider type a validator determined. */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.storage.common.data.provider.VasaProviderType;

public class ValidationResult {
   private VasaProviderType _vpType;

   public void setVpType(VasaProviderType vpType) {
      _vpType = vpType;
   }
}
