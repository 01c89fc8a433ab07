/*
 * Walks every stored MonitorStatus row and, for monitors whose check is not running now, turns
 * alarms into notices and recovered rows into a final notice plus deletion. An alarm is announced
 * the first time it is seen and is repeated only after more than alarmInterval minutes. Each
 * alarming row then gets a retry scheduled through SchedulerUtil. sendNotice writes the same facts
 * for the sendDingding channel and for email, including how many rows remain in the table, so a
 * recovered row is deleted before its notice. MonitorLog rows record the first alarm and each
 * recovery, not the repeats.
 */
package cyrelin.example.monitor.job;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

import cyrelin.example.monitor.domain.MonitorLog;
import cyrelin.example.monitor.domain.MonitorStatus;
import cyrelin.example.monitor.service.MonitorLogService;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.service.MonitorStatusService;
import cyrelin.example.monitor.util.FreemarkerUtil;
import cyrelin.example.monitor.util.SchedulerUtil;
import cyrelin.example.monitor.util.SendDingDingUtil;
import cyrelin.example.monitor.util.SendMailUtil;

@DisallowConcurrentExecution
@Component
public class NotifyJob implements Job {
	final MonitorService monitorService;
	final MonitorStatusService monitorStatusService;
	final MonitorLogService monitorLogService;
	final FreemarkerUtil freemarkerUtil;
	final SchedulerUtil schedulerUtil;
	final SendMailUtil sendMailUtil;
	final SendDingDingUtil sendDingDingUtil;

	Log log = LogFactory.get();

	public NotifyJob(MonitorService monitorService, FreemarkerUtil freemarkerUtil,
	                 SchedulerUtil schedulerUtil, MonitorStatusService monitorStatusService,
	                 SendMailUtil sendMailUtil, SendDingDingUtil sendDingDingUtil,
	                 MonitorLogService monitorLogService) {
		this.monitorService = monitorService;
		this.freemarkerUtil = freemarkerUtil;
		this.schedulerUtil = schedulerUtil;
		this.monitorStatusService = monitorStatusService;
		this.sendMailUtil = sendMailUtil;
		this.sendDingDingUtil = sendDingDingUtil;
		this.monitorLogService = monitorLogService;
	}

	@Override
	public synchronized void execute(JobExecutionContext context) throws JobExecutionException {

		//遍历检测程序得到的异常，进行处理
		for (MonitorStatus monitorStatus : monitorStatusService.list()) {
			//如果正在执行，判断结果没有指导意义
			if (!schedulerUtil.isRunning(monitorStatus.getMonitorId())) {
				// Any status other than 1 is handled as a recovery. Every alarming row, whether or
				// not a notice goes out, ends with schedulerUtil.retryJob for its monitor.
				if (monitorStatus.getAlarmStatus() == 1) {
					//此项监控没有正在执行
					//判断是否到报警间隔时长
					if (monitorStatus.getSendTime() == null) {
						//第一次发生异常，直接发送信息
						sendNotice(monitorStatus);
						//更新发送时间
						monitorStatus.setSendTime(new Date());
						// Storing sendTime right after the first notice sends later runs into the
						// interval branch instead of announcing again.
						monitorStatusService.updateById(monitorStatus);

						log.debug("存入报警日志");
						//保存报警日志
						MonitorLog monitorLog = new MonitorLog();
						monitorLog.setMonitorId(monitorStatus.getMonitorId());
						monitorLog.setMonitorName(monitorStatus.getMonitorName());
						monitorLog.setMonitorGroup(monitorStatus.getMonitorGroup());
						monitorLog.setMsg(monitorStatus.getAlarmMsg());
						// The log time is alarmTime, when the failure was first seen, not when the
						// notice went out.
						monitorLog.setInsertTime(monitorStatus.getAlarmTime());
						monitorLogService.save(monitorLog);

					} else if (DateUtil.between(new Date(), monitorStatus.getSendTime(), DateUnit.MINUTE, true) > monitorStatus.getAlarmInterval()) {
						//最后一次报警信息已经上发时间超过 X分钟
						//重新发送信息
						sendNotice(monitorStatus);
						//更新发送时间
						monitorStatus.setSendTime(new Date());
						// This is reached only when the whole minutes since sendTime exceed
						// alarmInterval. With an interval of 10 and sendTime 10:00, a run at
						// 10:10:59 gives 10 and waits, while 10:11 gives 11 and resends. Repeats
						// write no MonitorLog.
						monitorStatusService.updateById(monitorStatus);
					} else {
						log.debug("上次发送报警通知时间 {}，距离当前没有超过 {} 分，不进行报警，异常内容：{}",
								DateUtil.date(monitorStatus.getSendTime()), monitorStatus.getAlarmInterval(), monitorStatus.getAlarmMsg());
					}
					//安排重试检测
					schedulerUtil.retryJob(monitorStatus.getMonitorId(), monitorStatus.getMonitorName());

				} else {
					//如果是恢复状态
					//先删除此次的监控状态，使剩余异常数量不包含它
					monitorStatusService.removeById(monitorStatus.getId());
					//再发送恢复通知
					sendNotice(monitorStatus);

					log.debug("存入恢复日志");
					//保存恢复日志
					MonitorLog monitorLog = new MonitorLog();
					monitorLog.setMonitorId(monitorStatus.getMonitorId());
					monitorLog.setMonitorName(monitorStatus.getMonitorName());
					monitorLog.setMonitorGroup(monitorStatus.getMonitorGroup());
					monitorLog.setMsg("报警恢复");
					// Unlike the alarm log, a recovery log is stamped with the time this job
					// handled it.
					monitorLog.setInsertTime(new Date());
					monitorLogService.save(monitorLog);
				}
			} else {
				log.debug("任务 {} 正在进行中", monitorStatus.getMonitorName());
			}

		}
	}

