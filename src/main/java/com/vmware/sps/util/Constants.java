/*
 * Shared constants for VASA provider versions, legacy capability labels, provider author,
 * generation start value, XPath lookups of provisioning capabilities in storage profile XML with
 * their namespaces and prefixes, and the display labels of the provisioning types; the class holds
 * no state or behaviour.
 */
package com.vmware.sps.util;

import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;

public class Constants {
  public static final String VASA_VERSION_1_0 = "1.0";
  public static final String VASA_VERSION_1_5 = "1.5";
  public static final String VASA_VERSION_2_0 = "2.0";
  public static final String VASA_LEGACY_VENDOR_LABEL = "VASA 1.0";
  public static final String VASA_LEGACY_VERSION = "1.0";
  public static final String VASA_LEGACY_PROPERTY_LABEL = "SystemLabel";
  /**
   * The legacy property label, property id and capability id share one value, so a comparison
   * against any of them matches the same string.
   */
  public static final String VASA_LEGACY_PROPERTY_ID = "SystemLabel";
  public static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";
  public static final String VASA_LEGACY_CATEGORY = "legacy";
  public static final String NS_SEPARATOR = "###";
  public static final String PROVIDER_AUTHOR = "Profile-Driven Storage Management";

  public static final long INIT_GENERATION_ID = 0;

  public static final String STORAGE_RESOURCE_TYPE = ResourceTypeEnum.STORAGE.toString();
  public static final String VP_TYPE_NONE = "";
  public static final String NON_LEGACY_VP_TYPE = "nonLegacy";
  public static final String AUTO_RG_DEVICE_GROUP_ID = "ffffffff-ffff-ffff-ffff-ffffffffffff";

  /**
   * The ns1 and ns2 prefixes resolve only when the XPath evaluator is given a namespace context
   * that maps them; the prefix and namespace URI constants below supply those names.
   */
  public static final String CAPABILITY_NODE_XPATH = "/ns1:storageProfile/ns1:constraints/"
      + "ns1:subProfiles/ns1:capability/ns2:capabilityId"
      + "[ns2:namespace='com.vmware.storage.diskprovisioning'" + " and ns2:id='DiskProvisioningType']";
  /**
   * This path is relative, with no leading slash, so it must be evaluated against a context node;
   * it selects the value of the DiskProvisioningType property instance under a constraint child.
   */
  public static final String DISK_PROV_VALUE_XPATH = "ns2:constraint/ns2:propertyInstance"
      + "[ns2:id='DiskProvisioningType']" + "/ns2:value";
  /**
   * Same shape as the two disk provisioning expressions above, but it matches the vSANDirect
   * namespace and the vSANDirectProvision id.
   */
  public static final String VSAND_CAPABILITY_NODE_XPATH = "/ns1:storageProfile/ns1:constraints/"
    + "ns1:subProfiles/ns1:capability/ns2:capabilityId"
    + "[ns2:namespace='vSANDirect'" + " and ns2:id='vSANDirectProvision']";
  public static final String VSAND_DISK_PROV_VALUE_XPATH = "ns2:constraint/ns2:propertyInstance"
    + "[ns2:id='vSANDirectProvision']" + "/ns2:value";
  public static final String CAPABILITY_NS = "http://capability.policy.data.vasa.vim.vmware.com/xsd";
  public static final String PROFILE_NS = "http://profile.policy.data.vasa.vim.vmware.com/xsd";
  public static final String PREFIX_NS1 = "ns1";
  public static final String PREFIX_NS2 = "ns2";

  /**
   * Display labels for the three provisioning types.
   */
  public static final String THIN_PROVISION = "Thin Provision";
  public static final String THICK_LAZYZERO = "Thick Provision Lazy Zeroed";
  public static final String THICK_EAGERZERO = "Thick Provision Eager Zeroed";
}
