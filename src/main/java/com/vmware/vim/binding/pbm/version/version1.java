package com.vmware.vim.binding.pbm.version;

/**
 * Marker of the first PBM API version; VmodlVersionMap turns it into a VmodlVersion.
 */
public interface version1 {
}
