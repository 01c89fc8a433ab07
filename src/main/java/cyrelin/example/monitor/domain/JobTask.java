/*
 * Row of job_task mapped by MyBatis-Plus: a URL requested on a cron schedule, whose last outcome
 * JobTaskJob stores in alarmStatus (0 or 1).
 */
package cyrelin.example.monitor.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * 定时请求任务，表 job_task
 */
@Data
public class JobTask {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String name;
    private String url;
    private String env;
    private String cron;
    // 启用 / 禁用
    private String enabled;
    private Integer alarmStatus;
}
