/*
 * Administers Elasticsearch indices through the IndicesClient taken from the injected config: it
 * creates indices (optionally with a JSON mapping), checks existence, deletes them, logs their
 * details and reads their field mappings. Every public operation except isExist first calls
 * isExist and bails out with a warning when the index is in the wrong state, returning null, false
 * or nothing instead of sending the real request. Each of those operations therefore makes two
 * server round trips. Any IOException from the client is rethrown wrapped in an unchecked
 * RuntimeException, so callers see no checked exceptions.
 */
package com.af.v4.system.common.elasticsearch.utils;

import com.af.v4.system.common.elasticsearch.config.ElasticSearchConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ElasticSearch创建索引的工具包装类
 */
@Component
public class AFElasticSearchIndexUtils {



    private static final Logger LOGGER = LoggerFactory.getLogger(AFElasticSearchIndexUtils.class);
    /**
     * Holds the source of the IndicesClient; each method asks it for the client on every call
     * rather than keeping its own reference.
     */
    private final ElasticSearchConfig config;

    public AFElasticSearchIndexUtils(ElasticSearchConfig config) {
        this.config = config;
    }




    /**
     * 创建索引
     * @param indexName
     * @return
     */
    public CreateIndexResponse add(String indexName) {
        // When the index already exists, the pre-check makes this return null with a warning
        // instead of sending a create request, so callers must handle a null response.
        boolean indexExist = this.isExist(indexName);
        if(indexExist) {
            LOGGER.warn("索引[{}] 已存在，无法创建！",indexName);
            return null;
        }
        IndicesClient indices = config.getIndices();
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(indexName);
        CreateIndexResponse response;
        try{
            // The IOException is wrapped as unchecked so this method needs no throws clause; the
            // success log below only runs when create returns.
            response = indices.create(createIndexRequest,RequestOptions.DEFAULT);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        LOGGER.info("创建ElasticSearch索引[{}] 成功！",indexName);
        return response;
    }

    /**
     * 创建索引 并设置mapping
     * @param indexName
     * @param mapping
     * @return
     */
    public CreateIndexResponse addWithMapping(String indexName,String mapping) {
        boolean indexExist = this.isExist(indexName);
        if(indexExist) {
            LOGGER.warn("索引[{}] 已存在，无法创建！",indexName);
            return null;
        }
        IndicesClient indices = config.getIndices();
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        // The mapping string is sent as JSON, for example {"properties":{"name":{"type":"text"}}},
        // and the server parses it, so malformed JSON fails in create rather than here.
        request.mapping(mapping, XContentType.JSON);
        CreateIndexResponse response;
        try{
            response = indices.create(request,RequestOptions.DEFAULT);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        LOGGER.info("创建ElasticSearch索引[{}] 成功！",indexName);
        LOGGER.info("索引[{}] 的结构为：{}",indexName,mapping);
        return response;
    }

    /**
     * 判断索引是否存在
     * @param indexName
     * @return
     */
    public boolean isExist(String indexName){
        //判断索引是否存在
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        boolean exists;
        try{
            // This is the single existence check that add, addWithMapping, delete, showInfo and
            // getMapping all call before acting.
            exists = indices.exists(request,RequestOptions.DEFAULT);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        return exists;
    }


    /**
     * 删除索引
     * @param indexName
     * @return
     */
    public boolean delete(String indexName){
        // A missing index gives false here, the same value as an unacknowledged delete below, so
        // false alone does not tell the two cases apart.
        boolean exist = this.isExist(indexName);
        if(!exist) {
            LOGGER.warn("索引[{}] 不存在！", indexName);
            return false;
        }
        IndicesClient indices = config.getIndices();
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        AcknowledgedResponse delete;
        try {
            delete = indices.delete(request,RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LOGGER.info("删除索引[{}]成功！",indexName);
        // The success line above is logged before this value is read, so it also appears when the
        // cluster did not acknowledge the delete.
        return delete.isAcknowledged();
    }

    /**
     * 查看索引信息
     * @param indexName
     */
    public void showInfo(String indexName){
        boolean exist = this.isExist(indexName);
        if(!exist) {
            LOGGER.warn("索引[{}] 不存在！", indexName);
            return;
        }
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        GetIndexResponse response;
        try{
            response = indices.get(request, RequestOptions.DEFAULT);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        // The response is keyed by concrete index name, so the loop logs one line for each index
        // the request resolved to.
        for(String index : response.getIndices()){
            LOGGER.info("索引[{}] 的别名为：{}，结构为：{}，设置为：{}", index, response.getAliases().get(index),
                    response.getMappings().get(index).getSourceAsMap(), response.getSettings().get(index));
        }
    }

    /**
     * 根据索引名称获取结构
     * @param indexName
     * @return
     */
    public Map<String,Object> getMapping(String indexName){
        boolean exist = this.isExist(indexName);
        if(!exist) {
            LOGGER.warn("索引[{}] 不存在！", indexName);
            return null;
        }
        IndicesClient indices = config.getIndices();
        GetIndexRequest request = new GetIndexRequest(indexName);
        GetIndexResponse response;
        try{
            response = indices.get(request,RequestOptions.DEFAULT);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        // Mappings are keyed by concrete index name, one entry per index the request matched.
        Map<String, MappingMetadata> mappings = response.getMappings();
        Set<String> keys = mappings.keySet();
        // 只取第一个索引的mapping
        for(String key : keys){
            MappingMetadata mappingMetadata = mappings.get(key);
            Map<String, Object> sourceAsMap = mappingMetadata.getSourceAsMap();
            // Only the "properties" sub-map is returned, so
            // {"properties":{"age":{"type":"integer"}}} yields {"age":{"type":"integer"}}, and a
            // mapping without that key yields null. The return inside the loop keeps just the
            // first key the map's iteration produces.
            return (Map) sourceAsMap.get("properties");
        }

        // Reached only when the response carries no mappings at all.
        return null;
    }

}
