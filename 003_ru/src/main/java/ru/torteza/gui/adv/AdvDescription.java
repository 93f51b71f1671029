/*
 * A mutable holder that bundles a banner record with its content type and file path. All three
 * start as null, and nothing ties the path to the banner, so the caller must set them consistently
 * before use.
 */
package ru.torteza.gui.adv;

import ru.torteza.reference.adv.Banner;

/**
 * Баннер к показу: запись справочника, вид содержимого и путь к файлу.
 */
public class AdvDescription {

    private Banner banner;
    private ContentType contentType;
    private String path;

    public Banner getBanner() {
        return banner;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
