/*
 * Declares the MyBatis-Plus mapper giving CRUD operations on MonitorStatus records.
 */
package cyrelin.example.monitor.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import cyrelin.example.monitor.domain.MonitorStatus;

public interface MonitorStatusMapper extends BaseMapper<MonitorStatus> {

}
