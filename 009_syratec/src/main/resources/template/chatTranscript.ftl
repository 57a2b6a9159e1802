<#ftl output_format="HTML">
<#-- Chat transcript mail body; the data model is CustomerChatTranscriptInfo. Inserted values are HTML-escaped. -->
<#setting datetime_format="yyyy-MM-dd HH:mm:ss z">
<html>
<body>
<p><b>Chat transcript</b></p>
<p>Customer: ${customerName!""}<br>
Subject: ${subject!""}<br>
Start: ${startTime?number_to_datetime}<br>
End: ${endTime?number_to_datetime}</p>
<table>
<#list messages![] as message>
<tr>
<td>${message.timestamp?number_to_datetime}</td>
<td><b>${message.displayName!""}</b></td>
<td>${message.content!""}
<#list message.attachments![] as attachment>
<br><img src="cid:paperclip" alt=""> <#if attachment.url??><a href="${attachment.url}">${attachment.name!""}</a><#else>${attachment.name!""}</#if>
</#list>
</td>
</tr>
</#list>
</table>
</body>
</html>
