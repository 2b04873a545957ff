/*
 * Drives the file controller end to end over HTTP, using the base class's rest template, API
 * prefix and call helper with the ANY, ONE and LIST response types. Each test uploads its own
 * files and checks what the endpoints answer: single and batch upload, chunked upload, lookup and
 * query, direct and zipped download, the apply-then-poll package flow, deletion and the upload and
 * download switches. Other tests check the refusal messages for missing files, blank codes, chunk
 * limits and empty package lists. Private helpers build chunk requests and package parameters,
 * post single chunks, and unpack zip bodies into name-to-bytes maps.
 */
package com.el.coordinator.boot.fsm.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.FsmTestBase;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.vo.FileChunkReqVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class FileControllerTest extends FsmTestBase {

    /**
     * Response type for endpoints that answer a list of file records. The anonymous subclass keeps
     * the generic type at runtime.
     */
    private static final ParameterizedTypeReference<ApiResult<List<FileObjRespVO<Object>>>> LIST = new ParameterizedTypeReference<>() {
    };

    /**
     * Holds non-ASCII characters, so the byte length is larger than the character count: 6 bytes
     * for "hello " plus 3 for each of the two characters gives 12. The size check compares against
     * that UTF-8 length.
     */
    private static final byte[] HELLO = "hello 世界".getBytes(StandardCharsets.UTF_8);

    /**
     * Changes to these switches are expected to affect the running endpoints, so any test that
     * flips them must put them back.
     */
    @Autowired
    private FileConfigProperties configProperties;

    @Test
    void uploadAnswersStoredInfo() {
        FileObjRespVO<Object> file = upload("a.txt", HELLO).getData();
        assertThat(file.getFileCode()).isNotBlank();
        assertThat(file.getOriginalName()).isEqualTo("a.txt");
        assertThat(file.getFileSize()).isEqualTo(HELLO.length);
        // A .txt upload is expected to be classed as "text".
        assertThat(file.getFileType()).isEqualTo("text");
    }

    @Test
    void uploadBatchStoresEachFile() {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("files", named("a.txt", HELLO));
        form.add("files", named("b.txt", new byte[] {1}));
        assertThat(call(HttpMethod.POST, "/upload/batch", form, LIST).getData())
                .extracting(FileObjRespVO::getOriginalName).containsExactly("a.txt", "b.txt");
    }

    @Test
    void chunksAreJoinedInPartNumberOrder() {
        // 3000 bytes with the second half set to 7. The two halves differ, so a join in the wrong
        // order would fail the final byte comparison.
        byte[] content = new byte[3000];
        Arrays.fill(content, 1500, 3000, (byte) 7);
        Object uploadId = call(HttpMethod.POST, "/apply/chunk", chunkReq(content.length), ANY).getData();
        // Part 2 is sent before part 1, which shows that the merge orders parts by part number and
        // not by arrival.
        assertThat(uploadChunk(uploadId, 2, Arrays.copyOfRange(content, 1500, 3000)).isSuccess()).isTrue();
        uploadChunk(uploadId, 1, Arrays.copyOfRange(content, 0, 1500));

        MultiValueMap<String, Object> merge = new LinkedMultiValueMap<>();
        merge.add("uploadId", uploadId);
        // The merge request carries no file, only the upload id and merge=true. The name expected
        // back comes from chunkReq.
        merge.add("merge", "true");
        FileObjRespVO<Object> file = call(HttpMethod.POST, "/upload/chunk", merge, ONE).getData();
        assertThat(file.getOriginalName()).isEqualTo("big.bin");
        assertThat(download(file.getFileCode()).getBody()).isEqualTo(content);
    }

    @Test
    void getAnswersOneFile() {
        String code = uploaded("a.txt", HELLO);
        assertThat(call(HttpMethod.GET, "/" + code, null, ONE).getData().getOriginalName()).isEqualTo("a.txt");
    }

    @Test
    void queryAnswersTheKnownFiles() {
        // "unknown" has no stored file and is expected to be left out of the answer rather than
        // fail the query.
        List<String> codes = List.of(uploaded("a.txt", HELLO), uploaded("b.txt", HELLO), "unknown");
        assertThat(call(HttpMethod.POST, "/query", codes, LIST).getData())
                .extracting(FileObjRespVO::getFileCode).containsExactly(codes.get(0), codes.get(1));
    }

    @Test
    void downloadAnswersSameBytesAndName() {
        // A non-ASCII name checks that the Content-Disposition filename survives encoding on the
        // way back.
        ResponseEntity<byte[]> answer = download(uploaded("报告.txt", HELLO));
        assertThat(answer.getBody()).isEqualTo(HELLO);
        assertThat(answer.getHeaders().getContentDisposition().getFilename()).isEqualTo("报告.txt");
    }

    @Test
    void downloadPackageZipsListedFiles() throws IOException {
        FilePackageParam param = packageOf(uploaded("a.txt", HELLO), uploaded("b.txt", new byte[] {2}));
        byte[] zip = rest.postForEntity(API + "/download/package", param, byte[].class).getBody();
        // Only the names are compared for both entries, but the bytes are compared just for a.txt.
        assertThat(unzip(zip)).containsOnlyKeys("a.txt", "b.txt").containsEntry("a.txt", HELLO);
    }

    @Test
    @SuppressWarnings("unchecked")
    void appliedPackageIsPolledThenFetched() throws Exception {
        Object applyId = call(HttpMethod.POST, "/package/apply", packageOf(uploaded("a.txt", HELLO)), ANY).getData();
        Map<String, Object> result = null;
        // Polls every 20 ms, at most 50 times (about one second), until the result reports finish.
        // If it never does, the success assertion below fails.
        for (int i = 0; i < 50 && (result == null || !Boolean.TRUE.equals(result.get("finish"))); i++) {
            Thread.sleep(20);
            result = (Map<String, Object>) call(HttpMethod.GET, "/package/result?applyId=" + applyId, null, ANY).getData();
        }
        assertThat(result).containsEntry("success", true);
        // The applyId is filled in through a URI template variable, and packageName sets the
        // attachment's file name checked next.
        ResponseEntity<byte[]> zip = rest.getForEntity(API + "/package/apply/download?applyId={id}&packageName=docs.zip",
                byte[].class, applyId);
        assertThat(zip.getHeaders().getContentDisposition().getFilename()).isEqualTo("docs.zip");
        assertThat(unzip(zip.getBody())).containsOnlyKeys("a.txt");
    }

    @Test
    void deleteRemovesOneFile() {
        String code = uploaded("a.txt", HELLO);
        assertThat(call(HttpMethod.DELETE, "/" + code, null, ANY).getData()).isEqualTo(code);
        // After deletion the same code is looked up again, to show the record is gone and not just
        // reported removed.
        assertThat(call(HttpMethod.GET, "/" + code, null, ONE).getMsg()).isEqualTo("文件不存在");
    }

    @Test
    void deleteBatchRemovesEveryFile() {
        List<String> codes = List.of(uploaded("a.txt", HELLO), uploaded("b.txt", HELLO));
        assertThat(call(HttpMethod.DELETE, "/delete", codes, ANY).isSuccess()).isTrue();
        // Once both codes are deleted, the query answers an empty list rather than an error.
        assertThat(call(HttpMethod.POST, "/query", codes, LIST).getData()).isEmpty();
    }

    @Test
    void disabledSwitchesRefuseUploadAndDownload() {
        String code = uploaded("a.txt", HELLO);
        // The switches are reset to null in finally, so that a failed assertion cannot leave
        // uploads and downloads disabled for later tests.
        try {
            configProperties.setUploadEnabled(false);
            configProperties.setDownloadEnabled(false);
            // Upload and chunk apply are refused in the response body, while download and show
            // fail with a 500 status.
            assertThat(upload("a.txt", HELLO).getMsg()).isEqualTo("请使用文件服务进行上传");
            assertThat(call(HttpMethod.POST, "/apply/chunk", chunkReq(3000), ANY).isSuccess()).isFalse();
            assertThat(download(code).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(rest.getForEntity(API + "/" + code + "/show", byte[].class).getStatusCode())
                    .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            configProperties.setUploadEnabled(null);
            configProperties.setDownloadEnabled(null);
        }
    }

    @Test
    void uploadsWithoutFilesAreRefused() {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", "x");
        assertThat(call(HttpMethod.POST, "/upload", form, ONE).getMsg()).isEqualTo("上传的文件为空");
        assertThat(call(HttpMethod.POST, "/upload/batch", form, LIST).getMsg()).isEqualTo("请选择要上传的文件");
    }

    @Test
    void unknownAndBlankCodesAreRefused() {
        assertThat(call(HttpMethod.GET, "/unknown", null, ONE).getMsg()).isEqualTo("文件不存在");
        // A single space as the code exercises the blank-code check, which gives a different
        // message from the unknown-code check.
        assertThat(call(HttpMethod.GET, "/ ", null, ONE).getMsg()).isEqualTo("文件的唯一标识为空");
        assertThat(call(HttpMethod.DELETE, "/unknown", null, ANY).getMsg()).isEqualTo("文件不存在");
        assertThat(call(HttpMethod.DELETE, "/ ", null, ANY).getMsg()).isEqualTo("删除失败，文件的唯一标识为空");
        assertThat(download("unknown").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void chunkLimitsAreEnforced() {
        // 1000 bytes is refused as too small for chunked upload while 3000 is accepted, so the
        // minimum size lies between the two.
        assertThat(call(HttpMethod.POST, "/apply/chunk", chunkReq(1000), ANY).getMsg()).isEqualTo("文件太小，请勿使用分片上传");
        Object uploadId = call(HttpMethod.POST, "/apply/chunk", chunkReq(3000), ANY).getData();
        // Part 10001 is one past the allowed range of 0 to 10000.
        assertThat(uploadChunk(uploadId, 10001, new byte[10]).getMsg()).isEqualTo("分片序号有效范围：0 ~ 10000");
        // A 2049-byte part falls outside the allowed part size range. Only the start of the
        // message is checked.
        assertThat(uploadChunk(uploadId, 1, new byte[2049]).getMsg()).startsWith("分片大小取值范围");
        // A null part number reaches the server as an empty form value and is reported as missing.
        assertThat(uploadChunk(uploadId, null, new byte[10]).getMsg()).isEqualTo("分片序号为空");
    }

    @Test
    void emptyPackageListIsBadRequest() {
        // With no codes the file list is empty, and both the direct and the applied package
        // endpoints refuse it with a 400.
        FilePackageParam empty = packageOf();
        assertThat(rest.postForEntity(API + "/download/package", empty, byte[].class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.postForEntity(API + "/package/apply", empty, String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    private ResponseEntity<byte[]> download(String code) {
        return rest.getForEntity(API + "/" + code + "/download", byte[].class);
    }

    private ApiResult<Object> uploadChunk(Object uploadId, Integer partNumber, byte[] part) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", named("part", part));
        form.add("uploadId", uploadId);
        // A null part number is sent as an empty string, so the field is still present in the
        // form.
        form.add("partNumber", partNumber == null ? "" : partNumber.toString());
        return rest.exchange(API + "/upload/chunk", HttpMethod.POST, new HttpEntity<>(form), ANY).getBody();
    }

    /**
     * Always names the file big.bin, which the merge test expects back as the original name.
     */
    private static FileChunkReqVO chunkReq(long size) {
        FileChunkReqVO reqVO = new FileChunkReqVO();
        reqVO.setFilename("big.bin");
        reqVO.setSize(size);
        return reqVO;
    }

    private static FilePackageParam packageOf(String... codes) {
        FilePackageParam param = new FilePackageParam();
        param.setFileList(List.of(codes));
        return param;
    }

    /**
     * Reads each entry's bytes into a map keyed by entry name. The LinkedHashMap keeps the zip
     * order, and a repeated name keeps only the last content.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
