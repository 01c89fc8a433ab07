/*
 * Row of monitor_status mapped by MyBatis-Plus: the open alarm of one monitor, with copies of its
 * name, group, URL and alarm targets, the alarm message, when it was raised and when it was last
 * sent.
 */
package cyrelin.example.monitor.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * 监控的报警状态，表 monitor_status
 */
@Data
public class MonitorStatus {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer monitorId;
    private String monitorName;
    private String monitorGroup;
    private String requestUrl;
    private String sendEmail;
    private Integer sendDingding;
    private Integer alarmInterval;
    private Integer alarmStatus;
    private String alarmMsg;
    private Date alarmTime;
    private Date sendTime;
}
