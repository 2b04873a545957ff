/*
 * Adapts the file storage service to a remote file-management server, forwarding every operation
 * over HTTP through one FsmApiRequest built from the configured server URL, RestTemplate and
 * ObjectMapper. A whole-file upload takes two remote calls in a fixed order: first register the
 * upload to get a file code and token, then send the content with that code and token. Chunked
 * uploads, downloads, packaging, deletion and existence checks are passed straight to the client.
 * Upload and lookup results are mapped into FileObjDTO by two converters with the same field
 * mapping. Failures surface differently per method: BusinessException, IllegalArgumentException, a
 * null return or false.
 */
package com.el.coordinator.boot.fsm.service.storage.remote;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.api.FsmApiRequest;
import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.PackageResultVO;
import com.el.coordinator.file.vo.StartFileUploadVO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 远程文件存储服务实现
 */
public class RemoteFileStorageServiceImpl<T> implements FileStorageService<T> {
    private static final Logger log = LoggerFactory.getLogger(RemoteFileStorageServiceImpl.class);
    /**
     * The single client shared by every remote call, created once in the constructor and never
     * replaced.
     */
    private final FsmApiRequest apiRequest;
    /**
     * Kept for its project flag, which every upload registration sends; its server URL is read
     * only once, at construction.
     */
    private final FileConfigProperties.StorageRemote configProperties;

    public RemoteFileStorageServiceImpl(FileConfigProperties.StorageRemote configProperties, RestTemplate restTemplate, ObjectMapper objectMapper) {
        this.configProperties = configProperties;
        this.apiRequest = new FsmApiRequest(configProperties.getServerUrl(), restTemplate, objectMapper);
    }

