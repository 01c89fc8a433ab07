/*
 * Registers the MonitorLog service as a Spring bean; MyBatis-Plus ServiceImpl supplies its CRUD
 * methods by delegating to MonitorLogMapper.
 */
package cyrelin.example.monitor.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import cyrelin.example.monitor.domain.MonitorLog;
import cyrelin.example.monitor.mapper.MonitorLogMapper;
import cyrelin.example.monitor.service.MonitorLogService;

@Service
public class MonitorLogServiceImpl extends ServiceImpl<MonitorLogMapper, MonitorLog> implements MonitorLogService {

}
