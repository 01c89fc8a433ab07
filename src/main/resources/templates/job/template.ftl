<!DOCTYPE html>
<html>
<head><title>定时任务</title></head>
<body>
<#include "../common.ftl">
<form id="form">
    <input type="hidden" name="id">
    名称 <input name="name"> URL <input name="url" size="60"> 环境 <input name="env"><br>
    cron <input name="cron" value="0 0/1 * * * ?">
    <button type="button" onclick="checkCron('check/cron')">检查cron</button>
    <select name="enabled"><option>启用</option><option>禁用</option></select><br>
    <button type="button" onclick="save()">保存</button>
</form>
<pre id="out"></pre>
<script>
    // 有 id 时为编辑
    var id = new URLSearchParams(location.search).get('id');
    if (id) {
        $.post('get', {id: id}, function (r) {
            fill(r.data);
        });
    }

    function save() {
        $.post(id ? 'edit' : 'add', $('#form').serialize(), function () {
            location.href = 'list';
        });
    }
</script>
</body>
</html>
