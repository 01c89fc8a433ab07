<!DOCTYPE html>
<html>
<head><title>监控报警</title></head>
<body>
<#include "../common.ftl">
<p><button type="button" onclick="act('delAll')">全部删除</button></p>
<table id="list" class="display">
    <thead><tr><th>监控</th><th>分组</th><th>URL</th><th>报警内容</th><th>报警时间</th><th>发送时间</th><th></th></tr></thead>
</table>
<pre id="out"></pre>
<script>
    dataTable('list', [{data: 'monitorName'}, {data: 'monitorGroup'}, {data: 'requestUrl'}, {data: 'alarmMsg'},
        {data: 'alarmTime'}, {data: 'sendTime'}, {
            data: null, orderable: false, render: function (d, t, r) {
                return button('查看', '$.post(\'get\', {id: ' + r.id + '}, show)') + button('删除', 'act(\'del\', {id: ' + r.id + '})');
            }
        }]);
</script>
</body>
</html>
