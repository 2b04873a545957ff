/*
 * Request body for registering an upload or a chunked upload with the remote service, sent as JSON
 * by FsmApiRequest; parentFileCode and childFlag link a child file to its parent, and attribute1
 * to attribute5 are carried as given.
 */
package com.el.coordinator.file.parameter;

import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;

import lombok.Data;

/**
 * Registers an upload, or a chunked upload, with the remote file service.
 */
@Data
public class CreatFileUploadInfoParam<T> {

    private String tenant;

    private String project;

    private String business;

    private FsmUploadAttributeEnum attribute;

    private FsmUploadTypeEnum type;

    private String uploaderCode;

    private String originalFilename;

    private Long size;

    private String mimeType;

    private String parentFileCode;

    private String childFlag;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
