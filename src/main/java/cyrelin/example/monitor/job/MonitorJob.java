/*
 * Runs one HTTP check for the monitor whose id Quartz passes in the job data. A pre-task monitor
 * can run first, and its response body then feeds the main request's templates. Both steps share
 * one MonitorStatus record: it is loaded or created and reset to alarmStatus 0, and each failure
 * goes through recordAlarm, which sets it to 1. builderRequest turns the monitor's method, body or
 * form, and header templates into a Hutool HttpRequest. At the end the record is written only if
 * it holds an alarm or was stored before, and NotifyJob later reads it.
 */
package cyrelin.example.monitor.job;

import cn.hutool.core.lang.Dict;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.template.Template;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Date;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

import cyrelin.example.monitor.domain.Monitor;
import cyrelin.example.monitor.domain.MonitorStatus;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.service.MonitorStatusService;
import cyrelin.example.monitor.util.FreemarkerUtil;
import cyrelin.example.monitor.util.SchedulerUtil;

@DisallowConcurrentExecution
@Component
public class MonitorJob implements Job {
	final MonitorService monitorService;
	final MonitorStatusService monitorStatusService;
	final FreemarkerUtil freemarkerUtil;
	final SchedulerUtil schedulerUtil;

	Log log = LogFactory.get();

