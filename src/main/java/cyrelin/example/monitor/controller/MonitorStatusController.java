/*
 * Serves the status page and the AJAX endpoints behind it. The list endpoint maps DataTables
 * paging, sort and search parameters onto a MyBatis-Plus Page and a query wrapper, runs the paged
 * query, and returns the same DataTable filled with rows and the total count. The other endpoints
 * delete one status row by id, fetch one by id, or delete rows in bulk, each wrapping its outcome
 * in a result object.
 */
package cyrelin.example.monitor.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import cyrelin.example.monitor.domain.MonitorStatus;
import cyrelin.example.monitor.pojo.BaseResult;
import cyrelin.example.monitor.pojo.DataTable;
import cyrelin.example.monitor.pojo.Result;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.service.MonitorStatusService;
import cyrelin.example.monitor.util.SchedulerUtil;

@Controller
@RequestMapping("status")
public class MonitorStatusController {

    final MonitorService monitorService;
    final SchedulerUtil schedulerUtil;
    final MonitorStatusService monitorStatusService;

    public MonitorStatusController(MonitorService monitorService,
                                   SchedulerUtil schedulerUtil,
                                   MonitorStatusService monitorStatusService) {
        this.monitorService = monitorService;
        this.schedulerUtil = schedulerUtil;
        this.monitorStatusService = monitorStatusService;
    }

    @GetMapping("list")
    public ModelAndView list() {
        return new ModelAndView("status/list");
    }

    @PostMapping("list")
    @ResponseBody
    public DataTable<List<MonitorStatus>> list(DataTable dataTable,
                                         @RequestParam("search[value]") String q,
                                         String order, String dir) {
        // Page number and length are taken from the DataTables request, and the pagination
        // interceptor applies them as offset and limit.
        Page<MonitorStatus> page = new Page<>(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<MonitorStatus> queryWrappers = Wrappers.lambdaQuery();

        // only plain column names may reach ORDER BY
        if (StrUtil.isNotEmpty(order) && StrUtil.isNotEmpty(dir) && order.matches("[A-Za-z0-9_]+")) {
            if (dir.equals("asc")) {
                // The camelCase property is converted to a snake_case column name, for example
                // "requestUrl" becomes request_url.
                page.addOrder(OrderItem.asc(StrUtil.toUnderlineCase(order)));
            } else {
                // Any value of dir that is not exactly "asc" gives a descending sort.
                page.addOrder(OrderItem.desc(StrUtil.toUnderlineCase(order)));
            }
        }

        if (StrUtil.isNotBlank(q)) {
            // The search term matches if it occurs in either the request URL or the monitor name,
            // because the two LIKE conditions are joined with OR.
            queryWrappers
                    .like(MonitorStatus::getRequestUrl, q)
                    .or()
                    .like(MonitorStatus::getMonitorName, q);
        }

        // The Page passed in is filled in place with records and the total, so the return value is
        // not needed.
        monitorStatusService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @PostMapping("del")
    @ResponseBody
    public BaseResult del(Integer id) {
        BaseResult result = new BaseResult();
        monitorStatusService.removeById(id);
        return result;
    }

    @PostMapping("get")
    @ResponseBody
    public Result<MonitorStatus> get(Integer id) {
        Result<MonitorStatus> result = new Result<>();
        // When no row has this id, getById yields null, and the result carries null data.
        result.setData(monitorStatusService.getById(id));
        return result;
    }

    @PostMapping("delAll")
    @ResponseBody
    public BaseResult delAll() {
        BaseResult result = new BaseResult();
        // The not-equal-to-0 condition matches every status row except one whose id is 0, so the
        // bulk delete keeps a WHERE clause.
        monitorStatusService.remove(Wrappers.lambdaQuery(MonitorStatus.class)
                .ne(MonitorStatus::getId, 0));
        return result;
    }
}
