package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * A file that is to be uploaded in chunks.
 */
@Data
public class FileChunkReqVO {

    private String filename;

    private Long size;

    private String mimeType;
}
