/*
 * Exposes debug operations that are reached through a managed object reference and report every
 * outcome through a Future instead of a return value or a thrown exception. The tag methods first
 * obtain a TagManager from the shared qsClientManager, then find categories and tags by walking
 * remote stubs, and finally create, attach, detach or delete them. The diagnostic methods run
 * external scripts or JVM management beans and write their output to timestamped files under
 * SPS_LOG_DIR. updateLogLevels rebuilds the log4j configuration from the properties file and the
 * static componentLogEntries map, then applies it in place.
 */
package com.vmware.pbm.impl;

import com.google.common.base.Preconditions;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.pbm.LoggingConfiguration;
import com.vmware.vim.binding.pbm.PbmDebugManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.storage.common.exceptions.CommonException;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.serviceclient.qs.QsException;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.PropertiesWrapper;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.MBeanServer;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug operations: tag and tag category management, KV store, thread and
 * heap dumps, certificate listing and log level updates.
 */
public final class PbmDebugManagerImpl implements PbmDebugManager {
   private static final Logger _log = LoggerFactory.getLogger(PbmDebugManagerImpl.class);

   /**
    * Directory for every file this class writes; file names are appended directly, so the trailing
    * slash is required.
    */
   private static final String SPS_LOG_DIR = "/var/log/vmware/vmware-sps/";

   /**
    * Built once in the constructor and returned unchanged by every _getRef call.
    */
   private final ManagedObjectReference _moRef;

   /**
    * Shared by all operations: it supplies the TagManager and turns category and tag references
    * into callable stubs.
    */
   private final QsClientManager qsClientManager;

   /**
    * Property keys for per-package logger levels; updateLogLevels reaches them through
    * componentLogEntries or sets some directly.
    */
   private static final String LOG4J_PBM = "log4j.logger.com.vmware.pbm";
   private static final String LOG4J_SMS = "log4j.logger.com.vmware.vim.sms";
   private static final String LOG4J_VSLM = "log4j.logger.com.vmware.vslm";
   private static final String LOG4J_STORAGE_COMMON = "log4j.logger.com.vmware.vim.storage.common";
   private static final String LOG4J_SPBM = "log4j.logger.com.vmware.spbm";
   /**
    * Threshold of the file appender; updateLogLevels sets it to the most verbose level that was
    * accepted.
    */
   private static final String LOG4J_THRESHOLD = "log4j.appender.file.Threshold";
   private static final String LOG4J_SPS = "log4j.logger.com.vmware.sps";
   private static final String LOG4J_HTTPCLIENT_HEADER = "log4j.logger.httpclient.wire.header";
   private static final String LOG4J_HTTPCLIENT_CONTENT = "log4j.logger.httpclient.wire.content";
   private static final String LOG4J_VMOMI = "log4j.logger.com.vmware.vim.vmomi";

   /**
    * Public, static and mutable; updateLogLevels only accepts component names that are keys here,
    * and the match is case-sensitive, so "PBM" is rejected.
    */
   public static Map <String, String> componentLogEntries = new HashMap<>();

   static {
      // Maps the component name passed by the caller to its log4j logger property key.
      componentLogEntries.put("pbm", LOG4J_PBM);
      componentLogEntries.put("sms", LOG4J_SMS);
      componentLogEntries.put("vslm", LOG4J_VSLM);
      componentLogEntries.put("storage-common", LOG4J_STORAGE_COMMON);
      componentLogEntries.put("spbm", LOG4J_SPBM);
      componentLogEntries.put("sps", LOG4J_SPS);
      componentLogEntries.put("httpclient_header", LOG4J_HTTPCLIENT_HEADER);
      componentLogEntries.put("httpclient_content", LOG4J_HTTPCLIENT_CONTENT);
      componentLogEntries.put("vmomi", LOG4J_VMOMI);
   }

