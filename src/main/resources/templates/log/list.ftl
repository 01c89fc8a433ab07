<!DOCTYPE html>
<html>
<head><title>报警日志</title></head>
<body>
<#include "../common.ftl">
<p><button type="button" onclick="act('delAll')">全部删除</button></p>
<table id="list" class="display">
    <thead><tr><th>监控</th><th>分组</th><th>内容</th><th>时间</th></tr></thead>
</table>
<script>
    dataTable('list', [{data: 'monitorName'}, {data: 'monitorGroup'}, {data: 'msg'}, {data: 'insertTime'}]);
</script>
</body>
</html>
