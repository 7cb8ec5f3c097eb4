/* Stand-in for the SMS provider validator: asked by the validation manager about a provider being registered. */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.sms.fault.ProviderValidationException;

public interface VasaProviderValidator {
   ValidationResult validate(ValidationRequest request) throws ProviderValidationException;
}
