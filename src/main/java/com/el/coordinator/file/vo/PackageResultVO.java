package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * The state of an applied package.
 */
@Data
public class PackageResultVO {

    private Boolean finish;

    private Boolean success;

    private String failReason;
}
