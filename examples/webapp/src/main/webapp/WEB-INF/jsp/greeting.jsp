<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<p>count: ${count}</p>
<p>args: ${args}</p>
<p>errors: ${errors}</p>
<p>greeted: ${param.greeted}</p>
<p>start time: ${startTime}</p>
<form method="post" action="${pageContext.request.contextPath}/greet/save">
  name: <input name="name" value="${name}">
  message: <input name="message" value="${message}">
  <input type="submit">
</form>
</body>
</html>
