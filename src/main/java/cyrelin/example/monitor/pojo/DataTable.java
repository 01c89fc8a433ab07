/*
 * Paging holder for DataTables server-side mode, used for both the request and the reply.
 */
package cyrelin.example.monitor.pojo;

import lombok.Data;

/**
 * DataTables 服务端模式：draw、start、length 由页面传入，draw、data、recordsTotal、recordsFiltered 返回
 */
@Data
public class DataTable<T> {
    private Integer draw;
    private Integer start = 0;
    private Integer length = 10;
    private T data;
    private Long recordsTotal;

    // 查询条件已作用于分页总数，过滤后的总数即为总数
    public Long getRecordsFiltered() {
        return recordsTotal;
    }

    public long getPageNum() {
        // Turns the zero-based row offset into a one-based page by integer division: start 20,
        // length 10 gives 20/10 + 1 = 3.
        return start / length + 1;
    }
}
