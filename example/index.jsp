<%@ taglib uri="urn:com.cj.xbean" prefix="x" %><%@ page contentType="text/xml; charset=UTF-8" import="java.util.*" %><%
  // the page's own data: one HashMap a row, kept in request scope as "rows"
  Vector rows = new Vector();
  String[][] people = { { "1", "Ann Smith" }, { "2", "Bob & Co" } };
  for (int i = 0; i < people.length; i++) {
    HashMap row = new HashMap();
    row.put("id", people[i][0]);
    row.put("name", people[i][1]);
    rows.add(row);
  }
  request.setAttribute("rows", rows);
%><x:xbean name="rows">
  <x:getProperty>id</x:getProperty>
  <x:getProperty>name</x:getProperty>
</x:xbean>
