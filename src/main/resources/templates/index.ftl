<!DOCTYPE html>
<html>
<head><title>监控</title></head>
<body>
<h1>监控</h1>
<#include "common.ftl">
</body>
</html>
