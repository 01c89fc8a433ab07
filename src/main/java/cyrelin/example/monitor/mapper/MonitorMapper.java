/*
 * Declares the MyBatis-Plus mapper giving CRUD operations on Monitor records.
 */
package cyrelin.example.monitor.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import cyrelin.example.monitor.domain.Monitor;

public interface MonitorMapper extends BaseMapper<Monitor> {

}
