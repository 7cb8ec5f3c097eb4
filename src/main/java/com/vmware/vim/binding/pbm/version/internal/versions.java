package com.vmware.vim.binding.pbm.version.internal;

import com.vmware.vim.binding.pbm.version.version1;

/**
 * Named PBM API versions. version1 is the only version marker the service has, so it is also the
 * long-term-support version.
 */
public final class versions {
   /**
    * Holds a Class, not an instance: version1 is a member-less marker interface.
    */
   public static final Class<?> PBM_VERSION_LTS = version1.class;
}
