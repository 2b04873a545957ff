package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

import lombok.Data;

/**
 * A file to store, a child file when parentFileCode and childFlag are set.
 */
@Data
public class FileUploadDTO<T> {

    private UploadFileParam<T> fileParam;

    private String parentFileCode;

    private String childFlag;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
