package com.el.coordinator.file.stub;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.PackageResultVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * STAND-IN of the remote file storage service, for trying and testing this project: it is not
 * that service. It keeps every file in memory and answers the requests that FsmApiRequest makes;
 * a refusal is a 400 with an ApiResult.
 */
@SpringBootApplication
@RestController
@RequestMapping("/fsm")
public class FsmStubApplication {

    private static final String DEFAULT_FLAG = "DEFAULT";

    private final Map<String, Applied> applied = new ConcurrentHashMap<>();

    private final Map<String, Stored> files = new ConcurrentHashMap<>();

    private final Map<Long, Chunked> chunks = new ConcurrentHashMap<>();

    private final Map<Long, CompletableFuture<byte[]>> packages = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    record Applied(String token, CreatFileUploadInfoParam<?> param) {
    }

    record Stored(FileUploadInfoVO info, byte[] content, String parentFileCode, String childFlag) {
    }

    record Chunked(CreatFileUploadInfoParam<?> param, Map<Integer, byte[]> parts) {
    }

    public static void main(String[] args) {
        start(args);
    }

    /**
     * Reads no application.yml of the service; the port is 8090 unless --server.port says otherwise.
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(FsmStubApplication.class)
                .properties("spring.config.name=fsm-stub", "server.port=8090",
                        "spring.servlet.multipart.max-file-size=-1", "spring.servlet.multipart.max-request-size=-1")
                .run(args);
    }

    @PostMapping("/upload/apply")
    public ApiResult<CreatFileUploadInfoVO> applyUpload(@RequestBody CreatFileUploadInfoParam<?> param) {
        CreatFileUploadInfoVO vo = new CreatFileUploadInfoVO();
        vo.setFileCode(IdUtil.fastSimpleUUID());
        vo.setFileToKen(IdUtil.fastSimpleUUID());
        applied.put(vo.getFileCode(), new Applied(vo.getFileToKen(), param));
        return ApiResult.ok(vo);
    }

    @PostMapping("/upload/start")
    public ApiResult<FileUploadInfoVO> startUpload(MultipartFile file, StartFileUploadParam<?> param) throws IOException {
        Applied apply = applied.get(Objects.toString(param.getFileCode(), ""));
        if (apply == null || !apply.token().equals(param.getFileToKen())) {
            throw new BusinessException("上传凭证无效");
        }
        if (file == null) {
            throw new BusinessException("上传的文件为空");
        }
        applied.remove(param.getFileCode());
        return ApiResult.ok(store(param.getFileCode(), apply.param(), file.getOriginalFilename(), file.getBytes()));
    }

    @PostMapping("/chunk/apply")
    public ApiResult<Long> applyChunk(@RequestBody CreatFileUploadInfoParam<?> param) {
        long uploadId = ids.incrementAndGet();
        chunks.put(uploadId, new Chunked(param, new ConcurrentSkipListMap<>()));
        return ApiResult.ok(uploadId);
    }

    @PostMapping("/chunk/upload")
    public ApiResult<FileUploadInfoVO> uploadChunk(MultipartFile file, FileChunkSaveVO saveVO) throws IOException {
        Chunked chunked = saveVO.getUploadId() == null ? null : chunks.get(saveVO.getUploadId());
        if (chunked == null) {
            throw new BusinessException("分片上传不存在");
        }
        if (!Boolean.TRUE.equals(saveVO.getMerge())) {
            if (file == null || saveVO.getPartNumber() == null) {
                throw new BusinessException("分片或分片序号为空");
            }
            chunked.parts().put(saveVO.getPartNumber(), file.getBytes());
            return ApiResult.ok();
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : chunked.parts().values()) {
            joined.write(part);
        }
        if (!Objects.equals((long) joined.size(), chunked.param().getSize())) {
            throw new BusinessException("合并后的文件大小与申请的不一致");
        }
        chunks.remove(saveVO.getUploadId());
        return ApiResult.ok(store(IdUtil.fastSimpleUUID(), chunked.param(), chunked.param().getOriginalFilename(), joined.toByteArray()));
    }

    /**
     * DEFAULT is the file itself; any other flag its child uploaded with that flag.
     */
    @GetMapping("/download/{fileCode}")
    public ResponseEntity<byte[]> download(@PathVariable String fileCode, @RequestParam(defaultValue = DEFAULT_FLAG) String childFlag) {
        Stored stored = DEFAULT_FLAG.equals(childFlag) ? files.get(fileCode) : files.values().stream()
                .filter(f -> fileCode.equals(f.parentFileCode()) && childFlag.equals(f.childFlag()))
                .findFirst().orElse(null);
        if (stored == null) {
            throw new BusinessException("文件不存在");
        }
        return attachment(stored.info().getOriginalName(), MediaType.parseMediaType(stored.info().getMimeType()), stored.content());
    }

    @PostMapping("/download/package")
    public ResponseEntity<byte[]> downloadByPackage(@RequestBody FilePackageParam param) {
        return attachment("package.zip", MediaType.parseMediaType("application/zip"), zip(param.getFileList()));
    }

