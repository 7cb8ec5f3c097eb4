/* Stand-in for the SMS validation manager: the validators a VASA provider must pass at registration. */
package com.vmware.vim.sms.provider.vasa.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.sms.fault.ProviderValidationException;

public class VasaProviderValidationManager {
   private final List<VasaProviderValidator> _validators = new CopyOnWriteArrayList<>();

   public void registerValidator(VasaProviderValidator validator) {
      _validators.add(validator);
   }

   /** Runs every registered validator; the first refusal ends the validation. */
   public List<ValidationResult> validate(ValidationRequest request)
         throws ProviderValidationException {
      List<ValidationResult> results = new ArrayList<>();
      for (VasaProviderValidator validator : _validators) {
         results.add(validator.validate(request));
      }
      return results;
   }
}
