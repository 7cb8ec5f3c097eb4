/*
 * Stand-in for the VMOMI server activation: one call of a managed object method as the server
 * hands it to the activation validator and then runs it: the method, its arguments and the
 * calling session. The activation of the call running on a thread is Activation.getCurrent().
 */
package com.vmware.vim.vmomi.server;

public class Activation {
   private static final ThreadLocal<Activation> CURRENT = new ThreadLocal<>();

   /** A method of a managed object type, by its WSDL name (e.g. "PbmLogout"). */
   public static final class Method {
      private final String _wsdlName;

      public Method(String wsdlName) {
         _wsdlName = wsdlName;
      }

      public String getWsdlName() {
         return _wsdlName;
      }
   }

   private final Method _method;
   private final Object[] _args;
   private final Session _session;

   public Activation(Method method, Object[] args, Session session) {
      _method = method;
      _args = args;
      _session = session;
   }

   public Method getMethod() {
      return _method;
   }

   public Object[] getArgs() {
      return _args;
   }

   public Session getSession() {
      return _session;
   }

   /** The activation of the call running on this thread, or null outside a call. */
   public static Activation getCurrent() {
      return CURRENT.get();
   }

   static void setCurrent(Activation activation) {
      if (activation == null) {
         CURRENT.remove();
      } else {
         CURRENT.set(activation);
      }
   }
}
