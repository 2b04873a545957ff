package com.el.coordinator.boot.fsm.model.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A stored file as the service answers it; detail holds what a handler adds of type T.
 */
@Data
public class FileObjRespVO<T> {

    private String fileCode;

    private String originalName;

    private Long fileSize;

    private String suffix;

    private String mimeType;

    private String fileType;

    private LocalDateTime uploadTime;

    private String downloadPath;

    private String url;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;

    private T detail;
}
