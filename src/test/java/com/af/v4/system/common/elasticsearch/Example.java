/*
 * Command-line driver that builds the same Spring context as the tests, runs the one index task
 * named by args[0] on the index named in args[1], prints the result and then closes the context,
 * which closes the client.
 */
package com.af.v4.system.common.elasticsearch;

import com.af.v4.system.common.elasticsearch.config.ElasticSearchConfig;
import com.af.v4.system.common.elasticsearch.utils.AFElasticSearchIndexUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：按命令行参数调用一个任务并打印其返回值，用法见 README
 */
public class Example {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(ElasticSearchConfig.class, AFElasticSearchIndexUtils.class)) {
            AFElasticSearchIndexUtils utils = context.getBean(AFElasticSearchIndexUtils.class);
            // Too few arguments end in ArrayIndexOutOfBoundsException; only addWithMapping reads
            // args[2], the mapping JSON.
            Object result = switch (args[0]) {
                case "add" -> utils.add(args[1]);
                case "addWithMapping" -> utils.addWithMapping(args[1], args[2]);
                case "isExist" -> utils.isExist(args[1]);
                case "delete" -> utils.delete(args[1]);
                // showInfo returns nothing, so this case yields fixed text for the print below.
                case "showInfo" -> { utils.showInfo(args[1]); yield "完成"; }
                case "getMapping" -> utils.getMapping(args[1]);
                default -> throw new IllegalArgumentException("未知任务：" + args[0]);
            };
            System.out.println(result);
        }
    }
}
