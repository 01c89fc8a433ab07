/*
 * Declares the MyBatis-Plus service contract for MonitorLog records.
 */
package cyrelin.example.monitor.service;

import com.baomidou.mybatisplus.extension.service.IService;

import cyrelin.example.monitor.domain.MonitorLog;

public interface MonitorLogService extends IService<MonitorLog> {

}
