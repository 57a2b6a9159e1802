// Stand-in for the search service's body of a new-interaction event (no fields).
package com.syratec.search.api;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/** No fields: serialized as the empty JSON object {}. */
@JsonSerialize
public class NewBody {
}
