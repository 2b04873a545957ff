/*
 * Stored file as the remote service answers it, read from the data of an ApiResult by the shared
 * ObjectMapper; FileUploadInfoVO inherits these same fields for lookups.
 */
package com.el.coordinator.file.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A file as the remote file service stored it.
 */
@Data
public class StartFileUploadVO {

    private String fileCode;

    private String originalName;

    private Long fileSize;

    private String suffix;

    private String mimeType;

    private LocalDateTime created;

    private String downloadPath;

    private String fileDirectoryPath;

    private String url;

    private String filePath;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
