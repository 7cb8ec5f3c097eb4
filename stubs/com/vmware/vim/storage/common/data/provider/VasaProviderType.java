/* Stand-in for the storage-common VASA provider type: what a validated provider serves. */
package com.vmware.vim.storage.common.data.provider;

public enum VasaProviderType {
   PERSISTENCE, DATASERVICE
}
