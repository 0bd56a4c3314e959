/* Stand-in for the QuickBlox SDK's QBAttachment: an uploaded file carried by a chat message. */
package com.quickblox.chat.model;

public class QBAttachment {
    public static final String IMAGE_TYPE = "image";
    /**
     * The SDK defines more type constants, such as AUDIO_TYPE and LOCATION_TYPE, which this stub
     * leaves out.
     */
    public static final String VIDEO_TYPE = "video";

    private final String type;
    private String id;
    private String url;
    private String name;
    private String contentType;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