    @PostMapping("/package/apply")
    public ApiResult<Long> applyPackage(@RequestBody FilePackageParam param) {
        long applyId = ids.incrementAndGet();
        packages.put(applyId, CompletableFuture.supplyAsync(() -> zip(param.getFileList())));
        return ApiResult.ok(applyId);
    }

    @GetMapping("/package/result")
    public ApiResult<PackageResultVO> packageResult(@RequestParam Long applyId) {
        CompletableFuture<byte[]> pack = pack(applyId);
        PackageResultVO vo = new PackageResultVO();
        vo.setFinish(pack.isDone());
        vo.setSuccess(pack.isDone() && !pack.isCompletedExceptionally());
        if (pack.isCompletedExceptionally()) {
            vo.setFailReason(pack.handle((zip, e) -> e.getCause().getMessage()).join());
        }
        return ApiResult.ok(vo);
    }

    @GetMapping("/package/download")
    public ResponseEntity<byte[]> downloadPackage(@RequestParam Long applyId, @RequestParam(required = false) String packageName) {
        CompletableFuture<byte[]> pack = pack(applyId);
        if (!pack.isDone() || pack.isCompletedExceptionally()) {
            throw new BusinessException("打包未完成或失败");
        }
        return attachment(StrUtil.blankToDefault(packageName, "package.zip"), MediaType.parseMediaType("application/zip"), pack.join());
    }

    /**
     * Removes the file and its children.
     */
    @DeleteMapping("/file/{fileCode}")
    public ApiResult<String> delete(@PathVariable String fileCode) {
        if (files.remove(fileCode) == null) {
            throw new BusinessException("文件不存在");
        }
        files.values().removeIf(f -> fileCode.equals(f.parentFileCode()));
        return ApiResult.ok(fileCode);
    }

    @GetMapping("/exists")
    public ApiResult<Boolean> exists(@RequestParam String fileCode) {
        return ApiResult.ok(files.containsKey(fileCode));
    }

    @PostMapping("/exists")
    public ApiResult<Boolean> exists(@RequestBody List<String> fileCodes) {
        return ApiResult.ok(!fileCodes.isEmpty() && files.keySet().containsAll(fileCodes));
    }

    @GetMapping("/file/{fileCode}")
    public ApiResult<FileUploadInfoVO> findOne(@PathVariable String fileCode) {
        Stored stored = files.get(fileCode);
        if (stored == null) {
            throw new BusinessException("文件不存在");
        }
        return ApiResult.ok(stored.info());
    }

    @PostMapping("/search")
    public ApiResult<PagingVO<FileUploadInfoVO>> search(@RequestBody FileUploadInfoQueryParam<?> param) {
        PagingVO<FileUploadInfoVO> page = new PagingVO<>();
        page.setRecords(param.getFileCode().stream().map(files::get).filter(Objects::nonNull).map(Stored::info)
                .limit(param.getSize() == null ? Long.MAX_VALUE : param.getSize()).collect(Collectors.toList()));
        return ApiResult.ok(page);
    }

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<ApiResult<Void>> refuse(BusinessException e) {
        return ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON).body(ApiResult.fail(e.getMessage()));
    }

    private FileUploadInfoVO store(String fileCode, CreatFileUploadInfoParam<?> param, String name, byte[] content) {
        FileUploadInfoVO info = new FileUploadInfoVO();
        info.setFileCode(fileCode);
        info.setOriginalName(name);
        info.setFileSize((long) content.length);
        info.setSuffix(FileNameUtil.extName(name));
        info.setMimeType(StrUtil.blankToDefault(param.getMimeType(),
                MediaTypeFactory.getMediaType(name).orElse(MediaType.APPLICATION_OCTET_STREAM).toString()));
        info.setCreated(LocalDateTime.now());
        info.setDownloadPath("/fsm/download/" + fileCode);
        info.setUrl(ServletUriComponentsBuilder.fromCurrentContextPath().path(info.getDownloadPath()).toUriString());
        info.setFileDirectoryPath(param.getProject());
        info.setFilePath(param.getProject() + "/" + fileCode);
        info.setAttribute1(param.getAttribute1());
        info.setAttribute2(param.getAttribute2());
        info.setAttribute3(param.getAttribute3());
        info.setAttribute4(param.getAttribute4());
        info.setAttribute5(param.getAttribute5());
        files.put(fileCode, new Stored(info, content, param.getParentFileCode(), param.getChildFlag()));
        return info;
    }

    private byte[] zip(List<String> fileCodes) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String fileCode : fileCodes) {
                Stored stored = files.get(fileCode);
                if (stored == null) {
                    throw new BusinessException("文件不存在：" + fileCode);
                }
                zip.putNextEntry(new ZipEntry(stored.info().getOriginalName()));
                zip.write(stored.content());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private CompletableFuture<byte[]> pack(Long applyId) {
        CompletableFuture<byte[]> pack = packages.get(applyId);
        if (pack == null) {
            throw new BusinessException("打包申请不存在");
        }
        return pack;
    }

    private static ResponseEntity<byte[]> attachment(String name, MediaType type, byte[] content) {
        return ResponseEntity.ok().contentType(type)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(name, StandardCharsets.UTF_8).build().toString())
                .body(content);
    }
}
