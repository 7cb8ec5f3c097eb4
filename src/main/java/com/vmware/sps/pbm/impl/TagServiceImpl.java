/*
 * Looks up the tags attached to a list of placement hubs and returns them keyed by hub.
 * getMapOfAssociatedTags first reads the vCenter server GUID. When the VAPI_TAGGING_SPBM feature
 * is on, it asks the tagging client in batch; otherwise it asks the query service's TagManager.
 * Either way, tag information is collected into a temporary map keyed by a
 * "urn:vmomi:type:id:guid" string. A final pass rebuilds each hub's key with UriTransformer and
 * copies the matching lists into a map ordered by hub type, then hub id. Request count and
 * duration are recorded on every exit, and the success count is recorded only when the method runs
 * to the end.
 */
package com.vmware.sps.pbm.impl;

import com.google.common.base.Preconditions;
import com.vmware.cis.tagging.BatchTypes;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.tagging.TaggingEntry;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.storage.common.exceptions.CommonException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.prometheus.MetricConstants;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.serviceclient.tag.TagClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import io.prometheus.client.Summary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Tagging service implementation.
 *
 */
public class TagServiceImpl implements TagService {
    private static Logger logger = SPSLoggerFactory.getLogger(TagServiceImpl.class);

    /**
     * Orders hubs by type and then id, so the result map treats two hubs with equal type and id as
     * one key even when they are distinct objects. A null type or id throws NullPointerException
     * here.
     */
    private static final Comparator<PlacementHub> PlacementHubComparator = new Comparator<PlacementHub>() {
        @Override
        public int compare(PlacementHub o1, PlacementHub o2) {
            int result = o1.hubType.compareTo(o2.hubType);
            if (result != 0) {
                return result;
            }
            return o1.hubId.compareTo(o2.hubId);
        }
    };

    /**
     * Used with computeIfAbsent so that each hub key gets its own fresh list the first time it is
     * seen, and later tags for that key append to the same list.
     */
    private static final Function<String, List<TagInformation>> NEW_ARRAYLIST =
        new Function<String, List<TagInformation>>() {
            @Override
            public List<TagInformation> apply(String arg) {
                return new ArrayList<>();
            }
        };

    private final VpxdClientManager vpxdClientManager;
    private final QsClientManager qsClientManager;
    private TagClientManager tagClientManager;

    /**
     * All three client managers are required; a null argument fails at once with a
     * NullPointerException carrying the parameter name.
     */
    public TagServiceImpl(QsClientManager qsClientManager,
            VpxdClientManager vpxdClientManager, TagClientManager tagClientManager) {
        this.qsClientManager =
                Preconditions.checkNotNull(qsClientManager, "qsClientManager");

        this.vpxdClientManager =
                Preconditions.checkNotNull(vpxdClientManager, "vpxdClientManager");
        this.tagClientManager =
                Preconditions.checkNotNull(tagClientManager, "tagClientManager");
    }

