/* Stand-in for the vAPI runtime's DataValue: the base of the dynamic values a vAPI call carries. */
package com.vmware.vapi.data;

public abstract class DataValue {
   public abstract DataType getType();
}
