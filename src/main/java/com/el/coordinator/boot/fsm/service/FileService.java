/*
 * Declares the file operations over a storage-specific object type T: upload from a multipart
 * file, a local file or a byte array, chunked upload, single and packaged downloads, preview,
 * delete, existence checks and metadata lookups by file code. Chunked upload takes two steps:
 * applyChunk returns an id, then uploadChunk is called for each part and once more with the merge
 * flag set. Packaged download is either direct through downloadByPackage, or split so that
 * applyPackage returns an apply id which packageResult and downloadPackage then take.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.PackageResultVO;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface FileService<T> {

    ApiResult<FileObjRespVO<T>> upload(MultipartFile uploadFile, Map<String, String[]> reqParams);

    ApiResult<FileObjRespVO<T>> upload(File file);

    ApiResult<FileObjRespVO<T>> upload(byte[] file, String fileName);

    ApiResult<Long> applyChunk(@NotNull FileChunkReqVO reqVO);

    ApiResult<FileObjRespVO<T>> uploadChunk(@Nullable MultipartFile file, @NotNull FileChunkSaveVO saveVO);

    HttpEntity<StreamingResponseBody> download(String fileCode, String childFlag);

    ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param);

    ApiResult<Long> applyPackage(FilePackageParam param);

    ApiResult<PackageResultVO> packageResult(@NotNull Long applyId);

    ResponseEntity<StreamingResponseBody> downloadPackage(@NotNull Long applyId, String packageName);

    HttpEntity<Resource> preview(String fileCode, String childFlag);

    /**
     * Writes the content straight into the caller's stream instead of returning a Resource; it is
     * marked for removal in favour of the Resource-returning preview.
     */
    @Deprecated(since = "1.2.0", forRemoval = true)
    ApiResult<String> preview(String fileCode, OutputStream outputStream, String childFlag);

    ApiResult<String> delete(String fileCode);

    ApiResult<List<String>> delete(List<String> fileCodes);

    ApiResult<Boolean> existsAll(String fileCode);

    ApiResult<Boolean> existsAll(List<String> fileCodes);

    ApiResult<FileObjRespVO<T>> get(String fileCode);

    ApiResult<FileObjDTO<T>> getForDto(String fileCode);

    ApiResult<List<FileObjRespVO<T>>> query(List<String> fileCodes);

    ApiResult<List<FileObjDTO<T>>> queryDto(List<String> fileCodes);

}
