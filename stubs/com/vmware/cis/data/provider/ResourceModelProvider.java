/* Stand-in for the cis data provider interface: the vAPI server calls query with each request. */
package com.vmware.cis.data.provider;

import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.server.AsyncContext;

public interface ResourceModelProvider {
   void query(QuerySpec querySpec, AsyncContext<ResultSet> asyncContext);
}
