/* Stand-in for the storage-common Spring helper: builds an XML context from a file path or a class-path name. */
package com.vmware.vim.storage.common.app;

import java.io.File;

import org.slf4j.Logger;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

public final class CommonSpringService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(CommonSpringService.class);

   private CommonSpringService() {
   }

   public static ConfigurableApplicationContext createSpringAppContext(String configName,
         ApplicationContext parent) {
      String[] locations = { configName };
      ConfigurableApplicationContext context = new File(configName).isFile()
            ? new FileSystemXmlApplicationContext(locations, parent)
            : new ClassPathXmlApplicationContext(locations, parent);
      _logger.info("Loaded Spring context from {}", configName);
      return context;
   }
}
