/*
 * Posts a list of lines, joined by newlines, as one text message to the configured robot webhook.
 */
package cyrelin.example.monitor.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 发送文本消息到钉钉群机器人，webhook 地址为配置项 dingding.webhook
 */
@Component
public class SendDingDingUtil {
    Log log = LogFactory.get();

    @Value("${dingding.webhook}")
    String webhook;

    public void send(List<String> lines) {
        // The body has the shape {"msgtype":"text","text":{"content":...}}.
        JSONObject message = new JSONObject()
                .set("msgtype", "text")
                .set("text", new JSONObject().set("content", CollUtil.join(lines, "\n")));
        // Send failures are logged and not thrown, so the caller carries on; the webhook's reply
        // body is logged at debug.
        try {
            log.debug("钉钉返回 {}", HttpRequest.post(webhook).body(message.toString()).execute().body());
        } catch (Exception e) {
            log.error(e);
        }
    }
}
