<meta charset="utf-8">
<link rel="stylesheet" href="/webjars/datatables/css/jquery.dataTables.min.css">
<script src="/webjars/jquery/jquery.min.js"></script>
<script src="/webjars/datatables/js/jquery.dataTables.min.js"></script>
<p><a href="/">首页</a> <a href="/monitor/list">监控</a> <a href="/status/list">报警</a> <a href="/log/list">日志</a>
    <a href="/job/list">任务</a> <a href="/alarm/list">任务报警</a></p>
<script>
    var table;

    // DataTables 服务端模式：排序列以 order（列的 name，否则 data）与 dir 传给控制器
    function dataTable(url, columns, extra) {
        table = $('#list').DataTable({
            serverSide: true, columns: columns, ajax: {
                url: url, type: 'POST', data: function (d) {
                    if (d.order.length) {
                        var column = d.columns[d.order[0].column];
                        d.dir = d.order[0].dir;
                        d.order = column.name || column.data;
                    }
                    $.extend(d, extra);
                }
            }
        });
    }

    // 提交后刷新表格
    function act(url, data) {
        $.post(url, data, function () {
            table.ajax.reload();
        });
    }

    function button(label, call) {
        return '<button type="button" onclick="' + call + '">' + label + '</button> ';
    }

    // 在 #out 中显示结果
    function show(r) {
        $('#out').text(typeof r === 'string' ? r : JSON.stringify(r, null, 2));
    }

    function checkCron(url) {
        $.get(url, {cron: $('[name=cron]').val()}, function (r) {
            show(r.data ? 'cron 正确' : 'cron 错误');
        });
    }

    // 把对象的值填入同名表单项
    function fill(data) {
        for (var k in data) {
            $('[name=' + k + ']').val(data[k]);
        }
    }
</script>
