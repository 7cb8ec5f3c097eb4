/* Stand-in for the storage-common provisioning kinds of a placement query. */
package com.vmware.vim.storage.common.data.policy.placement;

public enum ProvisioningEnum {
   StorageProvisioning
}
