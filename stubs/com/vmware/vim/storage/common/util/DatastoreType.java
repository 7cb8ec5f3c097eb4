/* Stand-in for the storage-common datastore types: the kinds of datastore VC reports. */
package com.vmware.vim.storage.common.util;

public enum DatastoreType {
   VMFS, NFS, NFS41, VSAN, VVOL, VSAND, PMEM
}
