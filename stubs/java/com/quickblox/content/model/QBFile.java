/* Stand-in for the QuickBlox SDK's QBFile: an uploaded blob. */
package com.quickblox.content.model;

public class QBFile {
    private final Integer id;
    private final String uid;
    private final String name;
    private final String contentType;
    private final String publicUrl;

    public QBFile(Integer id, String uid, String name, String contentType, String publicUrl) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.contentType = contentType;
        this.publicUrl = publicUrl;
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /** Null for a file uploaded without public access. */
    public String getPublicUrl() {
        return publicUrl;
    }
}
