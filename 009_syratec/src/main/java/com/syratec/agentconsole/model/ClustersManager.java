/*
 * Builds cluster data from the store. getClusters keeps one ClusterConversation per topic id, and
 * createCluster parses a "word:weight|word:weight" string into ClusterWord objects. Both methods
 * are static helpers and hold no state.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClustersManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClustersManager.class);

    private ClustersManager() {
    }

    /**
     * username is used only in the log line; the clusters depend on tenantId and autoTopics alone.
     */
    public static Map<Long, ClusterConversation> getClusters(String username, Long tenantId, String autoTopics) {

        LOGGER.debug("GetClusters for Items auto topics[{}] for agent[{}]", autoTopics, username);

        Map<Long, ClusterConversation> mapOfClusters = new HashMap<>();

        SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

        List<ClusterConversation> items = sccDataService.loadDetectedClusters(tenantId, autoTopics);

        for (ClusterConversation item : items) {
            ClusterConversation cluster = mapOfClusters.get(item.getTopicId());

            // The first item for a topic id wins. An item with a null word list is skipped without
            // claiming the key, so a later item for the same topic that has words can still be
            // stored.
            if (cluster == null) {
                if (item.getListOfWords() != null) {
                    mapOfClusters.put(item.getTopicId(), item);
                }
            }

        }

        return mapOfClusters;
    }

    /**
     * Example: "sale:0.8|refund:0.5" gives two words in order. "" splits to one empty entry, which
     * has no colon, so the list comes back empty.
     */
    public static List<ClusterWord> createCluster(String cluster) {
        if (cluster == null) {
            return Collections.emptyList();
        }
        List<ClusterWord> listOfWords = new LinkedList<ClusterWord>();

        try {
            // The pipe is escaped because split takes a regular expression; trailing empty entries
            // are dropped by split.
            String[] lvWords = cluster.split("\\|");
            if (lvWords == null) {
                // maybe only one

                String[] lvClusterItem = cluster.split(":");
                if (lvClusterItem != null && lvClusterItem.length == 2) {

                    ClusterWord lvClusterWord = new ClusterWord(lvClusterItem[0], Float.parseFloat(lvClusterItem[1]));
                    listOfWords.add(lvClusterWord);
                }

                return listOfWords;
            }


            LOGGER.debug("found [{}] words", lvWords.length);
            for (String lvWord : lvWords) {
                String[] lvClusterItem = lvWord.split(":");
                // Entries without exactly one colon, such as "a:b:c", are skipped.
                if (lvClusterItem != null && lvClusterItem.length == 2) {

                    // A weight that is not a number throws out of the loop. The outer catch then
                    // returns the words parsed so far and drops the rest.
                    ClusterWord lvClusterWord = new ClusterWord(lvClusterItem[0], Float.parseFloat(lvClusterItem[1]));
                    listOfWords.add(lvClusterWord);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return listOfWords;


    }
}
