/*
 * Exposes the file store over REST under /com/file/v1, covering upload (single, batch and
 * chunked), metadata lookup, image preview, download, zip packaging and deletion. Each handler
 * hands its work to FileService and returns that result mostly unchanged. The upload endpoints are
 * gated by the uploadEnabled flag, and preview and plain download are gated by downloadEnabled.
 * Lookup, packaging and delete endpoints have no gate. Chunked upload starts with applyChunk,
 * which returns a Long. Large packaging runs in three calls: applyPackage returns a Long id,
 * packageResult reports on that id, and downloadPackage streams the zip for it.
 */
package com.el.coordinator.boot.fsm.controller;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.extra.servlet.ServletUtil;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.vo.FileChunkReqVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.PackageResultVO;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * [REST文件服务]
 *
 */
@Api(tags = "文件服务")
@ApiSupport(author = "zhang san", order = 1)
@RestController
@RequestMapping(value = "/com/file/v1", produces = MediaType.APPLICATION_JSON_VALUE)
@Validated
public class FileController {
    /**
     * Records the failures that handlers turn into fail results or bodiless error statuses, so the
     * cause is not lost.
     */
    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    /**
     * Does all storage, lookup and packaging work, while this controller only checks flags and
     * adapts responses.
     */
    @Autowired
    private FileService fileService;
    /**
     * Its upload and download flags are read on each request rather than copied into this
     * controller.
     */
    @Autowired
    private FileConfigProperties configProperties;

