package com.el.coordinator.file.parameter;

import java.util.List;

import lombok.Data;

/**
 * Searches stored files by their codes, at most size of them.
 */
@Data
public class FileUploadInfoQueryParam<T> {

    private List<String> fileCode;

    private Integer size;
}
