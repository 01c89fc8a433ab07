/*
 * Registers the MonitorStatus service as a Spring bean; MyBatis-Plus ServiceImpl supplies its CRUD
 * methods by delegating to the MonitorStatusMapper.
 */
package cyrelin.example.monitor.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import cyrelin.example.monitor.domain.MonitorStatus;
import cyrelin.example.monitor.mapper.MonitorStatusMapper;
import cyrelin.example.monitor.service.MonitorStatusService;

@Service
public class MonitorStatusServiceImpl extends ServiceImpl<MonitorStatusMapper, MonitorStatus> implements MonitorStatusService {

}
