/*
 * Stand-in for the storage-common Prometheus metrics: per-API duration, request count and success
 * count (label "api"), in the default registry.
 */
package com.vmware.vim.storage.common.prometheus;

import io.prometheus.client.Counter;
import io.prometheus.client.Summary;

public final class MetricConstants {
   public static final Summary total_duration = Summary.build()
         .name("sps_total_duration_seconds").help("Duration of the API calls.")
         .labelNames("api").register();

   public static final Counter total_requests = Counter.build()
         .name("sps_total_requests").help("Number of API calls.")
         .labelNames("api").register();

   public static final Counter success_count = Counter.build()
         .name("sps_success_count").help("Number of API calls that succeeded.")
         .labelNames("api").register();

   private MetricConstants() {
   }
}
