package com.vmware.pbm.prov.validate;

/**
 * A rule a provisioning request must pass: the profile provider runs every rule that wants to
 * validate the context, in order, and the first failure stops the request.
 */
public interface PreProvisionValidator {
   /** Whether the rule applies to the context. */
   boolean shouldValidate(ValidationContext context);

   /** @throws ValidationException when the context breaks the rule */
   void validate(ValidationContext context) throws ValidationException;
}
