/*
 * Service contract for JobTask records, inheriting MyBatis-Plus IService CRUD and batch
 * operations.
 */
package cyrelin.example.monitor.service;

import com.baomidou.mybatisplus.extension.service.IService;

import cyrelin.example.monitor.domain.JobTask;

public interface JobTaskService extends IService<JobTask> {
}
