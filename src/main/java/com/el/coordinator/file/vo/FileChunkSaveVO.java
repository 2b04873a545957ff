package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * One part of a chunked upload, or with merge the request to join its parts.
 */
@Data
public class FileChunkSaveVO {

    /**
     * The id that applyChunk issued.
     */
    private Long uploadId;

    private Integer partNumber;

    private Boolean merge;
}
