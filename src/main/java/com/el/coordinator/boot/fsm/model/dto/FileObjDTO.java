package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A stored file: what the service answers, and where the storage keeps it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FileObjDTO<T> extends FileObjRespVO<T> {

    private String bucketName;

    private String filePath;
}
