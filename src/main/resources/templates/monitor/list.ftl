<!DOCTYPE html>
<html>
<head><title>监控列表</title></head>
<body>
<#include "../common.ftl">
<p>
    <button type="button" onclick="edit()">新增</button>
    <button type="button" onclick="act('enableAll')">全部启用</button>
    <button type="button" onclick="act('disableAll')">全部停用</button>
</p>
<table id="list" class="display">
    <thead><tr><th>ID</th><th>名称</th><th>分组</th><th>URL</th><th>cron</th><th>启用</th><th></th></tr></thead>
</table>
<form id="form" hidden>
    <h3 id="title"></h3>
    <input type="hidden" name="id">
    名称 <input name="name"> 分组 <input name="monitorGroup"> URL <input name="requestUrl" size="60"><br>
    方法 <select name="requestMethod"><option>get</option><option>head</option><option>post</option></select>
    参数类型 <select name="requestParamType"><option value="1">body</option><option value="2">form</option></select><br>
    body <textarea name="requestBody"></textarea>
    form JSON <textarea name="requestForm"></textarea>
    header JSON <textarea name="requestHeader"></textarea><br>
    超时(毫秒) <input name="requestTimeout" value="5000">
    重定向次数 <input name="requestRedirect" value="0">
    预期状态码 <input name="responseStatus" value="200"><br>
    响应模板 <textarea name="responseTemplete"></textarea> 预期结果 <input name="responseContent"><br>
    前置登录 <select name="preLogin"><option value="0">否</option><option value="1">是</option></select>
    前置监控ID <input name="preMonitorId"><br>
    cron <input name="cron" value="0 0/1 * * * ?">
    <button type="button" onclick="checkCron('check/cron')">检查cron</button>
    启用 <select name="monitorStatus"><option value="1">是</option><option value="0">否</option></select><br>
    报警邮箱 <input name="alarmEmail">
    钉钉 <select name="alarmDingding"><option value="0">否</option><option value="1">是</option></select>
    报警间隔(分钟) <input name="alarmInterval" value="10"><br>
    <button type="button" onclick="save()">保存</button>
    <button type="button" onclick="test('show/response')">测试响应</button>
    <button type="button" onclick="test('show/templete/response')">测试模板响应</button>
</form>
<pre id="out"></pre>
<script>
    dataTable('list', [{data: 'id'}, {data: 'name'}, {data: 'monitorGroup'}, {data: 'requestUrl'}, {data: 'cron'},
        {data: 'monitorStatus'}, {
            data: null, orderable: false, render: function (d, t, r) {
                return button('编辑', 'edit(' + r.id + ')') + button('重试', 'act(\'retry\', {id: ' + r.id + '})')
                    + button('删除', 'act(\'del\', {id: ' + r.id + '})');
            }
        }]);

    // 新增时 id 为空，编辑时 id 为监控的 id
    function mode() {
        return $('[name=id]').val() ? 'edit' : 'add';
    }

    function edit(id) {
        $('#form')[0].reset();
        $('[name=id]').val('');
        $('#form').show();
        $('#title').text(id ? '编辑' : '新增');
        if (id) {
            $.post('get', {id: id}, function (r) {
                fill(r.data);
            });
        }
    }

    function save() {
        $.post(mode(), $('#form').serialize(), function () {
            $('#form').hide();
            table.ajax.reload();
        });
    }

    function test(url) {
        $.post(mode() + '/' + url, $('#form').serialize(), show);
    }
</script>
</body>
</html>
