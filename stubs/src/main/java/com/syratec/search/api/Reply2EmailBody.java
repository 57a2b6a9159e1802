// Stand-in for the search service's body of a reply-to-email event (no fields).
package com.syratec.search.api;

public class Reply2EmailBody {
}
