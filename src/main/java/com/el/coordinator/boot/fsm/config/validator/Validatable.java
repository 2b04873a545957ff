package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

/**
 * Checks an upload before it is stored.
 */
public interface Validatable<T> {

    /**
     * The reason to refuse the upload, or null when it is valid.
     */
    String validate(UploadFileParam<T> uploadFileParam);
}
