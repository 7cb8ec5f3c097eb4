/*
 * Stand-in for the VMOMI type map: binding classes to VmodlTypes, and WSDL type names back to classes.
 *
 * WSDL naming rule: the simple names of the class's enclosing classes, outermost first, then its own
 * simple name, joined with nothing between them. pbm.profile.ProfileId is "ProfileId"; the nested
 * enum CapabilityBasedProfile.ProfileCategoryEnum is "CapabilityBasedProfileProfileCategoryEnum".
 * Binding types are the data objects, faults, managed-object interfaces and enums under
 * com.vmware.vim.binding. A name is found among the classes of that package tree on the class path,
 * scanned once at the first look-up by name; a name that two classes share is refused as ambiguous.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class VmodlTypeMap {
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding";

   private final Map<Class<?>, VmodlType> _types = new ConcurrentHashMap<>();
   private volatile Map<String, List<Class<?>>> _classesByName;

   /** @throws IllegalArgumentException if the class is not a binding type */
   public VmodlType getVmodlType(Class<?> typeClass) {
      if (!isBindingType(typeClass)) {
         throw new IllegalArgumentException("not a VMODL binding type: " + typeClass);
      }
      return _types.computeIfAbsent(typeClass, c -> new VmodlType(c, wsdlName(c)));
   }

   /** @throws IllegalArgumentException if no binding type, or more than one, has this name */
   public VmodlType getVmodlType(String wsdlName) {
      List<Class<?>> classes = classesByName().get(wsdlName);
      if (classes == null) {
         throw new IllegalArgumentException("unknown VMODL type name: " + wsdlName);
      }
      if (classes.size() > 1) {
         throw new IllegalArgumentException("ambiguous VMODL type name " + wsdlName + ": " + classes);
      }
      return getVmodlType(classes.get(0));
   }

   private static boolean isBindingType(Class<?> c) {
      return c != null && c.getName().startsWith(BINDING_PACKAGE + ".")
            && (c.isEnum() || DataObject.class.isAssignableFrom(c)
                  || MethodFault.class.isAssignableFrom(c)
                  || (c.isInterface() && ManagedObject.class.isAssignableFrom(c)));
   }

   private static String wsdlName(Class<?> c) {
      Class<?> outer = c.getEnclosingClass();
      return outer == null ? c.getSimpleName() : wsdlName(outer) + c.getSimpleName();
   }

   private Map<String, List<Class<?>>> classesByName() {
      Map<String, List<Class<?>>> byName = _classesByName;
      if (byName == null) {
         synchronized (this) {
            if (_classesByName == null) {
               _classesByName = scan();
            }
            byName = _classesByName;
         }
      }
      return byName;
   }

   /** Every binding type under BINDING_PACKAGE, by WSDL name; classes are loaded, not initialized. */
   private static Map<String, List<Class<?>>> scan() {
      ClassLoader loader = VmodlTypeMap.class.getClassLoader();
      ClassPathScanningCandidateComponentProvider scanner =
            new ClassPathScanningCandidateComponentProvider(false) {
               @Override
               protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                  return true;
               }
            };
      scanner.setResourceLoader(new PathMatchingResourcePatternResolver(loader));
      scanner.addIncludeFilter((reader, factory) -> true);
      Map<String, List<Class<?>>> byName = new HashMap<>();
      for (BeanDefinition definition : scanner.findCandidateComponents(BINDING_PACKAGE)) {
         Class<?> c;
         try {
            c = Class.forName(definition.getBeanClassName(), false, loader);
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
         if (!c.isAnonymousClass() && !c.isLocalClass() && isBindingType(c)) {
            byName.computeIfAbsent(wsdlName(c), n -> new ArrayList<>()).add(c);
         }
      }
      return byName;
   }

   public static class Factory {
      private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap();

      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }
}
