package se.synenia.media.reader.model;

/**
 * Media for a template file.
 */
public class TemplateMedia extends Media {
  /**
   * Wraps a TemplateInfo and answers media queries from its checksum.
   */
  private TemplateInfo mTemplateInfo;

  public TemplateMedia(TemplateInfo info) {
    mTemplateInfo = info;
  }

  @Override
  public String getChecksum() {
    return mTemplateInfo.getChecksum();
  }

  @Override
  public String getFilename() {
    // The checksum doubles as the file name, so a new checksum means a new file.
    return mTemplateInfo.getChecksum(); // We save the template as checksum.
  }
}
