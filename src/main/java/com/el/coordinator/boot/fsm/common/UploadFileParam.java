package com.el.coordinator.boot.fsm.common;

import java.util.Map;

import org.springframework.core.io.Resource;

import lombok.Data;

/**
 * An uploaded file with the request parameters it came with.
 */
@Data
public class UploadFileParam<T> {

    private Resource uploadFile;

    private Map<String, String[]> uploadParam;

    private String originalName;

    private Long fileSize;

    private String suffix;

    private String mimeType;
}
