/*
 * Row of monitor_log mapped by MyBatis-Plus: one alarm or recovery message for a monitor, with the
 * time it was written.
 */
package cyrelin.example.monitor.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * 报警与恢复日志，表 monitor_log
 */
@Data
public class MonitorLog {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer monitorId;
    private String monitorName;
    private String monitorGroup;
    private String msg;
    private Date insertTime;
}
