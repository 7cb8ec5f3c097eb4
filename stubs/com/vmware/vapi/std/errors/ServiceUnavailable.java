/* Stand-in for the vAPI standard error ServiceUnavailable. */
package com.vmware.vapi.std.errors;

public class ServiceUnavailable extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
