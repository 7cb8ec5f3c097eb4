/* Stand-in for the vAPI runtime's data type enumeration: the kind of a DataValue. */
package com.vmware.vapi.data;

public enum DataType {
   BOOLEAN, DOUBLE, INTEGER, LIST, OPTIONAL, STRING, STRUCTURE
}
