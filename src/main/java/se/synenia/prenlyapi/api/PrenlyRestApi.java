/*
 * Declares one Retrofit GET that emits the parsed ContextTokenTO through an Observable.
 */
package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.ContextTokenTO;

import retrofit2.http.GET;
import io.reactivex.rxjava3.core.Observable;

public interface PrenlyRestApi {

  @GET("context-token")
  Observable<ContextTokenTO> getContextToken();
}
