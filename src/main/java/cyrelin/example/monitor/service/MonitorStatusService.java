/*
 * Declares the MyBatis-Plus service contract for MonitorStatus records.
 */
package cyrelin.example.monitor.service;

import com.baomidou.mybatisplus.extension.service.IService;

import cyrelin.example.monitor.domain.MonitorStatus;

public interface MonitorStatusService extends IService<MonitorStatus> {

}
