/*
 * Stand-in for the VMOMI server: the in-process server whose managed objects are registered under
 * their references and looked up again by them. A call (invoke) names the object by reference,
 * the method by its Java name and gives the arguments but the result future; it runs in a
 * session: the activation validator sees the activation first (method, arguments, session), then
 * the object's method runs with a future, and its result is returned or its fault thrown. The
 * WSDL name of a method is its Java name with a capital first letter, prefixed with "Pbm" for the
 * managed objects of the PBM bindings (com.vmware.vim.binding.pbm), e.g. "PbmRetrieveContent".
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * One server per process: a reference is its type and value (the server GUID is not part of it).
 * Registering an object under a reference that is taken replaces the earlier object.
 */
public class Server {
   private static final Map<String, ManagedObject> OBJECTS = new ConcurrentHashMap<>();
   private static final String PBM_BINDING_PACKAGE = "com.vmware.vim.binding.pbm.";

   private static volatile ActivationValidator _activationValidator;

   /** The validator every later call passes first; null lets every call run. */
   public static void setActivationValidator(ActivationValidator activationValidator) {
      _activationValidator = activationValidator;
   }

   /**
    * Calls the method of the managed object of the reference in the session.
    *
    * @return the result the method set on its future
    * @throws Exception the fault of the refused call or of the method
    */
   public static Object invoke(Session session, ManagedObjectReference ref, String methodName,
         Object... args) throws Exception {
      ManagedObject managedObject = getManagedObject(ref);
      if (managedObject == null) {
         throw new ManagedObjectNotFound(ref);
      }
      Method method = Arrays.stream(managedObject.getClass().getMethods())
            .filter(m -> m.getName().equals(methodName)
                  && m.getParameterCount() == args.length + 1
                  && m.getParameterTypes()[args.length] == Future.class)
            .findFirst().orElseThrow(() -> new InvalidArgument("methodName"));
      Activation activation = new Activation(
            new Activation.Method(wsdlName(managedObject, methodName)), args, session);
      Activation.setCurrent(activation);
      try {
         if (_activationValidator != null) {
            _activationValidator.validate(activation);
         }
         BlockingFuture<Object> result = new BlockingFuture<>();
         Object[] callArgs = Arrays.copyOf(args, args.length + 1);
         callArgs[args.length] = result;
         method.invoke(managedObject, callArgs);
         return result.get();
      } catch (InvocationTargetException | ExecutionException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      } finally {
         Activation.setCurrent(null);
      }
   }

   private static String wsdlName(ManagedObject managedObject, String methodName) {
      boolean pbm = Arrays.stream(managedObject.getClass().getInterfaces())
            .anyMatch(i -> i.getName().startsWith(PBM_BINDING_PACKAGE));
      return (pbm ? "Pbm" : "") + StringUtils.capitalize(methodName);
   }

   /** Serves one more managed object, under its own reference. */
   public static void register(ManagedObject managedObject) {
      OBJECTS.put(key(managedObject._getRef()), managedObject);
   }

   /** The managed object registered under the reference, or null. */
   public static ManagedObject getManagedObject(ManagedObjectReference ref) {
      return ref == null ? null : OBJECTS.get(key(ref));
   }

   private static String key(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }
}