    @ApiOperation("上传单文件")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "要上传的文件", required = true),
            @ApiImplicitParam(name = "_child", value = "子文件标识", paramType = "form")})
    @PostMapping("/upload")
    public ApiResult<FileObjRespVO<?>> upload(HttpServletRequest request, MultipartFile file) {
        // Boolean.FALSE.equals treats a null flag as enabled, so uploads are blocked only when the
        // flag is explicitly false.
        if (Boolean.FALSE.equals(configProperties.getUploadEnabled())) {
            return ApiResult.fail("请使用文件服务进行上传");
        }
        // Every request parameter, including the _child form field, goes to the service as a
        // name-to-values map.
        return fileService.upload(file, ServletUtil.getParams(request));
    }

    @ApiOperation("批量上传文件（小文件）")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "要上传的文件", required = true),
            @ApiImplicitParam(name = "_child", value = "子文件标识", paramType = "form")})
    @PostMapping("/upload/batch")
    public ApiResult<List<FileObjRespVO<?>>> uploadBatch(HttpServletRequest request, MultipartFile[] files) {
        if (Boolean.FALSE.equals(configProperties.getUploadEnabled())) {
            return ApiResult.fail("请使用文件服务进行上传");
        }
        // ArrayUtil.isEmpty catches both a request with no files part (null array) and a
        // zero-length array.
        if (ArrayUtil.isEmpty(files)) {
            return ApiResult.fail("请选择要上传的文件");
        }
        // The map is read once and shared by every file in the batch, so all files receive the
        // same extra fields.
        Map<String, String[]> params = ServletUtil.getParams(request);
        List<FileObjRespVO<?>> resultList = new ArrayList<>();
        String msg = null;
        // Files are uploaded one at a time, and a failing file does not stop the loop; a result
        // with null data counts as a failure.
        for (MultipartFile file : files) {
            ApiResult<FileObjRespVO<?>> result = fileService.upload(file, params);
            if (result.getData() != null) {
                resultList.add(result.getData());
            } else {
                // Only the last failure message is kept, and earlier ones are only logged.
                msg = result.getMsg();
                log.error("上传文件失败：{}", msg);
            }
        }
        // Partial success still returns ok. For example, if three files are sent and the second
        // and third fail, the caller gets a list of one with no error message. The call fails only
        // when every file failed, and then it reports the last message.
        if (resultList.isEmpty()) {
            return ApiResult.fail(msg);
        }
        return ApiResult.ok(resultList);
    }

    @ApiOperation("请求分片上传")
    @ApiOperationSupport(order = 3)
    @PostMapping("/apply/chunk")
    public ApiResult<Long> applyChunk(@RequestBody FileChunkReqVO reqVO) {
        // Uses the same gate as single upload: only an explicit false refuses the request.
        if (Boolean.FALSE.equals(configProperties.getUploadEnabled())) {
            return ApiResult.fail("请使用文件服务进行上传");
        }
        return fileService.applyChunk(reqVO);
    }

    @ApiOperation("分片上传")
    @ApiOperationSupport(order = 4)
    @PostMapping("/upload/chunk")
    public ApiResult<FileObjRespVO<?>> uploadChunk(@RequestParam(value = "file", required = false) MultipartFile file, FileChunkSaveVO saveVO) {
        // The file part is optional at binding, and saveVO is filled from the remaining form or
        // query fields. Any check for a missing chunk is therefore left to the service.
        if (Boolean.FALSE.equals(configProperties.getUploadEnabled())) {
            return ApiResult.fail("请使用文件服务进行上传");
        }
        return fileService.uploadChunk(file, saveVO);
    }

    @ApiOperation("查询单个文件信息")
    @ApiOperationSupport(order = 5)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)})
    @GetMapping("/{fileCode}")
    public ApiResult<FileObjRespVO<?>> get(@PathVariable String fileCode) {
        // Returns stored metadata only, and is not subject to either flag.
        return fileService.get(fileCode);
    }

    @ApiOperation("查询多个文件信息")
    @ApiOperationSupport(order = 6)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true)})
    @PostMapping("/query")
    public ApiResult<List<FileObjRespVO<?>>> query(@RequestBody List<String> fileCodes) {
        return fileService.query(fileCodes);
    }

    @ApiOperation("显示图片")
    @ApiOperationSupport(order = 7)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true),
            @ApiImplicitParam(name = "thumbnail", value = "是否预览缩略图", defaultValue = "true")})
    @GetMapping("/{fileCode}/show")
    public HttpEntity<Resource> show(@PathVariable String fileCode, Boolean thumbnail, HttpServletResponse response) {
        // When preview is disabled the caller gets a bare 500 with no body, and the reason appears
        // only in the log.
        if (Boolean.FALSE.equals(configProperties.getDownloadEnabled())) {
            log.error("请使用文件服务进行下载");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
        HttpEntity<Resource> httpEntity = null;
        try {
            // The thumbnail is the default; only an explicit false fetches the original image.
            httpEntity = fileService.preview(fileCode, Boolean.FALSE.equals(thumbnail) ? null : "imgThumbnail");
        } catch (Exception e) {
            // Any exception from the service becomes a 400 with no body.
            log.error("预览图片异常：", e);
            return ResponseEntity.badRequest().build();
        }
        // If the service set no content type, the servlet response falls back to image/jpeg so
        // browsers still render the image.
        if (httpEntity.getHeaders().getContentType() == null) {
            response.setContentType(MediaType.IMAGE_JPEG_VALUE);
        }
        // Duration.ofDays(7) yields max-age=604800 (7 × 86400 seconds), marked public so shared
        // caches may also keep the image.
        response.setHeader(HttpHeaders.CACHE_CONTROL, CacheControl.maxAge(Duration.ofDays(7)).cachePublic().getHeaderValue());
        return httpEntity;
    }

    @ApiOperation("下载文件")
    @ApiOperationSupport(order = 8)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)})
    @GetMapping(value = "/{fileCode}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public HttpEntity<StreamingResponseBody> download(@PathVariable String fileCode) {
        // Uses the same bare-500 behaviour as preview when downloads are disabled.
        if (Boolean.FALSE.equals(configProperties.getDownloadEnabled())) {
            log.error("请使用文件服务进行下载");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
        try {
            // The try covers only what the service throws while building the response. Failures
            // inside the StreamingResponseBody happen later, while Spring writes the body, and are
            // not caught here.
            return fileService.download(fileCode, null);
        } catch (Exception e) {
            log.error("下载文件异常：{}", fileCode, e);
            return ResponseEntity.badRequest().build();
        }
    }

    @ApiOperation("打包下载")
    @ApiOperationSupport(order = 9)
    @PostMapping(value = "/download/package", produces = "application/zip")
    public ResponseEntity<StreamingResponseBody> downloadByPackage(@RequestBody @Valid FilePackageParam param) {
        // @Valid checks the parameters before the service streams the zip within this request.
        // There is no download-flag check on this path.
        return fileService.downloadByPackage(param);
    }

    @ApiOperation(value = "申请打包下载", notes = "适应于文件大的")
    @ApiOperationSupport(order = 10)
    @PostMapping(value = "/package/apply")
    public ApiResult<Long> applyPackage(@RequestBody @Valid FilePackageParam param) {
        // Returns a Long id instead of a file. That id is the applyId used by packageResult and
        // downloadPackage.
        return fileService.applyPackage(param);
    }

    @ApiOperation(value = "查询打包结果", notes = "打包结束且成功的方可下载")
    @ApiOperationSupport(order = 11)
    @ApiImplicitParam(name = "applyId", value = "申请记录ID", required = true, paramType = "query")
    @GetMapping(value = "/package/result")
    public ApiResult<PackageResultVO> packageResult(@RequestParam(name = "applyId") @NotNull(message = "申请记录ID为空") Long applyId) {
        // The class-level @Validated is what makes the @NotNull on applyId run as method
        // validation.
        return fileService.packageResult(applyId);
    }

    @ApiOperation("下载打包文件")
    @ApiOperationSupport(order = 12)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applyId", value = "申请记录ID", required = true, paramType = "query"),
            @ApiImplicitParam(name = "packageName", value = "下载的压缩包名称", required = false, paramType = "query"),})
    @GetMapping(value = "/package/apply/download", produces = "application/zip")
    public ResponseEntity<StreamingResponseBody> downloadPackage(@RequestParam(name = "applyId") @NotNull(message = "申请记录ID为空") Long applyId,
                                                                 @RequestParam(name = "packageName", required = false) String packageName) {
        // packageName is optional and reaches the service as null when it is omitted.
        return fileService.downloadPackage(applyId,packageName);
    }

    @ApiOperation("删除文件")
    @ApiOperationSupport(order = 21)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)})
    @DeleteMapping("/{fileCode}")
    public ApiResult<String> delete(@PathVariable String fileCode) {
        // Deletes one file by its code and returns the service result as is.
        return fileService.delete(fileCode);
    }

    @ApiOperation("批量删除文件")
    @ApiOperationSupport(order = 22)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true)})
    @DeleteMapping("/delete")
    public ApiResult<List<String>> deleteByIdBatch(@RequestBody List<String> fileCodes) {
        // Deletes several files through the service's list overload, which returns a list of
        // strings.
        return fileService.delete(fileCodes);
    }
}
