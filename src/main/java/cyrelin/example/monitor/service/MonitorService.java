/*
 * Declares the MyBatis-Plus service contract for Monitor records.
 */
package cyrelin.example.monitor.service;

import com.baomidou.mybatisplus.extension.service.IService;

import cyrelin.example.monitor.domain.Monitor;

public interface MonitorService extends IService<Monitor> {

}
