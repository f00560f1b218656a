// Stand-in for an Elasticsearch installation: starts the real Elasticsearch 7.17 node from Maven Central
// in this JVM, on 127.0.0.1 and the port of the setting elasticsearch.port (9200 by default).
package server;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchServer {

    public static Node start(int port) throws Exception {
        // Disk threshold checks are switched off here, unlike a default Elasticsearch node, which
        // stops allocating shards when its disk is nearly full.
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("elasticsearch").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null,
                () -> "stub"), List.of(Netty4Plugin.class), true) {};
        node.start();
        return node;
    }

    public static void main(String[] args) throws Exception {
        Node node = start(Integer.getInteger("elasticsearch.port", 9200));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
