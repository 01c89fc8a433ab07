/*
 * Registers the Monitor service as a Spring bean; MyBatis-Plus ServiceImpl supplies its CRUD
 * methods by delegating to MonitorMapper.
 */
package cyrelin.example.monitor.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import cyrelin.example.monitor.domain.Monitor;
import cyrelin.example.monitor.mapper.MonitorMapper;
import cyrelin.example.monitor.service.MonitorService;

@Service
public class MonitorServiceImpl extends ServiceImpl<MonitorMapper, Monitor> implements MonitorService {

}
