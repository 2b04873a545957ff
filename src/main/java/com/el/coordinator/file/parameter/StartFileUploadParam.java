package com.el.coordinator.file.parameter;

import lombok.Data;

/**
 * The code and token that an applied upload sends its content with.
 */
@Data
public class StartFileUploadParam<T> {

    private String fileCode;

    private String fileToKen;
}
