/*
 * Serves the log page and the data behind its table. The POST list endpoint turns DataTables
 * paging, sort and search parameters into a MyBatis-Plus Page and a LIKE filter on monitor name.
 * It runs a paged query through the service and writes the rows and total back into the same
 * DataTable object it received. A second POST endpoint deletes the log rows in bulk.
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

import cyrelin.example.monitor.domain.MonitorLog;
import cyrelin.example.monitor.pojo.BaseResult;
import cyrelin.example.monitor.pojo.DataTable;
import cyrelin.example.monitor.service.MonitorLogService;

@Controller
@RequestMapping("log")
public class MonitorLogController {

    final MonitorLogService monitorLogService;

    public MonitorLogController(MonitorLogService monitorLogService) {
        this.monitorLogService = monitorLogService;
    }

    @GetMapping("list")
    public ModelAndView list() {
        return new ModelAndView("log/list");
    }

    @PostMapping("list")
    @ResponseBody
    public DataTable<List<MonitorLog>> list(DataTable dataTable,
                                         @RequestParam("search[value]") String q,
                                         String order, String dir) {
        // The page number and length come from the bound DataTable, so the pagination interceptor
        // turns them into the query's offset and limit.
        Page<MonitorLog> page = new Page<>(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<MonitorLog> queryWrappers = Wrappers.lambdaQuery();

        // only plain column names may reach ORDER BY
        if (StrUtil.isNotEmpty(order) && StrUtil.isNotEmpty(dir) && order.matches("[A-Za-z0-9_]+")) {
            if (dir.equals("asc")) {
                // The client sends a camelCase property, which is turned into a snake_case column,
                // so "monitorName" sorts on monitor_name.
                page.addOrder(OrderItem.asc(StrUtil.toUnderlineCase(order)));
            } else {
                // Any dir other than exactly "asc", including "ASC" or "up", falls through to a
                // descending sort.
                page.addOrder(OrderItem.desc(StrUtil.toUnderlineCase(order)));
            }
        }

        if (StrUtil.isNotBlank(q)) {
            queryWrappers
                    .like(MonitorLog::getMonitorName, q);
        }

        // The returned page is not kept because the call fills this same Page object, whose
        // records and total are read next.
        monitorLogService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    @PostMapping("delAll")
    @ResponseBody
    public BaseResult delAll() {
        BaseResult result = new BaseResult();
        // The ne condition gives the delete a WHERE clause that matches every row whose id is not
        // 0.
        monitorLogService.remove(Wrappers.lambdaQuery(MonitorLog.class)
                .ne(MonitorLog::getId, 0));
        return result;
    }
}
