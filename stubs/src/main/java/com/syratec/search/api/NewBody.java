// Stand-in for the search service's body of a new-interaction event (no fields).
package com.syratec.search.api;

public class NewBody {
}
