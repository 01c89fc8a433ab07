<!DOCTYPE html>
<html>
<head><title>定时任务</title></head>
<body>
<#include "../common.ftl">
<p><a href="template">新增</a></p>
<table id="list" class="display">
    <thead><tr><th>ID</th><th>名称</th><th>URL</th><th>环境</th><th>cron</th><th>状态</th><th>报警</th><th></th></tr></thead>
</table>
<script>
    // 控制器把排序列原样拼入SQL，所以 name 为表的列名
    dataTable('list', [{data: 'id', name: 'id'}, {data: 'name', name: 'name'}, {data: 'url', name: 'url'},
        {data: 'env', name: 'env'}, {data: 'cron', name: 'cron'}, {data: 'enabled', name: 'enabled'},
        {data: 'alarmStatus', name: 'alarm_status'}, {
            data: null, orderable: false, render: function (d, t, r) {
                return '<a href="template?id=' + r.id + '">编辑</a> ' + button('重试', 'act(\'retry\', {id: ' + r.id + '})')
                    + button('删除', 'act(\'del\', {id: ' + r.id + '})');
            }
        }]);
</script>
</body>
</html>