    /**
     * The order of the two calls is required because startUpload needs the file code and token
     * returned by the registration. If registration is unsuccessful, a BusinessException is thrown
     * before any file content is sent.
     */
    @Override
    public FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) {
        final CreatFileUploadInfoVO creatFileUploadInfoVO = applyAuthForUpload(uploadDTO);
        final StartFileUploadVO startFileUploadVO = startUpload(uploadDTO.getFileParam().getUploadFile(), creatFileUploadInfoVO);
        return vo2DTO(startFileUploadVO);
    }

    /**
     * Registers a chunked upload with the same fixed tenant, business, attribute, type and
     * uploader fields as applyAuthForUpload. Filename, size and MIME type come from the request,
     * and no parent code, child flag or extra attributes are set. The server-assigned id is
     * returned. Null data raises IllegalArgumentException carrying the server message, or a fixed
     * fallback text when that message is blank.
     */
    @Override
    public Long applyChunk(FileChunkReqVO reqVO) {
        final CreatFileUploadInfoParam uploadInfoParam = new CreatFileUploadInfoParam();
        uploadInfoParam.setTenant("EL");
        uploadInfoParam.setProject(configProperties.getProjectFlag());
        uploadInfoParam.setBusiness("common");
        uploadInfoParam.setAttribute(FsmUploadAttributeEnum.ACTIVITY);
        uploadInfoParam.setType(FsmUploadTypeEnum.FILE);
        uploadInfoParam.setUploaderCode("backend");

        uploadInfoParam.setOriginalFilename(reqVO.getFilename());
        uploadInfoParam.setSize(reqVO.getSize());
        uploadInfoParam.setMimeType(reqVO.getMimeType());
        final ApiResult<Long> result = apiRequest.applyChunk(uploadInfoParam);
        if (result.getData() == null) {
            throw new IllegalArgumentException(CharSequenceUtil.blankToDefault(result.getMsg(), "分片上传失败"));
        }
        return result.getData();
    }

    /**
     * Unlike upload, a missing response or missing data yields null instead of an exception. The
     * nullable resource is passed to the client unchanged. A result with data goes through the
     * StartFileUploadVO converter.
     */
    @Override
    public FileObjDTO<T> uploadChunk(@Nullable Resource file,
                                     FileChunkSaveVO saveVO
    ) {
        final ApiResult<StartFileUploadVO> result = apiRequest.uploadChunk(file, saveVO);
        if (result == null || result.getData() == null) {
            return null;
        }
        return vo2DTO(result.getData());
    }

    @Override
    public HttpEntity<Resource> download(String fileCode, String childFlag) throws Exception {
        return apiRequest.download(fileCode, childFlag);
    }

    @Override
    public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) throws Exception {
        return apiRequest.downloadStreaming(fileCode, childFlag);
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param) throws Exception {
        return apiRequest.downloadByPackage(param);
    }

    @Override
    public ApiResult<Long> applyPackage(FilePackageParam param) {
        return apiRequest.applyPackage(param);
    }

    @Override
    public ApiResult<PackageResultVO> packageResult(Long applyId) {
        return apiRequest.packageResult(applyId);
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName) {
        return apiRequest.downloadPackage(applyId, packageName);
    }

    @Override
    public void delete(String fileCode) throws Exception {
        apiRequest.deleteFile(fileCode);
    }

    /**
     * Makes one remote delete per code, in list order. If a call throws, the remaining codes are
     * not deleted and the earlier deletions stay in effect.
     */
    @Override
    public void delete(List<String> fileCodes) throws Exception {
        for (String fileCode : fileCodes) {
            apiRequest.deleteFile(fileCode);
        }
    }

    @Override
    public boolean exists(String fileCode) throws Exception {
        ApiResult<Boolean> res = apiRequest.exsits(fileCode);
        // True only when a response exists and its data is Boolean.TRUE; a null response, null
        // data or FALSE all give false.
        return null != res && BooleanUtil.isTrue(res.getData());
    }

    /**
     * Sends the whole list in one remote call, so the server alone decides how the codes combine
     * into one answer; null handling matches the single-code variant.
     */
    @Override
    public boolean exists(List<String> fileCodes) throws Exception {
        ApiResult<Boolean> res = apiRequest.exsits(fileCodes);
        return null != res && BooleanUtil.isTrue(res.getData());
    }

    @Override
    public FileObjDTO<T> getByFileCode(String fileCode) throws Exception {
        final ApiResult<FileUploadInfoVO> queryResult = apiRequest.findFileCodeOne(fileCode);
        // An unsuccessful lookup becomes a BusinessException carrying the server message; a
        // successful one is mapped with the FileUploadInfoVO converter.
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }
        return vo2DTO(queryResult.getData());
    }

    @Override
    public List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception {
        final FileUploadInfoQueryParam<Object> queryParam = new FileUploadInfoQueryParam<>();
        queryParam.setFileCode(fileCodes);
        // The page size equals the number of codes, so every match fits on one page; for example,
        // three codes ask for a page of three records.
        queryParam.setSize(fileCodes.size());
        final ApiResult<PagingVO<FileUploadInfoVO>> queryResult = apiRequest.search(queryParam);
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }

        // 为空的时候，返回空集合
        if (CollUtil.isEmpty(queryResult.getData().getRecords())) {
            return Collections.emptyList();
        }

        // The records are mapped in a parallel stream, but collecting an ordered stream with
        // toList keeps the server's record order in the result.
        return queryResult.getData().getRecords().parallelStream().map(this::vo2DTO).collect(Collectors.toList());
    }

    /**
     * 文件上传占用系统的上传检查
     */
    private CreatFileUploadInfoVO applyAuthForUpload(FileUploadDTO<T> uploadDTO) {
        // Fixed registration values go to the server on every upload: tenant, business, ACTIVITY
        // attribute, FILE type and uploader code. The project comes from configuration.
        final CreatFileUploadInfoParam<Object> uploadInfoParam = new CreatFileUploadInfoParam<>();
        uploadInfoParam.setTenant("EL");
        uploadInfoParam.setProject(configProperties.getProjectFlag());
        uploadInfoParam.setBusiness("common");
        uploadInfoParam.setAttribute(FsmUploadAttributeEnum.ACTIVITY);
        uploadInfoParam.setType(FsmUploadTypeEnum.FILE);
        uploadInfoParam.setUploaderCode("backend");

        // blankToDefault with null turns empty or whitespace-only text into null, so "  " is sent
        // as no parent code rather than blank text; the child flag is handled the same way.
        uploadInfoParam.setParentFileCode(StrUtil.blankToDefault(uploadDTO.getParentFileCode(), null));
        uploadInfoParam.setChildFlag(StrUtil.blankToDefault(uploadDTO.getChildFlag(), null));
        uploadInfoParam.setAttribute1(uploadDTO.getAttribute1());
        uploadInfoParam.setAttribute2(uploadDTO.getAttribute2());
        uploadInfoParam.setAttribute3(uploadDTO.getAttribute3());
        uploadInfoParam.setAttribute4(uploadDTO.getAttribute4());
        uploadInfoParam.setAttribute5(uploadDTO.getAttribute5());

        // An unsuccessful registration becomes a BusinessException with the server message; on
        // success the returned VO holds the file code and token needed by startUpload.
        final ApiResult<CreatFileUploadInfoVO> authResult = apiRequest.applyFileUploadInfo(uploadInfoParam);
        if (!authResult.isSuccess()) {
            throw new BusinessException(authResult.getMsg());
        }
        return authResult.getData();
    }

    /**
     * Pairs the resource with the code and token from registration; the server presumably rejects
     * content whose code and token do not match a prior registration, so this is only called after
     * applyAuthForUpload.
     */
    private StartFileUploadVO startUpload(Resource resource, CreatFileUploadInfoVO creatFileUploadInfoVO) {
        final StartFileUploadParam<Object> startFileUploadParam = new StartFileUploadParam<>();
        startFileUploadParam.setFileCode(creatFileUploadInfoVO.getFileCode());
        startFileUploadParam.setFileToKen(creatFileUploadInfoVO.getFileToKen());
        final ApiResult<StartFileUploadVO> uploadResult = apiRequest.startFileUploadResource(resource, startFileUploadParam);
        if (!uploadResult.isSuccess()) {
            throw new BusinessException(uploadResult.getMsg());
        }
        return uploadResult.getData();
    }

    /**
     * Maps an upload result into the DTO. The file type is derived from the MIME type by
     * FileUploadUtil, the server's directory path becomes the bucket name, and the creation time
     * becomes the upload time.
     */
    private FileObjDTO<T> vo2DTO(StartFileUploadVO uploadVO) {
        final FileObjDTO<T> fileObjDTO = new FileObjDTO<>();

        fileObjDTO.setFileCode(uploadVO.getFileCode());
        fileObjDTO.setOriginalName(uploadVO.getOriginalName());
        fileObjDTO.setFileSize(uploadVO.getFileSize());
        fileObjDTO.setSuffix(uploadVO.getSuffix());
        fileObjDTO.setMimeType(uploadVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(uploadVO.getMimeType()));
        fileObjDTO.setUploadTime(uploadVO.getCreated());
        fileObjDTO.setDownloadPath(uploadVO.getDownloadPath());
        fileObjDTO.setBucketName(uploadVO.getFileDirectoryPath());
        fileObjDTO.setUrl(uploadVO.getUrl());
        fileObjDTO.setFilePath(uploadVO.getFilePath());
        fileObjDTO.setAttribute1(uploadVO.getAttribute1());
        fileObjDTO.setAttribute2(uploadVO.getAttribute2());
        fileObjDTO.setAttribute3(uploadVO.getAttribute3());
        fileObjDTO.setAttribute4(uploadVO.getAttribute4());
        fileObjDTO.setAttribute5(uploadVO.getAttribute5());

        return fileObjDTO;
    }

    /**
     * Maps a lookup result field for field the same way as the upload converter, so both paths
     * return DTOs of the same shape; a field added to one usually has to be added to the other.
     */
    private FileObjDTO<T> vo2DTO(FileUploadInfoVO infoVO) {
        final FileObjDTO<T> fileObjDTO = new FileObjDTO<>();

        fileObjDTO.setFileCode(infoVO.getFileCode());
        fileObjDTO.setOriginalName(infoVO.getOriginalName());
        fileObjDTO.setFileSize(infoVO.getFileSize());
        fileObjDTO.setSuffix(infoVO.getSuffix());
        fileObjDTO.setMimeType(infoVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(infoVO.getMimeType()));
        fileObjDTO.setUploadTime(infoVO.getCreated());
        fileObjDTO.setDownloadPath(infoVO.getDownloadPath());
        fileObjDTO.setBucketName(infoVO.getFileDirectoryPath());
        fileObjDTO.setUrl(infoVO.getUrl());
        fileObjDTO.setFilePath(infoVO.getFilePath());
        fileObjDTO.setAttribute1(infoVO.getAttribute1());
        fileObjDTO.setAttribute2(infoVO.getAttribute2());
        fileObjDTO.setAttribute3(infoVO.getAttribute3());
        fileObjDTO.setAttribute4(infoVO.getAttribute4());
        fileObjDTO.setAttribute5(infoVO.getAttribute5());

        return fileObjDTO;
    }

}
