package com.vmware.spbm.domain.policy;

import java.util.List;

/**
 * A node of a profile tree: profile, sub profiles, capabilities and their properties. Each node
 * knows its children and its parent.
 */
public interface ProfileNode {

   List<? extends ProfileNode> getChildren();

   /**
    * Null at the root, and for a node no holder has claimed yet.
    */
   ProfileNode getParent();

   void setParent(ProfileNode parent);
}
