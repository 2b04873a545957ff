/*
 * Storage contract the file service works through: single uploads, chunked uploads that are
 * applied for, sent part by part and merged, downloads whole or streamed, zip packages fetched
 * directly or applied for and polled, and deletion and lookup by file code. Most methods declare
 * checked exceptions, leaving their handling to the caller.
 */
package com.el.coordinator.boot.fsm.service.storage;

import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.PackageResultVO;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Where the files are kept.
 */
public interface FileStorageService<T> {

    FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) throws Exception;

    /**
     * Returns the upload id that later uploadChunk calls carry in FileChunkSaveVO.
     */
    Long applyChunk(FileChunkReqVO reqVO);

    /**
     * Stores one part, or with merge joins the parts (file is then null); null when nothing was stored.
     */
    FileObjDTO<T> uploadChunk(Resource file, FileChunkSaveVO saveVO);

    HttpEntity<Resource> download(String fileCode, String childFlag) throws Exception;

    HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) throws Exception;

    ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param) throws Exception;

    ApiResult<Long> applyPackage(FilePackageParam param);

    /**
     * Reports the state of the package that applyPackage registered under applyId.
     */
    ApiResult<PackageResultVO> packageResult(Long applyId);

    ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName);

    void delete(String fileCode) throws Exception;

    void delete(List<String> fileCodes) throws Exception;

    boolean exists(String fileCode) throws Exception;

    /**
     * The list form answers a single flag for the whole list.
     */
    boolean exists(List<String> fileCodes) throws Exception;

    FileObjDTO<T> getByFileCode(String fileCode) throws Exception;

    List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception;
}
