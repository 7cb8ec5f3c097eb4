package com.vmware.pbm.profile.impl;

/**
 * An association or dissociation of a profile with an entity, told to the vendor providers after
 * a policy reconfiguration.
 */
public class EntityAssociationOperation {
}
