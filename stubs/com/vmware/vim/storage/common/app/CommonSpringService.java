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
      File file = new File(configName);
      ConfigurableApplicationContext context = file.isFile()
            ? new FileSystemXmlApplicationContext(new String[] { file.toURI().toString() }, parent)
            : new ClassPathXmlApplicationContext(new String[] { configName }, parent);
      _logger.info("Loaded Spring context from {}", configName);
      return context;
   }
}
