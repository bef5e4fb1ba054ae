/*
 * Holds one video's metadata in public mutable fields and renders it as an XML-like text block.
 * Because the class is Serializable, whole objects can be stored or passed on. toString writes
 * each field as an indented element on its own CRLF-terminated line inside a video element.
 */
package me.quavato.api;

import java.io.Serializable;

public class VideoInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable while this value stays the same.
     * Changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -9197102355585920250L;
    public String id;
    public String author;
    public long updatedDate;
    public String title;
    public String publisher;
    public String publisherId;
    public String publishDate;
    public long pubDate;
    public int duration;
    public String uri;
    public String uri3gp;
    public String uriMp4;
    public String webUri;
    public String thumbnail;
    public String description;
    public float rating;
    public long viewCount;
    public String tags;

    /**
     * Builds the text in one StringBuilder and appends the values as they are, with no escaping.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("<video>\r\n");
        // id and description are the only elements left out when null. Every other null String
        // field is printed as the text null, as in <author>null</author>.
        if (null != id)
            b.append("    <id>").append(id).append("</id>").append("\r\n");
        b.append("    <author>").append(author).append("</author>").append(
                "\r\n").append("    <updatedDate>").append(updatedDate).append(
                "</updatedDate>").append("\r\n").append("    <title>").append(
                title).append("</title>").append("\r\n").append(
                "    <publisher>").append(publisher).append("</publisher>")
                .append("\r\n").append("    <publisherId>").append(
                        publisherId).append("</publisherId>").append("\r\n")
                .append("    <publishDate>").append(publishDate).append(
                        "</publishDate>").append("\r\n").append(
                        "    <pubDate>").append(pubDate).append("</pubDate>")
                .append("\r\n").append("    <duration>").append(duration)
                .append("</duration>").append("\r\n").append("    <uri>")
                .append(uri).append("</uri>").append("\r\n").append(
                        "    <uri3gp>").append(uri3gp).append("</uri3gp>")
                .append("\r\n").append("    <uriMp4>").append(uriMp4).append(
                        "</uriMp4>").append("\r\n").append("    <webUri>")
                .append(webUri).append("</webUri>").append("\r\n").append(
                        "    <thumbnail>").append(thumbnail).append(
                        "</thumbnail>").append("\r\n");
        // An absent description produces no element at all rather than an empty one.
        if (null != description)
            b.append("    <description>").append(description).append(
                    "</description>").append("\r\n");
        b.append("    <rating>").append(rating).append("</rating>").append(
                "\r\n").append("    <viewCount>").append(viewCount).append(
                "</viewCount>").append("\r\n").append("    <tags>").append(
                tags).append("</tags>").append("\r\n");
        // The closing tag also ends with CRLF, so the result always ends in a line break.
        b.append("</video>").append("\r\n");
        return b.toString();
    }
}
