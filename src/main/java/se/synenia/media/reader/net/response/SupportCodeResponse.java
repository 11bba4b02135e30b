/*
 * Carries a single code string, read-only through one getter.
 */
package se.synenia.media.reader.net.response;

public class SupportCodeResponse {
    private String code;

    public String getCode() {
        return code;
    }
}
