/*
 * Serves the monitor pages and their JSON endpoints, keeping three stores in step: monitor rows
 * through MonitorService, their status history through MonitorStatusService, and the scheduler
 * jobs through SchedulerUtil. Add, edit, delete and the bulk enable/disable handlers each update
 * the row and then create, remove or fire the matching job, with status 1 meaning scheduled. The
 * test endpoints build and send a live HTTP request from a submitted monitor without saving it.
 * That request can take an optional pre-request whose response body feeds FreeMarker templates as
 * the variable result.
 */
package cyrelin.example.monitor.controller;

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

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import cyrelin.example.monitor.domain.Monitor;
import cyrelin.example.monitor.domain.MonitorStatus;
import cyrelin.example.monitor.pojo.BaseResult;
import cyrelin.example.monitor.pojo.DataTable;
import cyrelin.example.monitor.pojo.Result;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.service.MonitorStatusService;
import cyrelin.example.monitor.util.FreemarkerUtil;
import cyrelin.example.monitor.util.SchedulerUtil;

@Controller
@RequestMapping("monitor")
public class MonitorController {
    final MonitorService monitorService;
    final SchedulerUtil schedulerUtil;
    final MonitorStatusService monitorStatusService;
    final FreemarkerUtil freemarkerUtil;
    Log log = LogFactory.get();

    public MonitorController(MonitorService monitorService, SchedulerUtil schedulerUtil, MonitorStatusService monitorStatusService, FreemarkerUtil freemarkerUtil) {
        this.monitorService = monitorService;
        this.schedulerUtil = schedulerUtil;
        this.monitorStatusService = monitorStatusService;
        this.freemarkerUtil = freemarkerUtil;
    }

    @GetMapping(value = "list")
    public ModelAndView list() {
        return new ModelAndView("monitor/list");
    }

