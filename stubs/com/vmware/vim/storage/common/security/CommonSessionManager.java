/*
 * Stand-in for the storage-common VMOMI session manager. Login by token logs the session of the
 * current call in as the user the token names: the delegated token is an XML document (a SAML
 * assertion) whose NameID element holds the user name; a token without one is refused. Logout
 * clears the user of the session. The privileges of a session are those of its user in the VC
 * stand-in (see PermissionValidator).
 */
package com.vmware.vim.storage.common.security;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommonSessionManager {
   private static final String NAME_ID = "NameID";

   public void loginByToken(String delegatedTokenXml, Future<Void> future) throws Exception {
      Activation activation = Activation.getCurrent();
      if (activation == null || activation.getSession() == null) {
         throw new IllegalStateException("Login outside a session");
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      NodeList names = factory.newDocumentBuilder()
            .parse(new InputSource(new StringReader(delegatedTokenXml)))
            .getElementsByTagNameNS("*", NAME_ID);
      String userName = names.getLength() == 0 ? "" : names.item(0).getTextContent().trim();
      if (userName.isEmpty()) {
         throw new IllegalArgumentException("The token names no user");
      }
      activation.getSession().setUserName(userName);
      future.set();
   }

   public void logout(Future<Void> future) {
      Activation activation = Activation.getCurrent();
      if (activation != null && activation.getSession() != null) {
         activation.getSession().setUserName(null);
      }
      future.set();
   }
}
