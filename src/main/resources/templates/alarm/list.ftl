<!DOCTYPE html>
<html>
<head><title>任务报警</title></head>
<body>
<#include "../common.ftl">
<table id="list" class="display">
    <thead><tr><th>ID</th><th>名称</th><th>URL</th><th>环境</th><th>cron</th><th></th></tr></thead>
</table>
<script>
    dataTable('/job/list', [{data: 'id', name: 'id'}, {data: 'name', name: 'name'}, {data: 'url', name: 'url'},
        {data: 'env', name: 'env'}, {data: 'cron', name: 'cron'}, {
            data: null, orderable: false, render: function (d, t, r) {
                return button('重试', 'act(\'/job/retry\', {id: ' + r.id + '})');
            }
        }], {alarmStatus: 1});
</script>
</body>
</html>
