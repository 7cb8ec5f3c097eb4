/* Stand-in for the SMS policy manager: the policy queries SMS forwards to the VASA providers. */
package com.vmware.vim.sms.policy;

public class PolicyManager {
}
