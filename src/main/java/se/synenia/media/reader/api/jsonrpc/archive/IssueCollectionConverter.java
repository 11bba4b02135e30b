/*
 * Parses an issue collection response with org.json. It reads total_count, passes the issues value
 * back as text to IssueInfo.readJsonList, and wraps both in an IssueCollectionResult.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.synenia.media.reader.model.IssueInfo;

public class IssueCollectionConverter {

    public IssueCollectionResult readJsonList(String jsonArray) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject(jsonArray);
        // getInt and get throw JSONException when total_count or issues is missing.
        int totalCount = jsonObject.getInt("total_count");
        List<IssueInfo> issues = IssueInfo.readJsonList(jsonObject.get("issues").toString());
        return new IssueCollectionResult(issues, totalCount);
    }
}