	public MonitorJob(MonitorService monitorService, FreemarkerUtil freemarkerUtil,
	                  SchedulerUtil schedulerUtil, MonitorStatusService monitorStatusService) {
		this.monitorService = monitorService;
		this.freemarkerUtil = freemarkerUtil;
		this.schedulerUtil = schedulerUtil;
		this.monitorStatusService = monitorStatusService;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Object id = context.getJobDetail().getJobDataMap().get("id");
		Monitor monitor = monitorService.getById(id.toString());

		log.debug("准备执行job {}", JSONUtil.toJsonStr(monitor));

		HttpRequest request = null;

		//需要传递给后置任务的body数据
		String preResponseBody = null;

		// getOne with false does not throw when several rows match. An existing row carries its
		// id, alarmTime and sendTime from earlier runs.
		MonitorStatus monitorStatus = monitorStatusService.getOne(Wrappers.lambdaQuery(MonitorStatus.class)
				.eq(MonitorStatus::getMonitorId, monitor.getId()), false);
		// With no row yet, a new unsaved record copies the monitor's name, group, URL, alarm
		// channels and interval. Its null id later picks save over updateById.
		if (monitorStatus == null) {
			//默认为未异常的状态，因为只需要存储异常数据到monitor_status表，正常的状态就不需要存储了
			monitorStatus = new MonitorStatus();
			monitorStatus.setMonitorId(monitor.getId());
			monitorStatus.setMonitorName(monitor.getName());
			monitorStatus.setSendEmail(monitor.getAlarmEmail());
			monitorStatus.setSendDingding(monitor.getAlarmDingding());
			monitorStatus.setMonitorGroup(monitor.getMonitorGroup());
			monitorStatus.setRequestUrl(monitor.getRequestUrl());
			monitorStatus.setAlarmInterval(monitor.getAlarmInterval());
			monitorStatus.setAlarmStatus(0);
		}
		//每次执行都从正常状态开始，上次的异常只有本次再出现异常才保留
		monitorStatus.setAlarmStatus(0);

		//如果有前置任务
		if (monitor.getPreLogin() == 1 && monitor.getPreMonitorId() != null) {
			//执行前置操作，得到结果
			Monitor preMonitor = monitorService.getById(monitor.getPreMonitorId());
			if (preMonitor != null) {
				log.debug("有前置任务 {}", preMonitor.getName());
				request = builderRequest(null, preMonitor, null);
				log.debug("执行前置任务 {}", preMonitor.getName());
				try {
					HttpResponse response = request.execute();
					// The raw pre-task body is kept even when no template check is set, so the
					// main request's templates still get it as "result".
					preResponseBody = response.body();
					//如果设置模板
					if (StrUtil.isNotBlank(preMonitor.getResponseTemplete()) && StrUtil.isNotBlank(preMonitor.getResponseContent())) {
						Template template = freemarkerUtil.getTemplate(preMonitor.getResponseTemplete());
						String templeteResult = template.render(Dict.create().set("result", preResponseBody));
						// The comparison is exact String.equals, so a template that renders "ok"
						// followed by a newline does not match an expected "ok".
						if (!preMonitor.getResponseContent().equals(templeteResult)) {
							String msg = StrUtil.format("前置任务响应处理结果 {} 与预期结果 {} 不一致", templeteResult, preMonitor.getResponseContent());
							recordAlarm(monitorStatus, msg);
						} else {
							log.debug("前置任务 {} 通过", preMonitor.getName());
							monitorStatus.setAlarmStatus(0);
						}
					}

				} catch (Exception e) {
					// Connection and template errors alike raise the alarm, and the alarm status
					// then skips the main check below.
					String msg = StrUtil.format("前置任务 {} 执行失败：{}", preMonitor.getName(), e.getMessage());
					recordAlarm(monitorStatus, msg);
				}
			} else {
				// A pre-task id whose monitor no longer exists counts as an alarm rather than
				// being ignored.
				String msg = StrUtil.format("前置任务 {} 已被删除", monitor.getPreMonitorId());
				recordAlarm(monitorStatus, msg);
			}
		}

		//如果没有异常状态，再进行正常监控
		if (monitorStatus.getAlarmStatus() == 0 || monitor.getPreLogin() == 0) {
			//发起此次请求
			request = builderRequest(request, monitor, preResponseBody);
			// The main check runs only when the pre-task left alarmStatus at 0. When a pre-task
			// ran, builderRequest reused its HttpRequest object, so its state carries over except
			// what is overwritten.
			log.debug("执行 {}", monitor.getName());

			try {
				HttpResponse response = request.execute();
				int status = response.getStatus();
				log.debug("status {}", status);

				if (status == monitor.getResponseStatus()) {
					//回复正常
					monitorStatus.setAlarmStatus(0);

					//响应结果规则匹配
					if (StrUtil.isNotBlank(monitor.getResponseTemplete()) && StrUtil.isNotBlank(monitor.getResponseContent())) {
						// The body is checked only when both a template and the expected content
						// are set. The template receives the body as "result", and its output must
						// equal responseContent.
						Template template = freemarkerUtil.getTemplate(monitor.getResponseTemplete());
						String templeteResult = template.render(Dict.create().set("result", response.body()));
						if (!monitor.getResponseContent().equals(templeteResult)) {
							String msg = StrUtil.format("响应处理结果 {} 与预期结果 {} 不一致", templeteResult, monitor.getResponseContent());
							recordAlarm(monitorStatus, msg);
						} else {
							String msg = StrUtil.format("响应处理结果 {} 与预期结果 {} 一致", templeteResult, monitor.getResponseContent());
							log.debug(msg);
							monitorStatus.setAlarmStatus(0);
						}
					}

				} else {
					//状态码不正确
					String msg = StrUtil.format("响应状态码 {} 与预期状态码 {} 不一致", status, monitor.getResponseStatus());
					recordAlarm(monitorStatus, msg);
				}

			} catch (Exception e) {
				// Timeouts, a mismatched or missing status and template failures land here, and
				// the alarm message is the exception's message, which may be null.
				recordAlarm(monitorStatus, e.getMessage());
			}
		}

		// A recovered row that was stored before is updated to 0 so NotifyJob can announce the
		// recovery. A new alarm is inserted, and a continuing alarm is updated with the latest
		// message. A healthy run with no stored row writes nothing.
		if (monitorStatus.getAlarmStatus() == 0 && monitorStatus.getId() != null) {
			//插入恢复信息
			log.debug("报警恢复");
			monitorStatusService.updateById(monitorStatus);

		} else if (monitorStatus.getAlarmStatus() == 1 && monitorStatus.getId() == null) {
			//插入新的异常信息
			log.debug("存入报警状态");
			monitorStatusService.save(monitorStatus);
		} else if (monitorStatus.getAlarmStatus() == 1) {
			//异常信息更新
			log.debug("更改报警状态");
			monitorStatusService.updateById(monitorStatus);
		}
	}