	/**
	 * alarmStatus 0 gives a recovery text with the current time as recovery time, and any other
	 * value gives an alarm text with the latest message. Both texts keep the first alarm time.
	 */
	private synchronized void sendNotice(MonitorStatus monitorStatus) {
		//发送信息

		//取报警时间
		String alarmTime = DateUtil.date(monitorStatus.getAlarmTime()).toString(DatePattern.NORM_DATETIME_FORMAT);
		// remainingAlarms counts every row still in the table, which includes the row being
		// announced when it is an alarm. For example, two rows with one recovering give 1, because
		// execute deletes the recovering row first.
		String okTime = DateUtil.now();
		//剩余异常的数量
		long remainingAlarms = monitorStatusService.count();

		// The sendDingding channel is used only when the flag is exactly 1.
		if (monitorStatus.getSendDingding() == 1) {
			//发送到钉钉群
			List<String> msg = new ArrayList<>();
			if (monitorStatus.getAlarmStatus() == 0) {
				//报警恢复
				msg.add(StrUtil.format("恢复报警 {}", monitorStatus.getMonitorGroup()));
				msg.add(StrUtil.format("{}", monitorStatus.getMonitorName()));
				msg.add(StrUtil.format("{}", monitorStatus.getRequestUrl()));
				msg.add(StrUtil.format("报警时间 {}", alarmTime));
				msg.add(StrUtil.format("恢复时间 {}", okTime));
				msg.add(StrUtil.format("剩余异常 {} 个", remainingAlarms));

			} else {
				//报警信息
				msg.add(StrUtil.format("发生报警 {}", monitorStatus.getMonitorGroup()));
				msg.add(StrUtil.format("{}", monitorStatus.getMonitorName()));
				msg.add(StrUtil.format("{}", monitorStatus.getRequestUrl()));
				msg.add(StrUtil.format("报警时间 {}", alarmTime));
				msg.add(StrUtil.format("报警内容 {}", monitorStatus.getAlarmMsg()));
				msg.add(StrUtil.format("剩余异常 {} 个", remainingAlarms));
			}
			sendDingDingUtil.send(msg);
		}

		if (StrUtil.isNotBlank(monitorStatus.getSendEmail())) {
			//发送到邮件
			//获取接收邮件组
			List<String> mailTo = new ArrayList<>();
			// The split on commas does not trim, so a space after a comma stays at the start of
			// the next address.
			String[] split = monitorStatus.getSendEmail().split(",");
			for (String mail : split) {
				mailTo.add(mail);
			}

			List<String> content = new ArrayList<>();
			String title;

			if (monitorStatus.getAlarmStatus() == 0) {
				//报警恢复
				title = StrUtil.format("恢复报警：{} {}", monitorStatus.getMonitorGroup(), monitorStatus.getMonitorName());
				content.add(StrUtil.format("{}", monitorStatus.getMonitorName()));
				content.add(StrUtil.format("{}", monitorStatus.getRequestUrl()));
				content.add(StrUtil.format("报警时间 {}", alarmTime));
				content.add(StrUtil.format("恢复时间 {}", okTime));
				content.add(StrUtil.format("剩余异常 {} 个", remainingAlarms));
			} else {
				//报警信息
				title = StrUtil.format("发生报警：{} {}", monitorStatus.getMonitorGroup(), monitorStatus.getMonitorName());
				content.add(StrUtil.format("{}", monitorStatus.getMonitorName()));
				content.add(StrUtil.format("{}", monitorStatus.getRequestUrl()));
				content.add(StrUtil.format("报警时间 {}", alarmTime));
				content.add(StrUtil.format("报警内容 {}", monitorStatus.getAlarmMsg()));
				content.add(StrUtil.format("剩余异常 {} 个", remainingAlarms));
			}
			sendMailUtil.sendMail(mailTo, title, content, true);
		}

	}

}
