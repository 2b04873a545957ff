package com.el.coordinator.file.enums;

/**
 * The kind of upload registered with the remote file service.
 */
public enum FsmUploadTypeEnum {
    FILE
}
