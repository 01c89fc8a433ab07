/*
 * Registers a Spring bean that implements JobTaskService by inheriting MyBatis-Plus ServiceImpl,
 * adding no logic of its own.
 */
package cyrelin.example.monitor.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.mapper.JobTaskMapper;
import cyrelin.example.monitor.service.JobTaskService;

/**
 * ServiceImpl runs the inherited operations through the JobTaskMapper bean.
 */
@Service
public class JobTaskServiceImpl extends ServiceImpl<JobTaskMapper, JobTask> implements JobTaskService {
}
