/* Stand-in for the vAPI runtime's date-time converter: a Calendar as an ISO 8601 UTC string. */
package com.vmware.vapi.internal.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

public class DateTimeConverter {
   private static final DateTimeFormatter FORMAT =
         DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

   public String toStringValue(Calendar calendar) {
      return FORMAT.format(Instant.ofEpochMilli(calendar.getTimeInMillis()));
   }
}
