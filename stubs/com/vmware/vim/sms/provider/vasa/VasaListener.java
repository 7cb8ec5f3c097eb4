/* Stand-in for the SMS VASA listener: told of the notifications VASA providers send. */
package com.vmware.vim.sms.provider.vasa;

public interface VasaListener {
}
