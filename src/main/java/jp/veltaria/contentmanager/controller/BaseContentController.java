/*
 * Shared helpers for content screens: turning a sync point into a root content entry, joining
 * content paths, and a normalized substring search.
 */
package jp.veltaria.contentmanager.controller;

import java.text.Normalizer;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Syncpoint;

import org.apache.commons.lang3.StringUtils;

/**
 * Content管理用共通ベースコントローラ
 */
public class BaseContentController extends BaseAppController {
    protected static final String CONTENT_PATH_SEPARATOR = "/";

    /**
     * Builds a root entry whose id is the sync point's contents root id and whose length is its
     * used storage size.
     */
    protected Content syncpointToContent(Syncpoint s) {
        Content root = new Content();
        root.content_type = ContentType.SYNCPOINT;
        root.syncpoint_type = s.type;
        root.syncpoint_id = s.id;
        root.id = s.contents_root_id;
        root.title = s.name;
        root.content_length = s.storage_used_size;
        // A sync point named Shared gets the path /Shared.
        root.content_path = CONTENT_PATH_SEPARATOR + s.name;
        root.order_number = s.order_number;
        root.created = s.created;
        root.updated = s.updated;
        return root;
    }

    /**
     * A blank path yields the bare file name; path docs and file a.txt give docs/a.txt.
     */
    protected String getContentPath(String path, String filename) {
        return StringUtils.isBlank(path)
                ? filename
                : (path + CONTENT_PATH_SEPARATOR + filename)
                ;
    }

    /**
     * Only s is normalized, so query must already be NFKC lower-cased to match; a blank s
     * normalizes to null and never matches.
     */
    protected boolean searchContains(String s, String query) {
        return s != null && StringUtils.contains(normalizeSearchText(s), query);
    }

    protected String normalizeSearchText(String s) {
        return StringUtils.isBlank(s) ? null : Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase();
    }
}