	/**
	 * When a request is passed in, only its URL and method are replaced; otherwise a new one is
	 * created. The method must be the lowercase string head, get or post, and only post adds a
	 * body or form.
	 */
	private HttpRequest builderRequest(HttpRequest request, Monitor monitor, String preResponseBody) {

		//construct请求类型及路径
		if (monitor.getRequestMethod().equals("head")) {
			log.debug("method head");

			//head类型
			if (request == null) {
				request = HttpRequest.head(monitor.getRequestUrl());
			} else {
				request.setUrl(monitor.getRequestUrl());
				request.setMethod(Method.HEAD);
			}

		} else if (monitor.getRequestMethod().equals("get")) {
			log.debug("method get");
			//get类型
			if (request == null) {
				request = HttpRequest.get(monitor.getRequestUrl());
			} else {
				request.setUrl(monitor.getRequestUrl());
				request.setMethod(Method.GET);
			}

		} else if (monitor.getRequestMethod().equals("post")) {
			if (request == null) {
				request = HttpRequest.post(monitor.getRequestUrl());
			} else {
				request.setUrl(monitor.getRequestUrl());
				request.setMethod(Method.POST);
			}

			// requestParamType 1 sends the rendered template as the raw body, 2 sends it as form
			// fields, and a blank template sends neither.
			if (monitor.getRequestParamType() == 1 && StrUtil.isNotBlank(monitor.getRequestBody())) {
				log.debug("method post body");
				//发送body
				String requestBody;

				String body = monitor.getRequestBody();
				// The stored text is itself the template. Without a pre-task body it renders with
				// an empty model, so there is no result variable.
				Template template = freemarkerUtil.getTemplate(body);
				if (StrUtil.isNotBlank(preResponseBody)) {
					//解析预设参数，解析主要是为了把前置任务处理后的结果的传递
					requestBody = template.render(Dict.create().set("result", preResponseBody));
					log.debug("通过前置任务结果处理后的body：{}", requestBody);
				} else {
					requestBody = template.render(Dict.create());
					log.debug("解析post body参数模版");
				}
				request.body(requestBody);

			} else if (monitor.getRequestParamType() == 2 && StrUtil.isNotBlank(monitor.getRequestForm())) {
				log.debug("method post form");
				//发送form
				String requestForm;

				String form = monitor.getRequestForm();
				Template template = freemarkerUtil.getTemplate(form);
				if (StrUtil.isNotBlank(preResponseBody)) {
					//解析预设参数，解析主要是为了把前置任务处理后的结果的传递
					requestForm = template.render(Dict.create().set("result", preResponseBody));
					log.debug("通过前置任务结果处理后的form：{}", requestForm);
				} else {
					requestForm = template.render(Dict.create());
					log.debug("解析post form参数模版");
				}
				// The rendered form must be a JSON object and is parsed with errors ignored. For
				// example, {"user":"a","pwd":"b"} becomes two form fields.
				request.form(JSONUtil.toBean(requestForm, new TypeReference<Map<String, Object>>() {
				}, true));
			}
		}

		//增加头，支持模板解析
		if (StrUtil.isNotBlank(monitor.getRequestHeader())) {
			log.debug("添加header参数");
			String header = monitor.getRequestHeader();
			// Headers render the same way for every method into a JSON object. Its entries replace
			// same-named headers because headerMap gets override true, and then keep-alive,
			// timeout and redirect limit are applied.
			Template template = freemarkerUtil.getTemplate(header);
			if (StrUtil.isNotBlank(preResponseBody)) {
				//解析预设参数，解析主要是为了把前置任务处理后的结果的传递
				header = template.render(Dict.create().set("result", preResponseBody));
				log.debug("通过前置任务结果处理后的header：{}", header);
			} else {
				header = template.render(Dict.create());
				log.debug("解析header参数模版");
			}
			request.headerMap(JSONUtil.toBean(header, new TypeReference<Map<String, String>>() {
			}, true), true);
		}

		//请求属性设置
		request.keepAlive(true)
				.timeout(monitor.getRequestTimeout())
				.setMaxRedirectCount(monitor.getRequestRedirect());

		return request;
	}

	/**
	 * alarmTime is set only when empty, so a stored row keeps the time of its first failure across
	 * runs. alarmMsg is replaced each time, so when one run fails more than once the last message
	 * wins.
	 */
	private void recordAlarm(MonitorStatus monitorStatus, String alarmMsg) {
		//保存第一次出现异常的时间
		if (monitorStatus.getAlarmTime() == null) {
			monitorStatus.setAlarmTime(new Date());
		}
		monitorStatus.setAlarmMsg(alarmMsg);
		monitorStatus.setAlarmStatus(1);//异常的时候再更新状态，时刻保持异常状态
		log.debug("发生异常 {}", monitorStatus.getAlarmMsg());
	}

}
