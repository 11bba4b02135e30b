package se.synenia.prenlyapi.api.model.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationTest {

    @Test
    public void printsYearsAsIso8601() {
        assertEquals("P2Y", Duration.year(2).toString());
        assertEquals("P1Y", Duration.year(0).toString());
    }
}
