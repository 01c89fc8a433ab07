/*
 * MyBatis-Plus mapper for JobTask rows; BaseMapper supplies generic CRUD statements.
 */
package cyrelin.example.monitor.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import cyrelin.example.monitor.domain.JobTask;

public interface JobTaskMapper extends BaseMapper<JobTask> {
}
