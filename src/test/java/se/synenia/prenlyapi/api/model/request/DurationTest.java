package se.synenia.prenlyapi.api.model.request;

import static org.junit.Assert.assertEquals;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import contentserver.ContentServer;
import io.reactivex.rxjava3.core.Observable;
import se.synenia.prenlyapi.api.PrenlyCachedRestApi;
import se.synenia.prenlyapi.api.model.IssueTO;
import unnamed.CacheTokenManager;
import unnamed.gj1;

public class DurationTest {

    @Test
    public void printsYearsAsIso8601() {
        assertEquals("P2Y", Duration.year(2).toString());
        assertEquals("P1Y", Duration.year(0).toString());
    }

    @Test
    public void durationsGoAsOneCommaSeparatedRestQueryValue() throws Exception {
        ContentServer server = ContentServer.start(Clock.fixed(Instant.parse("2027-01-20T12:00:00Z"), ZoneOffset.UTC));
        try {
            String url = server.baseUrl() + "api/native-reader/v1/";
            String token = new gj1(url).c(HashMap::new, () -> null).getContextToken().blockingFirst().getToken();
            PrenlyCachedRestApi api = new gj1(url).d(HashMap::new, new CacheTokenManager.TokenFetcher() {
                public String getCacheToken() {
                    return token;
                }

                public String requestCacheToken() {
                    return token;
                }

                public Observable<String> requestCacheTokenStream() {
                    return Observable.just(token);
                }
            });

            List<Integer> ids = new ArrayList<>();
            for (IssueTO issue : api.getHistoricalIssues(1, new CommaSeparatedList<>(Arrays.asList(Duration.year(1), Duration.year(2))))
                    .blockingFirst().getIssues()) {
                ids.add(issue.getId());
            }
            // The latest issues of The Morning Post published a year and two years before 2027-01-20.
            assertEquals(Arrays.asList(1003, 1001), ids);
        } finally {
            server.stop();
        }
    }
}
