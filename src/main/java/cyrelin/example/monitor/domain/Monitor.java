/*
 * Row of the monitor table mapped by MyBatis-Plus, describing one HTTP check: the request to send,
 * the status and template-processed response it expects, an optional pre-login monitor whose
 * response feeds the request, its cron, and where alarms go.
 */
package cyrelin.example.monitor.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * 监控项，表 monitor
 */
@Data
public class Monitor {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String name;
    private String monitorGroup;
    private String requestUrl;
    // head / get / post
    private String requestMethod;
    // 1 body / 2 form
    private Integer requestParamType;
    private String requestBody;
    private String requestForm;
    private String requestHeader;
    private Integer requestTimeout;
    private Integer requestRedirect;
    private Integer responseStatus;
    private String responseTemplete;
    private String responseContent;
    private Integer preLogin;
    private Integer preMonitorId;
    private String cron;
    /**
     * The tests treat 1 as enabled and scheduled, 0 as disabled.
     */
    private Integer monitorStatus;
    private String alarmEmail;
    private Integer alarmDingding;
    private Integer alarmInterval;
    private Date updateTime;
}
