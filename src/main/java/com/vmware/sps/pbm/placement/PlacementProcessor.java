package com.vmware.sps.pbm.placement;

/**
 * One step of a placement check: handles the rules of the context's constraints it knows, adds
 * the hubs they select to the context's matching hubs and faults to its results, and leaves the
 * other rules in the constraints for the next processor.
 */
public interface PlacementProcessor {

   /**
    * May be called with null or empty constraints; VasaProcessor returns early in that case.
    */
   void process(MatchingContext context);
}
