package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.ContextTokenTO;

import unnamed.GetRequest;
import unnamed.Call;

/**
 * Holds the context-token call, kept apart from the cached read endpoints.
 */
public interface PrenlyRestApi {

  @GetRequest("context-token")
  Call<ContextTokenTO> getContextToken();
}
