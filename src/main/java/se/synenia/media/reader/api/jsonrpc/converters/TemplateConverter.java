/*
 * Converts a template response into a list of TemplateInfo by mapping each TemplateInfoTO, turning
 * its id into a string.
 */
package se.synenia.media.reader.api.jsonrpc.converters;

import java.util.List;

import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.TemplateInfoTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;

public class TemplateConverter {
    /**
     * response must not be null, since getTemplates is called on it without a check.
     */
    public static List<TemplateInfo> convertTemplateResponse(TemplateResponseTO response) {
        return ArrayUtils.convert(response.getTemplates(), TemplateConverter::convertTemplateTo);
    }

    public static TemplateInfo convertTemplateTo(TemplateInfoTO template) {
        if (template == null) {
            return null;
        }
        // String.valueOf gives the decimal text of the id, so an id of 42 becomes "42".
        return new TemplateInfo(
                String.valueOf(template.getId()),
                template.getName(),
                template.getChecksum(),
                template.getLastModified());
    }
}
