/*
 * Default upload hooks: no pre-check, the parameters go into an upload DTO unchanged, and a stored
 * file is answered as a response VO whose fileType is derived from the MIME type when missing.
 */
package com.el.coordinator.boot.fsm.config.handler;

import cn.hutool.core.bean.BeanUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;

/**
 * Lets every upload go on and adds no details of its own.
 */
public class DefaultHandler<T> implements Handlable<T> {

    @Override
    public ApiResult<FileObjRespVO<T>> beforeHandle(UploadFileParam<T> uploadFileParam) {
        // Returning null lets every upload go on to storage.
        return null;
    }

    @Override
    public FileUploadDTO<T> paramToUploadDTO(UploadFileParam<T> uploadFileParam) {
        FileUploadDTO<T> uploadDTO = new FileUploadDTO<>();
        uploadDTO.setFileParam(uploadFileParam);
        return uploadDTO;
    }

    @Override
    public ApiResult<FileObjRespVO<T>> afterHandle(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObj, String msg) {
        return msg == null ? ApiResult.ok(uploadDtoToRespVo(fileObj)) : ApiResult.fail(msg);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FileObjRespVO<T> uploadDtoToRespVo(FileObjDTO<T> fileObj) {
        // Filling first means the copied VO also carries fileType; fillFileObj changes fileObj
        // itself, not a copy.
        fillFileObj(fileObj);
        // copyProperties copies the fields shared with FileObjRespVO, leaving out the storage-only
        // bucketName and filePath.
        return BeanUtil.copyProperties(fileObj, FileObjRespVO.class);
    }

    @Override
    public void fillFileObj(FileObjDTO<T> fileObj) {
        if (fileObj.getFileType() == null) {
            fileObj.setFileType(FileUploadUtil.obtainFileType(fileObj.getMimeType()));
        }
    }
}
