/*
 * Empty patch action bound to a patch version; patch returns without doing anything.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;

/**
 * Mock patch that does nothing.
 *
 */
public class MockPatch1 extends AbstractPatchAction {

    public MockPatch1(PatchVersion patchVersion) {
        super(patchVersion);
    }

    @Override
    public void patch() {
    }
}
