package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * The code and token issued for an applied upload.
 */
@Data
public class CreatFileUploadInfoVO {

    private String fileCode;

    private String fileToKen;
}
