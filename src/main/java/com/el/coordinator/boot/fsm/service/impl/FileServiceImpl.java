/*
 * Implements the file service by checking input, turning failures into a failed ApiResult or an
 * error response, and delegating storage to FileStorageService. Each public upload overload wraps
 * its source as a Spring Resource, converts it with request parameters into an UploadFileParam,
 * and enters one private pipeline: validators in list order, the handler's beforeHandle
 * short-circuit, storage, child-file processing, then afterHandle to build the response. Handlable
 * also turns stored DTOs into response objects for get, query and merged chunks, and fills DTOs in
 * place for getForDto and queryDto.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.PackageResultVO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class FileServiceImpl<T> implements FileService<T> {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Supplies the chunk bounds: the minimum gates applyChunk and the maximum caps each uploaded
     * part.
     */
    private final FileConfigProperties configProperties;

    private final FileStorageService<T> storageService;

    /**
     * Consulted in list order on every upload; the first non-null message rejects the file.
     */
    private final List<Validatable<T>> validatableList;

    /**
     * Hooks around the upload pipeline plus the DTO-to-response conversion and the in-place DTO
     * filling.
     */
    private final Handlable<T> handlable;

    /**
     * Each processor is offered every "_child" value of an upload after the parent file is stored.
     */
    private final List<ChildProcessor<T>> childProcessorList;

    public FileServiceImpl(FileConfigProperties configProperties, FileStorageService<T> storageService,
                           List<Validatable<T>> validatableList, List<ChildProcessor<T>> childProcessorList, Handlable<T> handlable) {
        this.configProperties = configProperties;
        this.storageService = storageService;
        this.validatableList = validatableList;
        this.childProcessorList = childProcessorList;
        this.handlable = handlable;
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(MultipartFile uploadFile, Map<String, String[]> reqParams) {
        UploadFileParam<T> uploadFileParam = null;
        try {
            // A null multipart file becomes a null resource, so wrapperUploadFile throws its
            // "empty file" BusinessException and the catch turns it into a failed result.
            uploadFileParam = wrapperUploadFile(uploadFile == null ? null : uploadFile.getResource(), reqParams);
        } catch (Exception e) {
            log.error("上传文件失败：", e);
            // Reports the innermost cause's message, so a wrapped IOException surfaces with its
            // own text.
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(File file) {
        UploadFileParam<T> uploadFileParam = null;
        try {
            // A local file carries no request parameters, so an empty map is passed.
            uploadFileParam = wrapperUploadFile(new FileSystemResource(file), Collections.emptyMap());
        } catch (Exception e) {
            log.error("上传文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<FileObjRespVO<T>> upload(byte[] file, String fileName) {
        // Both null and zero-length arrays are refused before any Resource is built.
        if (file == null || file.length == 0) {
            return ApiResult.fail("上传文件为空");
        }

        UploadFileParam<T> uploadFileParam = null;
        try {
            // byte2Resource attaches the caller's file name, which a plain ByteArrayResource would
            // report as null.
            uploadFileParam = wrapperUploadFile(byte2Resource(file, fileName), Collections.emptyMap());
        } catch (Exception e) {
            log.error("上传文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        return upload(uploadFileParam);
    }

    @Override
    public ApiResult<Long> applyChunk(FileChunkReqVO reqVO) {
        Long size = reqVO.getSize();
        // Files under the configured minimum chunk size are refused; with a 5 MB minimum, a 3 MB
        // file fails here and should use a plain upload.
        if (size < configProperties.getChunkMin().toBytes()) {
            return ApiResult.fail("文件太小，请勿使用分片上传");
        }

        // The id returned by storage identifies this chunked upload for the later uploadChunk
        // calls.
        Long uploadId = storageService.applyChunk(reqVO);
        return ApiResult.ok(uploadId);
    }

    @Override
    public ApiResult<FileObjRespVO<T>> uploadChunk(@Nullable MultipartFile file, FileChunkSaveVO saveVO) {
        // A null merge flag counts as false; a merge request carries no file part, so it is
        // handled before the part checks below.
        boolean isMerge = Boolean.TRUE.equals(saveVO.getMerge());
        if (isMerge) {
            // No part accompanies a merge, so a null resource is passed; a null result from
            // storage is reported as a failed upload.
            FileObjDTO<T> fileObj = storageService.uploadChunk(null, saveVO);
            if (fileObj == null) {
                return ApiResult.fail("上传失败");
            }

            FileObjRespVO<T> fileRespVO = handlable.uploadDtoToRespVo(fileObj);
            return ApiResult.ok(fileRespVO);
        }

        if (file == null || file.isEmpty()) {
            return ApiResult.fail("上传的文件为空");
        }

        if (saveVO.getPartNumber() == null) {
            return ApiResult.fail("分片序号为空");
        }

        // Part numbers 0 through 10000 inclusive pass; -1 or 10001 is refused.
        if (saveVO.getPartNumber() < 0 || saveVO.getPartNumber() > 10000) {
            return ApiResult.fail("分片序号有效范围：0 ~ 10000");
        }

        long size = file.getSize();
        // Only the upper bound is checked for each part; the message quotes both configured bounds
        // in megabytes.
        if (size > configProperties.getChunkMax().toBytes()) {
            return ApiResult.fail("分片大小取值范围：" + configProperties.getChunkMin().toMegabytes()
                    + "MB ~ " + configProperties.getChunkMax().toMegabytes() + "MB");
        }

        // A stored part answers with an empty ok result and the storage return value is not used;
        // only the merge call returns file data.
        storageService.uploadChunk(file.getResource(), saveVO);
        return ApiResult.ok();
    }

    @Override
    public HttpEntity<StreamingResponseBody> download(String fileCode, String childFlag) {
        // Null, empty or whitespace-only codes get a 400 without reaching storage.
        if (StrUtil.isBlank(fileCode)) {
            return ResponseEntity.badRequest().build();
        }

        try {
            // A null child flag falls back to "DEFAULT"; any storage exception is logged and
            // becomes a 400.
            return storageService.downloadStreaming(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT"));
        } catch(Exception e) {
            log.error("下载文件失败：", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param) {
        // A missing parameter or an empty file list is answered with 400 before storage is called.
        if (param == null || CollUtil.isEmpty(param.getFileList())) {
            return ResponseEntity.badRequest().build();
        }

        try {
            return storageService.downloadByPackage(param);
        } catch (Exception e) {
            log.error("下载文件失败", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @Override
    public ApiResult<Long> applyPackage(FilePackageParam param) {
        if (param == null || CollUtil.isEmpty(param.getFileList())) {
            return ApiResult.fail("下载文件标识为空");
        }

        // Storage builds the ApiResult itself and it is returned unchanged; exceptions here are
        // not caught.
        return storageService.applyPackage(param);
    }

    @Override
    public ApiResult<PackageResultVO> packageResult(Long applyId) {
        if (applyId == null) {
            return ApiResult.fail("申请记录ID为空");
        }

        return storageService.packageResult(applyId);
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName) {
        if (applyId == null) {
            log.error("申请记录ID为空");
            // A missing apply id is logged and answered with 204 No Content, not 400.
            return ResponseEntity.noContent().build();
        }

        // No catch here, so a storage exception propagates to the caller.
        return storageService.downloadPackage(applyId, packageName);
    }

    @Override
    public HttpEntity<Resource> preview(String fileCode, String childFlag) {
        if (StrUtil.isBlank(fileCode)) {
            return ResponseEntity.badRequest().build();
        }

        try {
            // Unlike download, this asks storage for a whole Resource body rather than a streaming
            // body.
            return storageService.download(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT"));
        } catch(Exception e) {
            log.error("下载文件失败：", e);
            return ResponseEntity.badRequest().build();
        }
    }

    @Override
    public ApiResult<String> preview(String fileCode, OutputStream outputStream, String childFlag) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        try {
            // The body can be null or unreadable; both cases fall through to the failure result
            // below.
            Resource resource = storageService.download(fileCode, ObjectUtil.defaultIfNull(childFlag, "DEFAULT")).getBody();
            if (resource != null && resource.isReadable()) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // Try-with-resources closes only the input stream; the caller keeps ownership
                    // of outputStream.
                    IoUtil.copy(inputStream, outputStream);
                }
                // content has been written to the output stream, no result body
                return null;
            }
        } catch(Exception e) {
            log.error("下载文件失败：", e);
        }

        // Reached when no readable resource came back and when an exception was caught above.
        return ApiResult.fail("预览文件失败");
    }

    @Override
    public ApiResult<String> delete(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("删除失败，文件的唯一标识为空");
        }

        try {
            // Any storage exception becomes a failure carrying the root cause; on success the code
            // is echoed back.
            storageService.delete(fileCode);
        } catch (Exception e) {
            log.error("删除文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        return ApiResult.ok(fileCode);
    }

    @Override
    public ApiResult<List<String>> delete(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("删除失败，文件的唯一标识为空");
        }

        try {
            // The list is deleted in one storage call, so a single exception fails the whole
            // request; on success the same list is returned.
            storageService.delete(fileCodes);
        } catch (Exception e) {
            log.error("删除文件失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        return ApiResult.ok(fileCodes);
    }

    @Override
    public ApiResult<Boolean> existsAll(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        try {
            // The storage answer is passed through as the boolean payload.
            boolean res = storageService.exists(fileCode);
            return ApiResult.ok(res);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }
    }

    @Override
    public ApiResult<Boolean> existsAll(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        try {
            boolean res = storageService.exists(fileCodes);
            return ApiResult.ok(res);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            // Unlike the other methods, this message uses the top-level exception text instead of
            // the root cause, prefixed with a fixed label.
            return ApiResult.fail("判断文件是否存在失败：" + e.getMessage());
        }
    }

    @Override
    public ApiResult<FileObjRespVO<T>> get(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        FileObjDTO<T> fileObjDTO = null;
        try {
            fileObjDTO = storageService.getByFileCode(fileCode);
        } catch (Exception e) {
            log.error("获取文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        // A null DTO means no record exists, which is reported apart from a storage exception.
        if (fileObjDTO == null) {
            return ApiResult.fail("文件不存在");
        }

        // The handler turns the stored DTO into the response object.
        return ApiResult.ok(handlable.uploadDtoToRespVo(fileObjDTO));
    }

    @Override
    public ApiResult<FileObjDTO<T>> getForDto(String fileCode) {
        if (StrUtil.isBlank(fileCode)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        FileObjDTO<T> fileObjDTO = null;
        try {
            fileObjDTO = storageService.getByFileCode(fileCode);
        } catch (Exception e) {
            log.error("获取文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        if (fileObjDTO == null) {
            return ApiResult.fail("文件不存在");
        }

        // fillFileObj changes the DTO in place, and that same object is returned.
        handlable.fillFileObj(fileObjDTO);

        return ApiResult.ok(fileObjDTO);
    }

    @Override
    public ApiResult<List<FileObjRespVO<T>>> query(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        List<FileObjDTO<T>> files = null;
        try {
            files = storageService.queryByFileCode(fileCodes);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        // A null or empty storage result is an ok result with an empty list, not a failure.
        if (CollectionUtil.isEmpty(files)) {
            return ApiResult.ok(Collections.emptyList());
        }

        // A sequential stream keeps the response objects in storage order.
        List<FileObjRespVO<T>> respVOList = files.stream()
                .map(handlable::uploadDtoToRespVo)
                .collect(Collectors.toList());

        return ApiResult.ok(respVOList);
    }

    @Override
    public ApiResult<List<FileObjDTO<T>>> queryDto(List<String> fileCodes) {
        if (CollectionUtil.isEmpty(fileCodes)) {
            return ApiResult.fail("文件的唯一标识为空");
        }

        List<FileObjDTO<T>> files = null;
        try {
            files = storageService.queryByFileCode(fileCodes);
        } catch (Exception e) {
            log.error("判断文件是否存在失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        if (CollectionUtil.isEmpty(files)) {
            return ApiResult.ok(Collections.emptyList());
        }

        // fillFileObj runs concurrently on the common fork-join pool, so handlers must accept
        // parallel calls. forEach returns only after every element is filled, and the list is
        // returned with its elements changed in place.
        files.parallelStream().forEach(handlable::fillFileObj);

        return ApiResult.ok(files);
    }

    private Resource byte2Resource(byte[] file, String filename) {
        // Anonymous subclass that reports the given file name and a fixed description, so the
        // later conversion can read a name from byte input.
        return new ByteArrayResource(file) {
            @Nonnull
            @Override
            public String getDescription() {
                return "byte文件流";
            }

            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /**
     * Order matters: validation runs before beforeHandle, and a storage failure returns before any
     * child files are made.
     */
    private ApiResult<FileObjRespVO<T>> upload(UploadFileParam<T> uploadFileParam) {
        String msg = validateUploadFile(uploadFileParam);
        if (msg != null) {
            return ApiResult.fail("上传文件失败，" + msg);
        }

        // Any non-null result from beforeHandle is returned as is and skips storage, child
        // processing and afterHandle.
        ApiResult<FileObjRespVO<T>> result = handlable.beforeHandle(uploadFileParam);
        if (result != null) {
            return result;
        }

        FileObjDTO<T> fileObj = null;
        try {
            fileObj = storageService.upload(handlable.paramToUploadDTO(uploadFileParam));
        } catch (Exception e) {
            log.error("文件存储失败：", e);
            return ApiResult.fail(ExceptionUtil.getRootCause(e).getMessage());
        }

        // Runs after the parent is stored so processors receive the stored parent DTO; exceptions
        // from here are not caught and leave upload.
        dealChildFile(uploadFileParam, fileObj);

        // msg is always null here, since a non-null message returned earlier.
        return handlable.afterHandle(uploadFileParam, fileObj, msg);
    }

    private UploadFileParam<T> wrapperUploadFile(Resource uploadFile, Map<String, String[]> uploadParam) throws IOException {
        if (uploadFile == null) {
            // Thrown instead of returning a result because every caller wraps this call in a catch
            // that builds the failure.
            throw new BusinessException("上传的文件为空");
        }

        return FileUploadUtil.resource2UploadFileParam(uploadFile, uploadParam);
    }

    private String validateUploadFile(UploadFileParam<T> uploadFileParam) {
        // An empty list means no checks, so every upload passes.
        if (validatableList.isEmpty()) {
            return null;
        }

        for (Validatable<T> validatable : validatableList) {
            // The first failing validator wins and later ones are not run.
            String msg = validatable.validate(uploadFileParam);
            if (msg != null) {
                return msg;
            }
        }

        return null;
    }

    private void dealChildFile(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parentFile) {
        if (childProcessorList.isEmpty()) {
            return;
        }

        // child file types requested via the "_child" upload parameter
        String[] childrenFile = uploadFileParam.getUploadParam().get("_child");
        // An upload without "_child" values, or with an empty array, makes no child files.
        if (ArrayUtil.isEmpty(childrenFile)) {
            return;
        }

        // Processors form the outer loop, so each processor handles all the values it accepts
        // before the next one starts. With processors A and B and values "x" and "y", where A
        // accepts both, A runs twice, for x then y, before B is asked; a repeated value is
        // processed again.
        for (ChildProcessor<T> processor : childProcessorList) {
            for (String child : childrenFile) {
                if (processor.accept(child)) {
                    // The callback lets a processor store derived files through the same storage
                    // service; a storage exception is logged and rethrown as a BusinessException,
                    // which ends the upload.
                    processor.process(uploadFileParam, parentFile, fileUploadDTO -> {
                        try {
                            return storageService.upload(fileUploadDTO);
                        } catch (Exception e) {
                            log.error("处理子文件失败：", e);
                            throw new BusinessException("上传文件失败");
                        }
                    });
                }
            }
        }
    }
}
