package com.el.coordinator.boot.fsm.config.handler;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

/**
 * The steps around storing an upload, and how a stored file is answered.
 */
public interface Handlable<T> {

    /**
     * A non-null result stops the upload and is answered instead.
     */
    ApiResult<FileObjRespVO<T>> beforeHandle(UploadFileParam<T> uploadFileParam);

    FileUploadDTO<T> paramToUploadDTO(UploadFileParam<T> uploadFileParam);

    /**
     * A non-null msg answers a failure.
     */
    ApiResult<FileObjRespVO<T>> afterHandle(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObj, String msg);

    FileObjRespVO<T> uploadDtoToRespVo(FileObjDTO<T> fileObj);

    /**
     * Fills in place what the stored file may lack.
     */
    void fillFileObj(FileObjDTO<T> fileObj);
}