   /**
    * A null client manager fails at construction rather than on the first tag or certificate call.
    */
   public PbmDebugManagerImpl(final QsClientManager qsClientManager) {
      Preconditions.checkNotNull(qsClientManager, "qsClientManager");

      // The reference type is the WSDL name registered for PbmDebugManager in the VMODL type map,
      // and the value is the fixed string "PbmDebugManager".
      _moRef = new ManagedObjectReference(
            VmodlTypeMap.Factory.getTypeMap()
                  .getVmodlType(PbmDebugManager.class)
                  .getWsdlName(),
            "PbmDebugManager");
      this.qsClientManager = qsClientManager;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * Reuses a category whose name matches case-insensitively; otherwise it creates a category with
    * multiple cardinality and then creates the tag in it. Only AlreadyExistsFault and QsException
    * are turned into a PBMFault on the future.
    */
   @Override
   public void addTag(final String tag, final String tagCategory, final Future<Void> f) {
      // getTagManager has already failed the future when it returns null, so the method must only
      // return here.
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }

      try {
         final TagInfo tagInfo = new TagInfoImpl();
         tagInfo.setName(tag);
         // The description is derived from the name, for example tag "gold" gets "gold -
         // Description".
         tagInfo.setDescription(tag + " - Description");

         // If tagCategory is already there, then simply create the tag
         final Category category = getCategoryByName(tagCategory, tagManager);
         Category cat = null;
         if (category != null) {
            cat = category;
            cat.createTag(tagInfo);
            f.set();
            if (_log.isDebugEnabled()) {
               _log.debug("[addTag] create tag " + tag + " with existing tag "
                     + "category " + tagCategory);

            }
            return;
         }

         // Create category first and then create tag.
         // Create tag category
         final CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
         categoryInfo.setName(tagCategory);
         categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);
         categoryInfo.setDescription(tagCategory);
         ManagedObjectReference categoryMor = tagManager.createCategory(categoryInfo,
               null);
         // Create tag in the category
         cat = (Category) qsClientManager.createVmomiStub(Category.class,
               categoryMor);
         cat.createTag(tagInfo);

         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[addTag] create tag " + tag + " with new tag "
                  + "category " + tagCategory);
         }
      } catch (final AlreadyExistsFault e) {
         _log.error("Tag with label " + tag + " failed to create tag in"
               + " category " + tagCategory);
         final PBMFault fault = new PBMFault();
         fault.setMessage("Tag with label " + tag + " already exists in category "
               + tagCategory);
         f.setException(fault);
      } catch (final QsException e) {
         final String errorMessage = String.format(
               "Failed to create Tag with label %s in category %s.", tag, tagCategory);
         _log.error(errorMessage, e);
         final PBMFault fault = new PBMFault();
         fault.setMessage(errorMessage);
         f.setException(fault);
      }
   }

   /**
    * Finds the tag by name inside the named category, parses datastoreMoId as a URI and detaches
    * that single tag from it. Any failure in the detach step, including a bad URI, becomes the
    * same generic fault.
    */
   @Override
   public void detachTagFromDatastore(final String tagName, final String tagCategory,
         final String datastoreMoId, final Future<Void> f) {
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }

      Tag t = null;
      // A QsException during lookup is only logged, so it is reported below as "No Tag found"
      // rather than as a lookup error.
      try {
         t = getTagByName(tagName, tagCategory, tagManager);
      } catch (final QsException e) {
         _log.error("Could not get Tag " + tagName, e);
      }

      if (t == null) {
         final PBMFault fault = new PBMFault();
         fault.setMessage("[detachTagFromDatastore] No Tag found: " + tagName);
         f.setException(fault);
         return;
      }

      try {
         final URI object = new URI(datastoreMoId);
         tagManager.detachTagsFromObject(object,
               new ManagedObjectReference[] {t._getRef()});
         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[detachTagFromDatastore] detached tag "
                  + tagName + " with datastore " + datastoreMoId);
         }
      } catch(final Exception e) {
         _log.error("Error while cleanup tags.");
         final PBMFault fault = new PBMFault();
         fault.setMessage("Error while cleanup tags.");
         f.setException(fault);
      }
   }

   /**
    * Same lookup as detachTagFromDatastore, but the attach step reports a URI syntax error and an
    * invalid tag association with separate messages. Other exceptions from the attach call are not
    * caught here.
    */
   @Override
   public void attachTagToDatastore(final String tagName, final String tagCategory,
         final String datastoreMoId, final Future<Void> f) {
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }

      Tag t = null;
      try {
         t = getTagByName(tagName, tagCategory, tagManager);
      } catch (final QsException e) {
         _log.error("Could not get Tag " + tagName, e);
      }

      if (t == null) {
         _log.error("[attachTagToDatastore] No Tag found: " + tagName);
         final PBMFault fault = new PBMFault();
         fault.setMessage("No Tag found: " + tagName);
         f.setException(fault);
         return;
      }

      try {
         // datastoreMoId must be valid URI syntax; a string with a space, for example, throws
         // URISyntaxException before any remote call.
         final URI object = new URI(datastoreMoId);
         tagManager.attachTagsToObject(object, new ManagedObjectReference[] {t._getRef()});
         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[attachTagToDatastore] attach tag "
                  + tagName + " with datastore " + datastoreMoId);
         }
      } catch (final URISyntaxException e) {
         _log.error("Invalid data source datastoreMoId. " +
               "Unable to attach tags to datastore.");
         final PBMFault fault = new PBMFault();
         fault.setMessage("Invalid data source datastoreMoId. " +
               "Unable to attach tags to datastore.");
         f.setException(fault);
      } catch(final InvalidTagAssociationFault e) {
         _log.error("Unable to attach tags to datastore.");
         final PBMFault fault = new PBMFault();
         fault.setMessage("Unable to attach tags to datastore.");
         f.setException(fault);
      }
   }

   /**
    * Looks up a tag by name within the category with the given name.
    *
    * @return the matching Tag, or null if none is found
    */
   private Tag getTagByName(final String tagName,
         final String tagCategory, final TagManager tagManager) throws QsException {
      // Both full lists are fetched up front; a null from either one ends the search with null.
      // The tag list itself is only checked for null, and the matching uses the per-category list
      // fetched below.
      final ManagedObjectReference[] categoryList = tagManager.enumerateCategories(null);
      final ManagedObjectReference[] moRefs = tagManager.enumerateTags(null);
      if (categoryList == null) {
         _log.error("[getTagByName] no category founds while accesing "
               + tagCategory);
         return null;
      }
      if (moRefs == null) {
         _log.error("[getTagByName] no tag founds while accesing " + tagName);
         return null;
      }

      for (final ManagedObjectReference category : categoryList) {
         final Category cat = (Category) qsClientManager.createVmomiStub(
               Category.class, category);
         final CategoryInfo catInfo = cat.getInfo();
         // Category and tag names are compared case-sensitively here, while getCategoryByName
         // ignores case, so "Gold" finds a category "gold" there but not here.
         if (catInfo.getName().equals(tagCategory)) {
            // Only the tags of this category are matched by name.
            final ManagedObjectReference[] categoryTags = tagManager.enumerateTags(category);
            // A null tag list for a category is treated as empty so the loop simply finds nothing.
            for (final ManagedObjectReference item : categoryTags == null
                  ? new ManagedObjectReference[0] : categoryTags) {
               final Tag t = (Tag) qsClientManager.createVmomiStub(
                     Tag.class, item);
               final TagInfo tagInfo = t.getInfo();
               if (tagInfo.getName().equals(tagName)) {
                  if (_log.isDebugEnabled()) {
                     _log.debug("[getTagByName] match found for tagName : " + tagName);
                  }
                  // The first exact match wins; a tag with the same name in a later category of
                  // the same name is never reached.
                  return t;
               }
            }
         }
      }
      if (_log.isDebugEnabled()) {
         _log.debug("getTagByName no match found for tagName : " + tagName);
      }
      return null;
   }

   /**
    * Returns the first category whose name matches ignoring case, or null when there is none or
    * the category list is null. Each candidate costs a stub creation and a getInfo call.
    */
   private Category getCategoryByName(final String categoryName,
         final TagManager tagManager) throws QsException {
      final ManagedObjectReference[] moRefs = tagManager.enumerateCategories(null);
      if (moRefs == null) {
         _log.error("[getCategoryByName] no tag category found while accessing :"
               + categoryName);
         return null;
      }
      for (final ManagedObjectReference item : moRefs) {
         final Category c = (Category) qsClientManager.createVmomiStub(
               Category.class, item);
         if (c.getInfo().getName().equalsIgnoreCase(categoryName)) {
            if (_log.isDebugEnabled()) {
               _log.debug("[getCategoryByName] match found for category : " + categoryName);
            }
            return c;
         }
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[getCategoryByName] no match found for category : " + categoryName);
      }
      return null;
   }

   /**
    * Creates the category with multiple cardinality and its own name as description; an existing
    * name fails the future with a PBMFault instead of being reused.
    */
   @Override
   public void addTagCategory(final String tagCategory, final Future<Void> f) {
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }

      final CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
      categoryInfo.setName(tagCategory);
      categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);
      categoryInfo.setDescription(tagCategory);
      try {
         tagManager.createCategory(categoryInfo, null);
         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[addTagCategory] created tag category : " + tagCategory);
         }
      } catch (final AlreadyExistsFault e) {
         _log.error("Error creating category. Category " + tagCategory
               + " already exists.");
         final PBMFault fault = new PBMFault();
         fault.setMessage("Error creating category. Category " + tagCategory
               + " already exists.");
         f.setException(fault);
      }
   }

   /**
    * Each name is looked up and deleted in turn, and names with no match are skipped silently. The
    * future succeeds only after the whole loop; if one deletion fails, earlier ones stay deleted
    * and the future gets a generic fault.
    */
   @Override
   public void deleteTag(final String[] tagName, final String tagCategory,
         final Future<Void> f) {
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }

      try {
         // A null tagName array throws NullPointerException here, which the catch below turns into
         // the same generic fault.
         for (final String name : tagName) {
            _log.debug("[deleteTag] tag to be deleted is " + name);
            final Tag tag = getTagByName(name, tagCategory, tagManager);
            if (tag != null) {
               tag.delete();
               _log.debug("[deleteTag] tag deleted " + name);
            }
         }
         f.set();
      } catch (final Exception e) {
         if (e instanceof ManagedObjectNotFound) {
            _log.error("[deleteTag] logging e.getObj() ::: " + ((ManagedObjectNotFound) e).getObj());
            _log.info("[deleteTag] logging e.getMessage() ::: " + e.getMessage());
         }
         final PBMFault fault = new PBMFault();
         fault.setMessage("Error occured while deleting tag");
         f.setException(fault);
      }
   }

   /**
    * A missing category still completes the future successfully, so the call also succeeds when
    * there is nothing to delete.
    */
   @Override
   public void deleteCategory(final String categoryName, final Future<Void> f){
      final TagManager tagManager = getTagManager(f);
      if (tagManager == null) {
         return;
      }
      try {
         _log.debug("[deleteCategory] name is " + categoryName);
         final Category cat = getCategoryByName(categoryName, tagManager);
         if (cat != null) {
            cat.delete();
         }
         _log.debug("[deleteCategory] category deleted " + categoryName);
         f.set();
      } catch (final Exception e) {
         if (e instanceof ManagedObjectNotFound) {
            _log.error("[deleteCategory] logging e.getObj() ::: " + ((ManagedObjectNotFound) e).getObj());
            _log.info("[deleteCategory] logging e.getMessage() ::: " + e.getMessage());
         }
         final PBMFault fault = new PBMFault();
         fault.setMessage("Error occured while deleting category " + categoryName);
         f.setException(fault);
      }
   }

   /**
    * Returns the TagManager, or null after logging and setting a PBMFault on f. Callers must not
    * touch f again when null comes back, because the future is already failed.
    */
   private TagManager getTagManager(final Future<Void> f) {
      TagManager tagManager =  null;
      try {
         tagManager = qsClientManager.getTagManager();
      } catch (final QsException e) {
         _log.error("Cannot access TagManager", e);
      }
      if (tagManager == null) {
         _log.error("TagManager instance is null for tag ");
         final PBMFault fault = new PBMFault();
         fault.setMessage("Cannot access TagManager.");
         f.setException(fault);
      }
      return tagManager;
   }

   /**
    * Files.newBufferedWriter with no options creates the file or truncates an existing one and
    * writes UTF-8.
    */
   private void writeToFile(String path, String content) throws IOException {
      try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(path))) {
         writer.write(content);
      }
   }

   /**
    * Runs the dump script with no arguments and succeeds only when it ends within 60 seconds with
    * exit value 0. The exception thrown on failure is caught by the same try and passed to
    * ExceptionUtil with RuntimeFault as the fault type.
    */
   @Override
   public void generateKeyValueStoreDump(final Future<Void> result) {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("generateKeyValueStoreDump", _log, Level.INFO)) {
         // Runtime.exec with a single string splits on whitespace, so the script path is run as
         // one command with no arguments.
         Process pgDump = Runtime.getRuntime().exec("/usr/lib/vmware-vpx/sps/scripts/kvdump.sh");
         // If the script is still running after 60 seconds, it is killed and its exit value
         // (after it ends) is reported as the failure.
         if (pgDump.waitFor(60, TimeUnit.SECONDS) && pgDump.exitValue() == 0) {
            result.set();
         } else {
            pgDump.destroyForcibly();
            int exitValue = pgDump.waitFor();
            _log.error("Failed to generate KV dump. pg_dump returned with error code " + exitValue);
            throw CommonException.from("Could not dump KV store, exit value=%s", exitValue);
         }
      } catch (Exception e) {
         _log.error("Failed to dump KV store.", e);
         ExceptionUtil.setFutureException(e, result, RuntimeFault.class);
      }
   }

   /**
    * Builds a text dump of every live thread, gives it to the caller first and then writes the
    * same text to a timestamped file. A thread appears as its quoted name, a state line and one
    * "at" line per stack frame, followed by a blank line.
    */
   @Override
   public void generateSPSThreadDump(final Future<String> f) {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("generateSPSThreadDump", _log, Level.INFO)) {
         StringBuilder dump = new StringBuilder();
         ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
         final ThreadInfo[] threadInfos =
               threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
         for (final ThreadInfo threadInfo : threadInfos) {
            // Threads that ended after their ids were listed have no info.
            if (threadInfo == null) {
               continue;
            }
            dump.append('"');
            dump.append(threadInfo.getThreadName());
            dump.append('"');
            final Thread.State state = threadInfo.getThreadState();
            dump.append("\n   java.lang.Thread.State:  ");
            dump.append(state);
            final StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
            for (final StackTraceElement stackTrace : stackTraceElements) {
               dump.append("\n     at   ");
               dump.append(stackTrace);
            }
            dump.append("\n\n");
         }
         // The caller receives the dump before the file is written, so a failed write happens
         // after the result is already set.
         f.set(dump.toString());
         // Timestamps resolve only to seconds, so two dumps within the same second get the same
         // name and the later one overwrites the earlier.
         DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
         LocalDateTime now = LocalDateTime.now();
         writeToFile(SPS_LOG_DIR + "sps_thread_dump_"
               + dtf.format(now), dump.toString());
      } catch (Exception e) {
         _log.error("Failed to generate thread dump", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   /**
    * To fetch certificate from keystore
    */
   private String getCertificate(final String storeName) throws IOException, InterruptedException, CommonException{
      InputStream vecsInputStream = null;

      // exec(String) splits on whitespace, so the double space between the binary path and "entry"
      // has no effect on the arguments.
      Process vecsCli = Runtime.getRuntime().exec("/usr/lib/vmware-vmafd/bin/vecs-cli " +
            " entry list --store " + storeName);
      if (vecsCli.waitFor(60, TimeUnit.SECONDS) && vecsCli.exitValue() == 0) {
         vecsInputStream = vecsCli.getInputStream();
         return new BufferedReader(new InputStreamReader(vecsInputStream,
               StandardCharsets.UTF_8)).lines()
               .collect(Collectors.joining("\n"));
      } else {
         final int exitValue = vecsCli.exitValue();
         vecsCli.destroy();
         _log.error("Failed to list certificates. Vecs cli returned with error code " + exitValue);
         throw CommonException.from("Could not list certificates, exit value=%s", exitValue);
      }
   }

   /**
    * With a non-empty array, each name must equal KeystoreName.SMS or TRUSTED_ROOTS exactly; the
    * first other name fails the future with InvalidArgument, discards what was already gathered
    * and writes no file. With null or an empty array, every KeystoreName value is listed.
    */
   @Override
   public void listCertificates(final String[] storeNames, final Future<String> result) {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("listCertificates", _log, Level.INFO,
            "Store names: {}", new Object[] { storeNames })) {
         String output = "";
         if(storeNames != null && storeNames.length != 0) {
            for(final String storeName : storeNames) {
               if (storeName.equals(KeystoreName.SMS.toString())
                     || storeName.equals(KeystoreName.TRUSTED_ROOTS.toString())) {
                  // Store outputs are concatenated with no separator, so "a\nb" from one store and
                  // "c" from the next become "a\nbc".
                  output += getCertificate(storeName);
               } else {
                  _log.error("[listCertificates] Invalid keystore name specified.");
                  final InvalidArgument ex = new InvalidArgument("KeyStoreName");
                  result.setException(ex);
                  return;
               }
            }
         } else {
            for(final KeystoreName storeName : KeystoreName.values()) {
               output += getCertificate(storeName.toString());
            }
         }
         final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
         final LocalDateTime now = LocalDateTime.now();
         // The file is written before the future is set, so a write failure reaches the caller
         // through the catch instead of a result.
         writeToFile(SPS_LOG_DIR + "sps_cert_" + dtf.format(now), output);

         result.set(output);
         _log.info("Certificate is {}", output);
      } catch (Exception e) {
         _log.error("Failed to list certs", e);
         ExceptionUtil.setFutureException(e, result, RuntimeFault.class);
      }
   }

   /**
    * Starts from the properties loaded from "log4j.properties", changes the requested logger
    * levels and the appender settings, then resets log4j and applies the result. Validation
    * returns early before the reset, so a rejected request leaves the running logging
    * configuration unchanged.
    */
   @Override
   public void updateLogLevels(final LoggingConfiguration[] loggingConfigurations,
         final Integer maxFileSize, final Integer maxBackupIndex, final Future<Void> f) {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("updateLogLevel", _log, Level.INFO,
            "LoggingConfiguration: {}, Max file size: {}, Max backup index: {}",
            new Object[] { loggingConfigurations, maxFileSize, maxBackupIndex })) {
         Properties prop = PropertiesWrapper.getProperties("log4j.properties");

         _log.info("[updateLogLevel] Printing current properties: {}", prop.toString());

         if (loggingConfigurations != null && loggingConfigurations.length != 0) {
            // Tracks the most verbose accepted level; it starts at INFO and is written to the
            // appender threshold after the loop.
            String thresholdLoglevel = "INFO";

            for(final LoggingConfiguration config : loggingConfigurations) {
               if (!componentLogEntries.containsKey(config.getComponent())) {
                  final InvalidArgument ex = new InvalidArgument("component");
                  f.setException(ex);
                  return;
               } else {
                  final String logLevel = config.getLogLevel();
                  // The level is stored before it is validated; an invalid level returns below
                  // before configure runs.
                  prop.setProperty(componentLogEntries.get(config.getComponent()),
                        logLevel);
                  // When DEBUG logging is requested, change the threshold value only if previous level is INFO.
                  _log.info("[updateLogLevel] Now calculating the threshold.");
                  // Only INFO, DEBUG and TRACE are accepted, compared case-sensitively, so "debug"
                  // is rejected.
                  if (!("INFO".equals(logLevel) || "DEBUG".equals(logLevel)
                        || "TRACE".equals(logLevel))) {
                     _log.error("[updateLogLevel] Log level specified is invalid.");
                     final InvalidArgument ex = new InvalidArgument("logLevel");
                     f.setException(ex);
                     return;
                  } else if (!"INFO".equals(logLevel)) {
                     // TRACE always raises the threshold, and DEBUG raises it only from INFO, so
                     // it never lowers TRACE. For example, [pbm TRACE, sms DEBUG] ends at TRACE,
                     // and [sms DEBUG, pbm INFO] ends at DEBUG.
                     if (!("DEBUG".equals(logLevel)
                           && ("DEBUG".equals(thresholdLoglevel) || "TRACE".equals(thresholdLoglevel)))) {
                        _log.info("[updateLogLevel] Updating threshold log level to {}", logLevel);
                        thresholdLoglevel = logLevel;
                     }
                  }
               }
            }
            prop.setProperty(LOG4J_THRESHOLD, thresholdLoglevel);
            // Set threshold for the logs from storage-common lib.
            prop.setProperty(LOG4J_STORAGE_COMMON , thresholdLoglevel);
         } else {
            // With no configurations, five loggers and the threshold go to DEBUG, while the sps,
            // httpclient and vmomi loggers keep their loaded levels.
            prop.setProperty(LOG4J_PBM, "DEBUG");
            prop.setProperty(LOG4J_SMS, "DEBUG");
            prop.setProperty(LOG4J_VSLM, "DEBUG");
            prop.setProperty(LOG4J_STORAGE_COMMON, "DEBUG");
            prop.setProperty(LOG4J_SPBM, "DEBUG");
            prop.setProperty(LOG4J_THRESHOLD, "DEBUG");
         }

         prop.setProperty("log4j.appender.file",
                          "com.vmware.log4j.appender.NonAppendingRollingFileAppender");
         if (maxFileSize != null) {
            prop.setProperty("log4j.appender.file.MaxFileSize",
                  Integer.toString(maxFileSize) + "MB");
         }
         if (maxBackupIndex != null) {
            prop.setProperty("log4j.appender.file.MaxBackupIndex", Integer.toString(maxBackupIndex));
         }
         _log.info("[updateLogLevel] Updating properties of logging with following {}.",
               prop.toString());

         // Resetting first removes the existing appenders and levels, so only the settings in prop
         // apply after configure.
         LogManager.resetConfiguration();
         PropertyConfigurator.configure(prop);

         _log.info("[updateLogLevel] Logging properties updated.");
         f.set();
      } catch (Exception e) {
         _log.error("Failed to update the logging", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   /**
    * Writes a heap dump through the HotSpot diagnostic bean to a timestamped .hprof file under
    * SPS_LOG_DIR and completes the future once dumpHeap returns.
    */
   @Override
   public void generateHprofDump(final Future<Void> f) {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("generateHprofDump", _log, Level.INFO)) {
         final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
         final HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(server,
               "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
         final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
         final LocalDateTime now = LocalDateTime.now();
         // Passing false for live dumps all objects, including unreachable ones, not only live
         // ones; dumpHeap fails if the file already exists, which can happen for two calls in the
         // same second.
         mxBean.dumpHeap(SPS_LOG_DIR + "sps_hprof_" + dtf.format(now) + ".hprof", false);
         f.set();
      } catch (Exception e) {
         _log.error("Failed to dump hprof", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }
}
