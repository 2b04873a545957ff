package com.el.coordinator.file.parameter;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * The files to put into one zip.
 */
@Data
public class FilePackageParam {

    @NotEmpty(message = "下载文件标识为空")
    private List<String> fileList;
}
