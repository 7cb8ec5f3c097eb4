/*
 * Answers replication group queries. The requested entities are checked and collapsed into a set,
 * then handed to a ReplicationGroupTask built with the injected profile processor. Results and
 * failures reach the caller only through the supplied future, not as return values. The profile
 * processor must be set through its setter before a query runs, because each query passes the
 * current value to a new task.
 */
package com.vmware.pbm.replication.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.pbm.task.ReplicationGroupTask;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.MorefFactory;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.vmomi.core.Future;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Implements the ReplicationManager managed object type.
 */
public class ReplicationManagerImpl implements ReplicationManager {

    /**
     * Reference that identifies this managed object; it is built once in the constructor from
     * MOREF_VALUE and returned unchanged by _getRef.
     */
    private ManagedObjectReference _moRef = null;

    static final String MOREF_VALUE = "ReplicationManager";

    private ProfileProcessor profileProcessor;

    /**
     * Each later query reads this field when it creates its task, so it has to be set before
     * queryReplicationGroups is called.
     */
    public void setProfileProcessor(ProfileProcessor profileProcessor) {
       this.profileProcessor = profileProcessor;
    }

    private static final Logger _log = SPSLoggerFactory.getLogger(ReplicationManagerImpl.class);

    /**
     * A null factory fails at once with a NullPointerException from Preconditions, before any
     * reference is created.
     */
    public ReplicationManagerImpl(MorefFactory localMorefFactory) {
        Preconditions.checkNotNull(localMorefFactory, "localMorefFactory");
        _moRef = localMorefFactory.create(ReplicationManager.class, MOREF_VALUE);
    }

    @Override
    public ManagedObjectReference _getRef() {
        return _moRef;
    }

    @Override
    public void queryReplicationGroups(ServerObjectRef[] entities,
            Future<QueryReplicationGroupResult[]> resultsFuture) {
        // The timing counter logs the duration and the entities at INFO; try-with-resources closes
        // it on every exit, including the early return for empty input.
        try (SimpleTimeCounter sTC = new SimpleTimeCounter(
                "queryReplicationGroups", _log, Level.INFO, "Entities: {}", new Object[]{entities})) {
            // A null or zero-length array gets an invalid-argument fault on the future, and no
            // task is created.
            if (entities == null || entities.length == 0) {
                resultsFuture.setException(ExceptionUtil
                        .createInvalidArgumentException("Array must contain at least one entity.",
                                "entities"));
                return;
            }
            // Equal refs collapse here, so each entity is queried once; for example [a, a, b]
            // becomes {a, b}.
            Set<ServerObjectRef> entitySet = Sets.newHashSet(entities);

            ReplicationGroupTask task = new ReplicationGroupTask(profileProcessor, entitySet);
            Set<QueryReplicationGroupResult> replicationResults = task.run();
            resultsFuture.set(replicationResults.toArray(
                    new QueryReplicationGroupResult[replicationResults.size()]));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is reported to the client as InvalidArgument, while any
            // other exception below becomes a PBMFault.
            _log.error("Exception occurred getting QueryReplicationGroupResult", e);
            ExceptionUtil.setFutureException(e, resultsFuture, InvalidArgument.class);
        } catch (Exception e) {
            Exception failure = e;
            // An ExecutionException is replaced by a plain Exception that holds its cause, so the
            // log and the fault carry the worker's problem rather than the executor wrapper.
            if (failure instanceof ExecutionException) {
                failure = new Exception(failure.getCause());
            }
            _log.error("Exception occurred getting QueryReplicationGroupResult", failure);
            ExceptionUtil.setFutureException(failure, resultsFuture, PBMFault.class);
        }
    }

}
