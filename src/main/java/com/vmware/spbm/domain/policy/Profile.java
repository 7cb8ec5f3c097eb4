package com.vmware.spbm.domain.policy;

/**
 * A storage policy as the domain layer sees it. Not serializable: holders keep it in a transient
 * field.
 */
public class Profile {
}
