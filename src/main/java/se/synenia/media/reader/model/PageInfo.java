/*
 * Pairs a page with its position and a part label. The label starts empty and is the only value
 * that can change after construction.
 */
package se.synenia.media.reader.model;

public class PageInfo {
    private String part = "";
    private int position;
    private Page page;

    public PageInfo(Page page, int position) {
        this.page = page;
        this.position = position;
    }

    public Page getPage() {
        return page;
    }

    public String getPart() {
        return part;
    }

    public int getPosition() {
        return position;
    }

    public void setPart(String part) {
        this.part = part;
    }
}