    /**
     * Returns a map of placement hubs to associated tag information.
     *
     * A TaggingEntry key has the form "urn:vmomi:hubType:hubId:vcGuid",
     * e.g. TaggingEntry.key = "urn:vmomi:Datastore:datastore-1021:28c6a711-4ac2-4be7-a9b6-7dc6e829b299"
     */
    @Override
    public Map<PlacementHub, TagInformation[]> getMapOfAssociatedTags(List<PlacementHub> hubs) {

        Summary.Timer requestTimer = MetricConstants.total_duration.labels("tagging.getMapOfAssociatedTags").startTimer();

        logger.debug("Hubs to query for tags: {}", hubs);
        // Filled by whichever tagging branch runs, keyed by the hub URI string, and read only by
        // the final loop that builds the result.
        Map<String, List<TagInformation>> tagInfoTempMap = new HashMap<>();
        Map<PlacementHub, TagInformation[]> tagInfoMap = new TreeMap<>(PlacementHubComparator);
        try (SimpleTimeCounter timer = new SimpleTimeCounter("getMapOfAssociatedTags", logger, Level.DEBUG)) {

            // First get the VC Guid from VPXD, to form URI
            String vcGuid = vpxdClientManager.getVcServerGuid();
            // Shared by the query-service branch and the final loop, so both build keys with the
            // same vcGuid and the lookups line up.
            Function<PlacementHub, URI> uriTransformer = new UriTransformer(vcGuid);

            // if TagService with VAPI is enabled
            if (Features.isEnabled("VAPI_TAGGING_SPBM")) {
                // Category ids are resolved to names through this map; a tag whose category id is
                // not in the batch result gets a null category name.
                List <CategoryModel> categoryModels = tagClientManager.getAllCategoriesBatch();
                HashMap<String, String> CategoryMap = new HashMap<>();
                for (CategoryModel cat : categoryModels) {
                    CategoryMap.put(cat.getId(), cat.getName());
                }

                List<DynamicID> hubList = new ArrayList<DynamicID>();
                for (PlacementHub hub : hubs) {
                    DynamicID id = new DynamicID();
                    id.setType(hub.getHubType());
                    // The object id carries the vcGuid suffix so that the id later read back from
                    // the result, prefixed with "urn:vmomi:<type>:", matches the URI built by
                    // uriTransformer.
                    id.setId(hub.getHubId() + ":" + vcGuid);
                    hubList.add(id);
                }
                List<BatchTypes.ObjectToTags> tagObjects = tagClientManager.listAttachedTagsOnObjects(hubList);
                // An empty or null batch result returns the empty map straight away, which also
                // skips the success count.
                if (tagObjects == null || tagObjects.isEmpty()) {
                    logger.debug("No tag entries found for given hubs: {}", hubs);
                    return tagInfoMap;
                }
                for (BatchTypes.ObjectToTags obj : tagObjects) {
                    List<String> tagIds = obj.getTagIds();
                    // One getTags call is made per tagged object, so the number of calls grows
                    // with the number of tagged hubs.
                    List<TagModel> tagModels = tagClientManager.getTags(tagIds);
                    for (TagModel tagModel : tagModels) {
                        // Keyed by the object's own type, as uriTransformer builds the keys of the
                        // final loop.
                        String hubUri = String.format("urn:vmomi:%s:%s", obj.getObjectId().getType(),
                                obj.getObjectId().getId());
                        List<TagInformation> tagList = tagInfoTempMap.computeIfAbsent(hubUri, NEW_ARRAYLIST);
                        tagList.add(new TagInformation(CategoryMap.get(tagModel.getCategoryId()), tagModel.getName()));
                    }
                }
            } else {
                // Hubs whose URI cannot be built come back as null and are dropped here, so they
                // are never queried.
                List<URI> hubUriList = hubs.stream().map(uriTransformer).filter(Objects::nonNull).collect(Collectors.toList());

                // Get TagManager to qeuery for the list of tags
                TagManager tagmgr = qsClientManager.getTagManager();

                // Query map of attached tags
                TaggingEntry[] tagEntries = tagmgr.queryMapOfAttachedTags(hubUriList.toArray(new URI[hubUriList.size()]), null);

                // ArrayUtils.isEmpty is true for both a null and a zero-length array, so either
                // case returns the empty map.
                if (ArrayUtils.isEmpty(tagEntries)) {
                    logger.debug("No tag entries found for given hubs: {}", hubs);
                    return tagInfoMap;
                }

                // Load the TagInfoTemp Map
                for (TaggingEntry entry : tagEntries) {
                    // The entry key is used as the map key unchanged, so it must match the string
                    // form of the URI that UriTransformer builds for the same hub.
                    String hubUri = entry.getKey();
                    List<TagInformation> tagList = tagInfoTempMap.computeIfAbsent(hubUri, NEW_ARRAYLIST);
                    tagList.add(new TagInformation(entry.getParentCategoryName(), entry.getTagName()));
                }
            }

            // add attached tags to tag information list
            for (PlacementHub hub : hubs) {
                // For type Datastore, id datastore-1021 and GUID <guid>, this gives
                // "urn:vmomi:Datastore:datastore-1021:<guid>", the string that is looked up in the
                // temporary map.
                URI hubUri = uriTransformer.apply(hub);
                if (hubUri != null) {
                    List<TagInformation> tagInfoList = tagInfoTempMap.get(hubUri.toString());
                    // Hubs without tags are left out of the result instead of being mapped to an
                    // empty array.
                    if (tagInfoList == null) {
                        logger.trace("tagInfoList is null for hub: {}", hub);
                        continue;
                    }
                    // If the same hub type and id appear twice in hubs, the second put replaces
                    // the first with the same array contents.
                    tagInfoMap.put(hub,
                                   tagInfoList.toArray(new TagInformation[tagInfoList.size()]));
                    logger.trace("PlacementHub: {}, Tag list: {}", hub, tagInfoList);
                }
            }
            logger.debug("tagInfoMap: {}", tagInfoMap);

        } catch (RuntimeException | CommonException e) {
            // Errors while fetching the tags are logged and the map collected so far is returned,
            // without counting the call as a success.
            logger.error("Failed to fetch map of associated tags for hubs: {}, tagInfoMap: {}.",
                          hubs, tagInfoMap, e);
            return tagInfoMap;
        } finally {
            MetricConstants.total_requests.labels("tagging.getMapOfAssociatedTags").inc();
            // The timer is stopped in finally, so the duration is recorded on the early returns
            // and the error path too.
            requestTimer.observeDuration();
        }
        // Only reached when the try block falls through. It is skipped after the early returns
        // inside try, so success_count can be lower than total_requests even though no error
        // occurred.
        MetricConstants.success_count.labels("tagging.getMapOfAssociatedTags").inc();
        return tagInfoMap;
    }

    /**
     * Transforms {@link PlacementHub} directly to {@link URI}.
     */
    private static final class UriTransformer implements Function<PlacementHub, URI> {

        /**
         * The GUID appended as the last URI segment of every hub key.
         */
        private final String vcGuid;

        private UriTransformer(String vcGuid) {
            this.vcGuid = vcGuid;
        }

        @Override
        public URI apply(PlacementHub hub) {
            // Returns null rather than throwing when the formatted string is not a valid URI;
            // every caller skips null results.
            URI uri = null;
            try {
                uri = new URI(
                        String.format(
                                "urn:vmomi:%s:%s:%s",
                                hub.getHubType(),
                                hub.getHubId(),
                                vcGuid));
            } catch (URISyntaxException e) {
                logger.warn("URISyntaxException for {}. Ignoring this hub.", hub);
            }
            return uri;
        }
    }
}
