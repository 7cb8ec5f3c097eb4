/* Stand-in for the SMS validation manager: the validators a VASA provider must pass at registration. */
package com.vmware.vim.sms.provider.vasa.validation;

public class VasaProviderValidationManager {
}
