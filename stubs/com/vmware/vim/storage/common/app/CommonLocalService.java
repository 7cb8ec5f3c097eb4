/*
 * Stand-in for the storage-common container lifecycle: a container's Spring context is built from
 * the file named by its config system property, as a child of the common context; join() blocks
 * until stop().
 */
package com.vmware.vim.storage.common.app;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

public abstract class CommonLocalService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(CommonLocalService.class);

   private final ApplicationContext _commonContext;
   private final String _configProperty;
   private final CountDownLatch _stopped = new CountDownLatch(1);
   private ConfigurableApplicationContext _context;

   protected CommonLocalService(ApplicationContext commonContext, String configProperty) {
      _commonContext = commonContext;
      _configProperty = configProperty;
   }

   /** The container's context, built on first use. */
   public synchronized ConfigurableApplicationContext getSpringService() {
      if (_context == null) {
         _context = CommonSpringService.createSpringAppContext(
               System.getProperty(_configProperty), _commonContext);
      }
      return _context;
   }

   public void run() throws Exception {
      getSpringService();
      _logger.info("Container of {} is running", _configProperty);
   }

   public void startBackgroundThreads() {
   }

   public void join() throws InterruptedException {
      _stopped.await();
   }

   public synchronized void stop() {
      if (_context != null) {
         _context.close();
         _context = null;
      }
      _stopped.countDown();
      _logger.info("Container of {} is stopped", _configProperty);
   }
}
