/*
 * Runs the index utilities against a real Elasticsearch node started in this JVM on a free port,
 * with one Spring context shared by all tests. The port is picked first, then the node is started,
 * then the port is published as a system property before the context is built, so the config's
 * port placeholder resolves to it. Each test uses its own index names because indices stay in the
 * node between tests and test order is not fixed.
 */
package com.af.v4.system.common.elasticsearch;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.elasticsearch.config.ElasticSearchConfig;
import com.af.v4.system.common.elasticsearch.utils.AFElasticSearchIndexUtils;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Map;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.node.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import server.ElasticsearchServer;

class AFElasticSearchIndexUtilsTest {

    static final String MAPPING = "{\"properties\":{\"title\":{\"type\":\"text\"}}}";
    static Node node;
    static AnnotationConfigApplicationContext context;
    static AFElasticSearchIndexUtils utils;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port, which is read and then released for the
        // node to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        node = ElasticsearchServer.start(port);
        // Must run before the context is created: Spring reads system properties when resolving
        // placeholders, so this replaces the 9200 default.
        System.setProperty("elasticsearch.port", String.valueOf(port));
        context = new AnnotationConfigApplicationContext(ElasticSearchConfig.class, AFElasticSearchIndexUtils.class);
        utils = context.getBean(AFElasticSearchIndexUtils.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The context is closed first so the client, which the config closes, shuts down before
        // the node it talks to.
        context.close();
        node.close();
    }

    @Test
    void addCreatesOnceThenReturnsNull() {
        assertTrue(utils.add("add_test").isAcknowledged());
        assertNull(utils.add("add_test"));
    }

    @Test
    void addWithMappingCreatesMappedIndex() {
        assertTrue(utils.addWithMapping("mapped_test", MAPPING).isAcknowledged());
    }

    @Test
    void malformedMappingIsRefused() {
        // Text that is not valid JSON is refused by the server with an error status, which reaches
        // the caller as this exception.
        assertThrows(ElasticsearchStatusException.class, () -> utils.addWithMapping("bad_test", "{properties"));
    }

    @Test
    void isExistFollowsTheServer() {
        assertFalse(utils.isExist("exist_test"));
        utils.add("exist_test");
        assertTrue(utils.isExist("exist_test"));
    }

    @Test
    void deleteRemovesAnIndexAndReturnsFalseWhenAbsent() {
        utils.add("delete_test");
        assertTrue(utils.delete("delete_test"));
        assertFalse(utils.isExist("delete_test"));
        assertFalse(utils.delete("delete_test"));
    }

    @Test
    void getMappingReturnsFieldsOrNull() {
        utils.addWithMapping("fields_test", MAPPING);
        // The result is keyed by field name, with each field's definition as a nested map.
        assertEquals(Map.of("type", "text"), utils.getMapping("fields_test").get("title"));
        utils.add("plain_test");
        // An index made without a mapping has no fields, and the test expects null then.
        assertNull(utils.getMapping("plain_test"));
    }

    @Test
    void showInfoLogsMappingAndSettings() {
        utils.addWithMapping("info_test", MAPPING);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The test expects showInfo to print on System.err, so the stream is swapped for a buffer
        // with autoflush and restored in finally even if showInfo throws.
        System.setErr(new PrintStream(log, true));
        try {
            utils.showInfo("info_test");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("title"));
        // number_of_shards comes from the index settings, so this checks that settings are printed
        // as well as the mapping.
        assertTrue(log.toString().contains("number_of_shards"));
    }
}
