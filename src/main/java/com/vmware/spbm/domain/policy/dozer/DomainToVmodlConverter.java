/*
 * Converts domain sub profiles and capabilities to their VMODL binding types for Dozer mapping.
 * convert picks the branch by the type of the source, and both branches build each capability
 * through toVmodl. The destination and both class arguments are ignored, so the result is always a
 * new object.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.DiscreteSet;
import com.vmware.spbm.domain.policy.PropertyInstance;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;

/**
 * Dozer converter of domain sub profiles and capabilities to VMODL: a capability becomes one
 * constraint holding all its properties, a domain DiscreteSet value a VMODL DiscreteSet.
 */
public class DomainToVmodlConverter implements CustomConverter {

   @Override
   public Object convert(Object destination, Object source, Class<?> destinationClass,
         Class<?> sourceClass) {
      if (source instanceof SubProfile) {
         SubProfile subProfile = (SubProfile) source;
         List<com.vmware.vim.binding.pbm.capability.CapabilityInstance> capabilities =
               new ArrayList<>();
         for (CapabilityInstance capability : subProfile.getCapabilityInstances()) {
            capabilities.add(toVmodl(capability));
         }
         // The name carries over, and the capabilities keep the order of getCapabilityInstances.
         return new SubProfileCapabilityConstraints.SubProfile(subProfile.getName(),
               capabilities.toArray(new com.vmware.vim.binding.pbm.capability.CapabilityInstance[0]));
      }
      // Any source that is not a SubProfile is cast to CapabilityInstance, so a source of another
      // type throws ClassCastException; a null source gives null.
      return source == null ? null : toVmodl((CapabilityInstance) source);
   }

   private static com.vmware.vim.binding.pbm.capability.CapabilityInstance toVmodl(
         CapabilityInstance capability) {
      List<com.vmware.vim.binding.pbm.capability.PropertyInstance> properties = new ArrayList<>();
      for (PropertyInstance<?> property : capability.getPropertyInstances()) {
         Object value = property.getValue();
         if (value instanceof DiscreteSet) {
            // The elements are copied in the domain set's iteration order. Other values, such as
            // primitives, pass through unchanged.
            value = new com.vmware.vim.binding.pbm.capability.types.DiscreteSet(
                  ((DiscreteSet<?>) value).getValues().toArray());
         }
         properties.add(new com.vmware.vim.binding.pbm.capability.PropertyInstance(
               property.getId(), value));
      }
      // A capability with properties a and b becomes one ConstraintInstance holding [a, b].
      // Profile.convertSubProfile flattens every constraint back into one property list, so a
      // round trip gives back the same properties.
      return new com.vmware.vim.binding.pbm.capability.CapabilityInstance(
            new CapabilityMetadata.UniqueId(capability.getNamespace().getValue(),
                  capability.getId()),
            new ConstraintInstance[] { new ConstraintInstance(properties.toArray(
                  new com.vmware.vim.binding.pbm.capability.PropertyInstance[0])) });
   }
}
