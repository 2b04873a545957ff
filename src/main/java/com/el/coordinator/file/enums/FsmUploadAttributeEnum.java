package com.el.coordinator.file.enums;

/**
 * How long the remote file service keeps an upload.
 */
public enum FsmUploadAttributeEnum {
    ACTIVITY
}
