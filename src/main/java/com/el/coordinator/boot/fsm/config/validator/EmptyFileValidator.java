/*
 * Treats a missing size the same as zero bytes, so both refuse the upload with a fixed message and
 * any other size passes.
 */
package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

/**
 * Refuses an upload with no content.
 */
public class EmptyFileValidator<T> implements Validatable<T> {

    @Override
    public String validate(UploadFileParam<T> uploadFileParam) {
        Long fileSize = uploadFileParam.getFileSize();
        return fileSize == null || fileSize == 0 ? "上传文件为空" : null;
    }
}
