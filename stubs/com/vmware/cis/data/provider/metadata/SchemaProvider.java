/* Stand-in for the cis data provider schema interface: the models and properties a provider serves. */
package com.vmware.cis.data.provider.metadata;

import com.vmware.cis.data.provider.metadata.SchemaTypes.SchemaInfo;
import com.vmware.vapi.bindings.server.AsyncContext;

public interface SchemaProvider {
   void get(AsyncContext<SchemaInfo> asyncContext);
}
