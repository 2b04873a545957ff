package com.el.coordinator.file.vo;

/**
 * A stored file as the remote file service finds it; the same fields as an upload's answer.
 */
public class FileUploadInfoVO extends StartFileUploadVO {
}