    @PostMapping(value = "list")
    @ResponseBody
    public DataTable<List<Monitor>> list(DataTable dataTable, @RequestParam(value = "search[value]", required = false) String searchValue, String order, String dir) {
        // Page number and size come from the DataTable binding; the page is filled in place by
        // monitorService.page, and its records and total are copied back into the same DataTable.
        Page<Monitor> page = new Page<>(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<Monitor> queryWrappers = Wrappers.lambdaQuery();
        // the order column goes into the SQL as is, so only plain identifiers are accepted
        if (StrUtil.isNotEmpty(order) && StrUtil.isNotEmpty(dir) && order.matches("\\w+")) {
            // Only the exact string asc sorts ascending; any other non-empty dir sorts descending.
            if (dir.equals("asc")) {
                // The camelCase property name becomes a column name, e.g. requestUrl becomes
                // request_url.
                page.addOrder(OrderItem.asc(StrUtil.toUnderlineCase(order)));
            } else {
                page.addOrder(OrderItem.desc(StrUtil.toUnderlineCase(order)));
            }
        }
        if (StrUtil.isNotBlank(searchValue)) {
            // The three LIKE conditions are joined with OR, so a row matches when the search text
            // appears in its URL, name or group.
            queryWrappers.like(Monitor::getRequestUrl,searchValue).or().like(Monitor::getName,searchValue).or().like(Monitor::getMonitorGroup,searchValue);
        }

        monitorService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    /**
     * 校验cron是否正确
     */
    @GetMapping("check/cron")
    @ResponseBody
    public Result<Boolean> checkCron(String cron) {
        Result<Boolean> result = new Result<>();
        // Spring's six-field cron format is checked, with seconds first as in 0 * * * * ?; an
        // unparsable expression gives false rather than an error.
        result.setData(CronExpression.isValidExpression(cron));
        return result;
    }

    @PostMapping(value = "add")
    @ResponseBody
    public BaseResult add(Monitor monitor) {
        // Clearing the id makes save insert a new row; addJob and fireJob below then read the id
        // that save writes back into the entity.
        monitor.setId(null);
        monitor.setUpdateTime(new Date());
        BaseResult result = new BaseResult();
        if (monitorService.save(monitor)) {
            // A monitor with status 1 is scheduled and also fired at once, so its first check does
            // not wait for the cron. The result is returned unchanged whether or not save
            // succeeded.
            if (monitor.getMonitorStatus() == 1) {
                this.schedulerUtil.addJob(monitor);
                this.schedulerUtil.fireJob(monitor.getId(),monitor.getName());
            }
        }
        return result;
    }

    /**
     * Sets the URL and method on a new request, or on the one passed in, by comparing against
     * lowercase head, get and post. For post, a request param type of 1 sends a templated raw body
     * and 2 sends a templated JSON object as form fields. Headers are templated the same way. Each
     * template gets result set to preResponseBody when it is non-blank, else an empty model.
     */
    private HttpRequest builderRequest(HttpRequest request,Monitor monitor,String preResponseBody) {
        if (monitor.getRequestMethod().equals("head")) {
            log.debug("method head");
            if (request == null) {
                request = HttpRequest.head(monitor.getRequestUrl());
            } else {
                request.setUrl(monitor.getRequestUrl());
                request.setMethod(Method.HEAD);
            }
        } else if (monitor.getRequestMethod().equals("get")) {
            log.debug("method get");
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
            if (monitor.getRequestParamType() == 1 && StrUtil.isNotBlank(monitor.getRequestBody())) {
                log.debug("method post body");
                String requestBody = monitor.getRequestBody();
                Template template = freemarkerUtil.getTemplate(requestBody);
                if (StrUtil.isNotBlank(preResponseBody)) {
                    requestBody = template.render(Dict.create().set("result",preResponseBody));
                    log.debug("通过前置任务结果处理后的body：{}",requestBody);
                } else {
                    requestBody = template.render(Dict.create());
                    log.debug("解析post body参数模版");
                }
                request.body(requestBody);
            } else if (monitor.getRequestParamType() == 2 && StrUtil.isNotBlank(monitor.getRequestForm())) {
                log.debug("method post form");
                String requestForm = monitor.getRequestForm();
                Template template = freemarkerUtil.getTemplate(requestForm);
                if (StrUtil.isNotBlank(preResponseBody)) {
                    requestForm = template.render(Dict.create().set("result",preResponseBody));
                    log.debug("通过前置任务结果处理后的form：{}",requestForm);
                } else {
                    requestForm = template.render(Dict.create());
                    log.debug("解析post form参数模版");
                }
                // The rendered form text must be a JSON object, e.g. {"user":"a"} becomes the form
                // field user=a; the true flag is hutool's ignoreError option.
                request.form(JSONUtil.toBean(requestForm,new TypeReference<Map<String, Object>>() {},true));
            }
        }
        if (StrUtil.isNotBlank(monitor.getRequestHeader())) {
            log.debug("添加header参数");
            String requestHeader = monitor.getRequestHeader();
            Template template = freemarkerUtil.getTemplate(requestHeader);
            if (StrUtil.isNotBlank(preResponseBody)) {
                requestHeader = template.render(Dict.create().set("result",preResponseBody));
                log.debug("通过前置任务结果处理后的header：{}",requestHeader);
            } else {
                requestHeader = template.render(Dict.create());
                log.debug("解析header参数模版");
            }
            // Rendered headers are a JSON object of name to value, and the true flag overrides any
            // header already set under the same name.
            request.headerMap(JSONUtil.toBean(requestHeader,new TypeReference<Map<String, String>>() {},true),true);
        }

        // The timeout and maximum redirect count come from the monitor and are applied whichever
        // method was chosen.
        request.keepAlive(true).timeout(monitor.getRequestTimeout()).setMaxRedirectCount(monitor.getRequestRedirect());
        return request;
    }

    @PostMapping("add/show/response")
    @ResponseBody
    public BaseResult addShowResponse(Monitor monitor) {
        return testResponse(monitor,false);
    }

    @PostMapping("add/show/templete/response")
    @ResponseBody
    public BaseResult addShowTempleteResponse(Monitor monitor) {
        return testResponse(monitor,true);
    }

    /**
     * When pre-login is 1 and the pre-monitor exists, that monitor is requested first. Its body
     * becomes preResponseBody for the main request's templates, and the same HttpRequest object is
     * reconfigured for the second call. The main call then overwrites the status and message. Any
     * exception puts its message in the result, and the status keeps whatever was set before the
     * failure.
     */
    private BaseResult testResponse(Monitor monitor, boolean returnTempleteResponse) {
        BaseResult result = new BaseResult();
        try {
            HttpRequest request = null;
            String preResponseBody = null;

            if (monitor.getPreLogin() == 1 && monitor.getPreMonitorId()!=null) {
                Monitor preMonitor = monitorService.getById(monitor.getPreMonitorId());
                if (preMonitor!=null) {
                    request = builderRequest(request,preMonitor,preResponseBody);
                    HttpResponse response = request.execute();
                    preResponseBody = response.body();
                    result.setStatus(response.getStatus());
                    result.setMessage(preResponseBody);
                }
            }

            request = builderRequest(request,monitor,preResponseBody);
            HttpResponse response = request.execute();
            result.setStatus(response.getStatus());

            // A HEAD response carries no body, so a fixed message is returned instead.
            if (monitor.getRequestMethod().equals("head")) {
                result.setMessage("head方式无响应值");
            } else {
                // The template variant renders the saved response template over the raw body; with
                // a blank template it falls back to the raw body.
                if (returnTempleteResponse && StrUtil.isNotBlank(monitor.getResponseTemplete())) {
                    Template template = freemarkerUtil.getTemplate(monitor.getResponseTemplete());
                    result.setMessage(template.render(Dict.create().set("result",response.body())));
                } else {
                    result.setMessage(response.body());
                }
            }

        } catch (Exception e) {
            result.setMessage(e.getMessage());
        }


        return result;
    }

    @PostMapping(value = "del")
    @ResponseBody
    public BaseResult del(Integer id, String name) {
        BaseResult result = new BaseResult();
        // Status history goes first, then the monitor row, then the scheduler job, which is found
        // by id and name.
        this.monitorStatusService.remove(Wrappers.<MonitorStatus>lambdaQuery().eq(MonitorStatus::getMonitorId,id));
        this.monitorService.removeById(id);
        this.schedulerUtil.delJob(id,name);
        return result;
    }

    @PostMapping(value = "get")
    @ResponseBody
    public Result<Monitor> get(Integer id) {
        Result<Monitor> result = new Result<>();
        result.setData(this.monitorService.getById(id));
        return result;
    }

    @PostMapping(value = "edit")
    @ResponseBody
    public BaseResult edit(Monitor monitor) throws SchedulerException {
        // The job is removed before the update. If the update fails, the monitor is left with no
        // job even when its status is 1; a successful update with status 1 re-adds the job and
        // fires it at once.
        this.schedulerUtil.delJob(monitor);
        monitor.setUpdateTime(new Date());
        BaseResult result = new BaseResult();
        if (this.monitorService.updateById(monitor)) {
            if (monitor.getMonitorStatus() == 1) {
                this.schedulerUtil.addJob(monitor);
                this.schedulerUtil.fireJob(monitor.getId(),monitor.getName());
            } else {
                // Disabling a monitor also deletes its status history.
                this.monitorStatusService.remove(Wrappers.<MonitorStatus>lambdaQuery().eq(MonitorStatus::getMonitorId,monitor.getId()));
            }
        }
        return result;
    }

    @PostMapping("edit/show/response")
    @ResponseBody
    public BaseResult editShowResponse(Monitor monitor) throws SchedulerException {
        return testResponse(monitor,false);
    }

    @PostMapping("edit/show/templete/response")
    @ResponseBody
    public BaseResult editShowTempleteResponse(Monitor monitor) throws SchedulerException {
        return testResponse(monitor,true);
    }

    @PostMapping(value = "retry")
    @ResponseBody
    public BaseResult retry(Integer id, String name) {
        BaseResult result = new BaseResult();
        // Runs the job now, outside its cron schedule, found by id and name.
        this.schedulerUtil.fireJob(id,name);
        return result;
    }

    @PostMapping("disableAll")
    @ResponseBody
    public BaseResult disableAll() {
        BaseResult result = new BaseResult();
        // Loads every monitor and saves and unschedules them one row at a time; the status history
        // is kept.
        for(Monitor monitor : monitorService.list()){
            monitor.setMonitorStatus(0);
            this.monitorService.updateById(monitor);
            this.schedulerUtil.delJob(monitor);
        }
        return result;
    }

    @PostMapping("enableAll")
    @ResponseBody
    public BaseResult enableAll() {
        BaseResult result = new BaseResult();

        for(Monitor monitor : monitorService.list()){
            monitor.setMonitorStatus(1);
            this.monitorService.updateById(monitor);
            // Unlike add and edit, the jobs are not fired here, so each monitor's first run waits
            // for its cron time.
            this.schedulerUtil.addJob(monitor);
        }

        return result;
    }
}
