/*
 * Converts a template list response into TemplateInfo objects, stamping each one with the title id
 * the caller supplies.
 */
package se.synenia.media.reader.api.rest.converters;

import java.util.List;

import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.TemplateInfoTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;

public class TemplateConverter {

    /**
     * The response must be non-null. Each template goes through convertTemplateTo with the same
     * titleId.
     */
    public static List<TemplateInfo> convertTemplateResponse(TemplateResponseTO templateResponseTO, int titleId) {
        return ArrayUtils.convert(templateResponseTO.getTemplates(), tmp -> convertTemplateTo(tmp, titleId));
    }

    /**
     * The id is stored in its String.valueOf form. A null input returns null.
     */
    public static TemplateInfo convertTemplateTo(TemplateInfoTO templateInfoTO, int titleId) {
        return templateInfoTO == null ? null :
                new TemplateInfo(String.valueOf(templateInfoTO.getId()),
                        templateInfoTO.getName(),
                        templateInfoTO.getChecksum(),
                        templateInfoTO.getLastModified(),
                        titleId);
    }
}
