/*
 * Builds one RestHighLevelClient over plain HTTP from elasticsearch.host and elasticsearch.port,
 * which default to localhost and 9200. It hands that client's index API to other beans and shuts
 * the client down in close, so every index call in the context shares one client.
 */
package com.af.v4.system.common.elasticsearch.config;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * ElasticSearch连接配置：按 elasticsearch.host 与 elasticsearch.port 创建客户端，Spring容器关闭时关闭客户端
 */
@Configuration
public class ElasticSearchConfig implements Closeable {

    private final RestHighLevelClient client;

    public ElasticSearchConfig(@Value("${elasticsearch.host:localhost}") String host,
                               @Value("${elasticsearch.port:9200}") int port) {
        // Building the client opens no connection, so a wrong host or port shows up only at the
        // first request.
        this.client = new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, "http")));
    }

    /**
     * 获取索引操作客户端
     * @return
     */
    public IndicesClient getIndices() {
        // Each call returns the index API of the same client, so callers share its connections.
        return client.indices();
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
