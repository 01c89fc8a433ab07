/*
 * Declares the MyBatis-Plus mapper giving CRUD operations on MonitorLog records.
 */
package cyrelin.example.monitor.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import cyrelin.example.monitor.domain.MonitorLog;

public interface MonitorLogMapper extends BaseMapper<MonitorLog> {

}
